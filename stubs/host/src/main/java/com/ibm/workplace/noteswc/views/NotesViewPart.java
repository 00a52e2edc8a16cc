/*
 * Stand-in for the mail client's view part of a classic (client-core) view: a view with the context of the
 * application it shows.
 */
package com.ibm.workplace.noteswc.views;

import org.eclipse.ui.part.ViewPart;

import com.ibm.workplace.noteswc.NotesViewContext;

public abstract class NotesViewPart extends ViewPart {
    protected NotesViewContext context;

    public NotesViewContext getContext() {
        return context;
    }
}
