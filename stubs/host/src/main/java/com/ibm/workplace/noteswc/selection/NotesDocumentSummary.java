/*
 * Stand-in for the mail client's summary of a document that isn't open: its application's view context and
 * the application's file path.
 */
package com.ibm.workplace.noteswc.selection;

import com.ibm.workplace.noteswc.NotesViewContext;

public class NotesDocumentSummary extends NotesApplicationInfo {
    private final String filePath;

    public NotesDocumentSummary(NotesViewContext context, String filePath) {
        super(context);
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
