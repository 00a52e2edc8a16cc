/*
 * Stand-in for the mail client's UI API: a document the user works in, in the mail view's preview or in a
 * part of its own.
 */
package com.ibm.notes.java.ui.documents;

import com.ibm.notes.java.ui.NotesUIElement;

public class NotesUIDocument implements NotesUIElement {
    private final boolean inPreviewPane;

    public NotesUIDocument(boolean inPreviewPane) {
        this.inPreviewPane = inPreviewPane;
    }

    public boolean isInPreviewPane() {
        return inPreviewPane;
    }
}
