/*
 * Stand-in for the mail client's Java UI API: a document selected in a view. The mail view's rows are
 * these, so one selection serves the workbench (NotesUIDocumentEntry) and the view framework
 * (DocumentSummary, IDocumentKey).
 */
package com.ibm.notes.java.ui.views;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.notes.java.api.data.NotesDatabaseData;
import com.ibm.notes.java.api.data.NotesDocumentData;
import com.ibm.notes.java.api.data.NotesViewData;
import com.ibm.notes.runtimemap.types.INotesDocumentStore;

public class NotesUIDocumentEntry extends DocumentSummary {
    public NotesUIDocumentEntry(INotesDocumentStore store, String noteId) {
        super(store, noteId);
    }

    public NotesDocumentData getDocumentData() {
        return new NotesDocumentData(new NotesViewData(new NotesDatabaseData(store.getServerName(), store.getDatabaseName())), noteId);
    }
}
