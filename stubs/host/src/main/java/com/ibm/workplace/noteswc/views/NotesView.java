/*
 * Stand-in for the mail client's part that shows an open document: here the host's composer of a new mail
 * (File > New Mail), whose control's document takes HTML at the caret.
 */
package com.ibm.workplace.noteswc.views;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import stubs.host.mail.Composer;

public class NotesView extends ViewPart {
    public static final String ID = "stubs.host.composer";
    private Composer control;

    @Override
    public void createPartControl(Composite parent) {
        control = new Composer(parent);
    }

    /** The open NotesView whose document control has that native handle, null when none has. */
    public static NotesView getNotesView(long handle) {
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            for (IWorkbenchPage page : window.getPages()) {
                for (IViewReference ref : page.getViewReferences()) {
                    if (ref.getPart(false) instanceof NotesView view && view.control.handle == handle) return view;
                }
            }
        }
        return null;
    }

    /** Loads the open document again (for the composer: a new mail). */
    public void reloadControl() {
        Composite parent = control.getParent();
        control.dispose();
        control = new Composer(parent);
        parent.layout();
    }

    public Composer getNotesControl() {
        return control;
    }

    @Override
    public void setFocus() {
        control.setFocus();
    }
}
