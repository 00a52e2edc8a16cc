/*
 * Stand-in for the mail client's attachment at the caret of an open document; HTML inserted here goes to
 * the document's caret.
 */
package com.ibm.workplace.noteswc.selection;

import com.ibm.workplace.noteswc.selection.api.INotesCaretSelection;

public class NotesFileCaretAttachment extends NotesFileAttachment implements INotesCaretSelection {
    public NotesFileCaretAttachment(NotesOpenDocumentSummary document, String name) {
        super(document, name);
    }

    public void insert(String html) {
        getOpenDocument().insertHtml(html);
    }
}
