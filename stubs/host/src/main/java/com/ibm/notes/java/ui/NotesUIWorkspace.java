/*
 * Stand-in for the mail client's UI workspace: the element the user works in now, taken from the active part
 * of the workbench window and the keyboard focus.
 */
package com.ibm.notes.java.ui;

import com.ibm.notes.java.ui.documents.NotesUIDocument;
import com.ibm.notes.java.ui.views.NotesUIView;
import com.ibm.rcp.csiviews.viewpart.CSIViewPart;
import com.ibm.workplace.noteswc.swt.AbstractNotesControl;
import com.ibm.workplace.noteswc.views.NotesView;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class NotesUIWorkspace {
    /**
     * The document of an active document part; in the active mail view, the previewed document when the focus
     * is in its document control, else the view; null otherwise. Call it on the UI thread.
     */
    public NotesUIElement getCurrentElement() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPart part = window == null ? null : window.getPartService().getActivePart();
        if (part instanceof NotesView) return new NotesUIDocument(false);
        if (!(part instanceof CSIViewPart)) return null;
        for (Control c = Display.getCurrent().getFocusControl(); c != null; c = c.getParent()) {
            if (c instanceof AbstractNotesControl) return new NotesUIDocument(true);
        }
        return new NotesUIView();
    }
}
