/*
 * Stand-in for the mail client's embedded mail-store view control: shows the documents of the view that its URL
 * names, with a preview pane when the URL has the flag "showpreview", and tells its listeners with event 128
 * (doit: the view was found) once it is loaded.
 */
package com.ibm.workplace.noteswc.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;

public class NotesSashControl extends Composite {
    private final Table table;

    public NotesSashControl(Composite parent, int style, String url, int id, Object context) {
        super(parent, style);
        setLayout(new FillLayout());
        SashForm sash = new SashForm(this, SWT.VERTICAL);
        table = new Table(sash, SWT.MULTI | SWT.FULL_SELECTION);
        boolean found = false;
        boolean done = found;
        // listeners are added after the constructor returns, so the notice follows later
        getDisplay().asyncExec(() -> {
            if (isDisposed()) return;
            Event event = new Event();
            event.doit = done;
            notifyListeners(128, event);
        });
    }

    /** Gives the view the focus. */
    public void activate() {
        table.setFocus();
    }

    /** The native handle of the view, once it exists. */
    public long getHandleNative() {
        return table.isDisposed() ? 0 : table.handle;
    }
}
