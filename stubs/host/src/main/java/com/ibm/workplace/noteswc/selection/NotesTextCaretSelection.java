/*
 * Stand-in for the mail client's text selected at the caret of an open document.
 */
package com.ibm.workplace.noteswc.selection;

import com.ibm.notes.java.api.data.NotesDocumentData;
import com.ibm.workplace.noteswc.NotesViewContext;

public class NotesTextCaretSelection extends NotesCaretSelection {
    public NotesTextCaretSelection(NotesDocumentData documentData, NotesViewContext context, String filePath) {
        super(documentData, context, filePath);
    }
}
