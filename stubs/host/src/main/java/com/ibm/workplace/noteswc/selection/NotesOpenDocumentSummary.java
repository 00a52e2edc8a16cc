/*
 * Stand-in for the mail client's summary of an open document: its address and the insertion of HTML at
 * its caret.
 */
package com.ibm.workplace.noteswc.selection;

import com.ibm.notes.java.api.data.NotesDocumentData;
import java.util.function.Consumer;

public class NotesOpenDocumentSummary {
    private final NotesDocumentData documentData;
    private final Consumer<String> htmlInserter;

    public NotesOpenDocumentSummary(NotesDocumentData documentData, Consumer<String> htmlInserter) {
        this.documentData = documentData;
        this.htmlInserter = htmlInserter;
    }

    /** The stored document, null for a new one. */
    public NotesDocumentData getDocumentData() {
        return documentData;
    }

    /** Inserts the HTML at the caret (from any thread). */
    public void insertHtml(String html) {
        htmlInserter.accept(html);
    }
}
