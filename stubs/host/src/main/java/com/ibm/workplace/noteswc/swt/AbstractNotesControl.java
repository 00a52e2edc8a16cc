/*
 * Stand-in for the mail client's native document control (the client core's window that shows a document,
 * e.g. in the mail preview): a composite that holds the document's controls and takes the keys they hand
 * on (as SWT KeyDown/KeyUp events to its listeners).
 */
package com.ibm.workplace.noteswc.swt;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractNotesControl extends Composite {
    protected AbstractNotesControl(Composite parent, int style) {
        super(parent, style);
    }

    /** Gives this control (not one of its children) the keyboard focus. */
    public void activate() {
        forceFocus();
    }

    /** The native handle, by which NotesView finds the view that shows this control. */
    public long getHandleNative() {
        return handle;
    }
}
