/*
 * Stand-in for the mail client's selection of an application (a database) without a document: its view
 * context.
 */
package com.ibm.workplace.noteswc.selection;

import com.ibm.workplace.noteswc.NotesViewContext;

public class NotesApplicationInfo {
    private final NotesViewContext context;

    public NotesApplicationInfo(NotesViewContext context) {
        this.context = context;
    }

    public NotesViewContext getViewContext() {
        return context;
    }
}
