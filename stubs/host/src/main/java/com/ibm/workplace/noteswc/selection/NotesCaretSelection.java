/*
 * Stand-in for the mail client's caret in an open document: the document besides its summary.
 */
package com.ibm.workplace.noteswc.selection;

import com.ibm.notes.java.api.data.NotesDocumentData;
import com.ibm.workplace.noteswc.NotesViewContext;
import com.ibm.workplace.noteswc.selection.api.INotesCaretSelection;

public class NotesCaretSelection extends NotesDocumentSummary implements INotesCaretSelection {
    private final NotesDocumentData documentData;

    public NotesCaretSelection(NotesDocumentData documentData, NotesViewContext context, String filePath) {
        super(context, filePath);
        this.documentData = documentData;
    }

    public NotesDocumentData getDocumentData() {
        return documentData;
    }
}
