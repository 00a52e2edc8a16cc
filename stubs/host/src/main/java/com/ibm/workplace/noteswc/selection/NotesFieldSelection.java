/*
 * Stand-in for the mail client's caret in a field of an open document.
 */
package com.ibm.workplace.noteswc.selection;

import com.ibm.notes.java.api.data.NotesDocumentData;
import com.ibm.workplace.noteswc.NotesViewContext;

public class NotesFieldSelection extends NotesCaretSelection {
    public NotesFieldSelection(NotesDocumentData documentData, NotesViewContext context, String filePath) {
        super(documentData, context, filePath);
    }
}
