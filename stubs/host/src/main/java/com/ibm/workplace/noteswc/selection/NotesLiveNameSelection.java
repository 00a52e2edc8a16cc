/*
 * Stand-in for the mail client's selection of a person's name shown in a document.
 */
package com.ibm.workplace.noteswc.selection;

import com.ibm.notes.java.api.data.NotesDocumentData;
import com.ibm.workplace.noteswc.NotesViewContext;

public class NotesLiveNameSelection {
    private final NotesDocumentData documentData;
    private final NotesViewContext context;

    public NotesLiveNameSelection(NotesDocumentData documentData, NotesViewContext context) {
        this.documentData = documentData;
        this.context = context;
    }

    public NotesDocumentData getDocumentData() {
        return documentData;
    }

    public NotesViewContext getViewContext() {
        return context;
    }
}
