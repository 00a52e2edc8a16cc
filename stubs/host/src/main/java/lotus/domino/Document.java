/*
 * Stand-in for the mail client's back-end API (lotus.domino): a document of the mail store.
 */
package lotus.domino;

import java.util.Vector;
import stubs.host.mail.Cd;
import stubs.host.mail.MailStore;

public class Document implements Base {
    private final Database database;
    final MailStore.Note note;

    Document(Database database, MailStore.Note note) {
        this.database = database;
        this.note = note;
    }

    /** The note id in hex. */
    public String getNoteID() throws NotesException {
        return Integer.toHexString(note.id).toUpperCase();
    }

    public Database getParentDatabase() throws NotesException {
        return database;
    }

    public DateTime getCreated() throws NotesException {
        return new DateTime(note.created);
    }

    /** Every item in order; rich text items are RichTextItems. */
    public Vector getItems() throws NotesException {
        Vector<Item> items = new Vector<>();
        for (MailStore.Item i : note.items()) items.add(i.type() == MailStore.RICH_TEXT ? new RichTextItem(this, i) : new Item(this, i));
        return items;
    }

    /** The text of the first item of that name, "" when there is none. */
    public String getItemValueString(String name) throws NotesException {
        return note.text(name);
    }

    public Vector getItemValueDateTimeArray(String name) throws NotesException {
        MailStore.Item i = note.item(name);
        if (i == null || i.type() != MailStore.DATE) throw new NotesException("No date item " + name);
        Vector<DateTime> dates = new Vector<>();
        for (long d : i.dates()) dates.add(new DateTime(d));
        return dates;
    }

    /** The attachments that no rich text item shows. */
    public Vector getEmbeddedObjects() throws NotesException {
        Vector<String> shown = new Vector<>();
        for (Object i : getItems()) {
            if (i instanceof RichTextItem) for (Object o : ((RichTextItem) i).getEmbeddedObjects()) shown.add(((EmbeddedObject) o).getName());
        }
        Vector<EmbeddedObject> objects = new Vector<>();
        for (MailStore.Item i : note.items()) {
            String name = i.type() == MailStore.ATTACHMENT ? Cd.fileObjectName(i.value) : null;
            if (name != null && !shown.contains(name)) objects.add(new EmbeddedObject(new RichTextItem(this, i), name, name));
        }
        return objects;
    }

    @Override
    public void recycle() throws NotesException {
    }
}
