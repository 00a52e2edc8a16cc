/*
 * Stand-in for the mail client's back-end API (lotus.domino): a database of the mail store (always local).
 */
package lotus.domino;

import stubs.host.mail.MailStore;

public class Database implements Base {
    final MailStore.Db db;

    Database(MailStore.Db db) {
        this.db = db;
    }

    public String getServer() throws NotesException {
        return db.getServerName();
    }

    public String getFilePath() throws NotesException {
        return db.path;
    }

    public String getFileName() throws NotesException {
        return db.path.substring(db.path.lastIndexOf('/') + 1);
    }

    public String getReplicaID() throws NotesException {
        return db.replicaId();
    }

    /** The document of that hex note id. */
    public Document getDocumentByID(String noteId) throws NotesException {
        MailStore.Note note = null;
        try {
            note = db.note(Integer.parseInt(noteId, 16));
        } catch (NumberFormatException e) {
            // not a note id
        }
        if (note == null) throw new NotesException("Invalid or nonexistent document: " + noteId);
        return new Document(this, note);
    }

    @Override
    public void recycle() throws NotesException {
    }
}
