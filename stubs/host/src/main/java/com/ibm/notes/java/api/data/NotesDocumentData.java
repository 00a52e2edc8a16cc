/*
 * Stand-in for the mail client's Java UI API: the address of a document (its view and hex note id),
 * opened through a back-end session.
 */
package com.ibm.notes.java.api.data;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class NotesDocumentData {
    private final NotesViewData viewData;
    private final String noteId;

    public NotesDocumentData(NotesViewData viewData, String noteId) {
        this.viewData = viewData;
        this.noteId = noteId;
    }

    public NotesViewData getViewData() {
        return viewData;
    }

    public Document open(Session session) throws NotesException {
        NotesDatabaseData db = viewData.getDatabaseData();
        return session.getDatabase(db.getServer(), db.getFilePath()).getDocumentByID(noteId);
    }
}
