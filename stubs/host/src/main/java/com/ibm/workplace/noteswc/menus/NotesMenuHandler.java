/*
 * Stand-in for the mail client's menu handler of its Java views: the id of each view part's control in
 * the client core (the host numbers the open views of the active page), and those view parts.
 */
package com.ibm.workplace.noteswc.menus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class NotesMenuHandler {
    private static final NotesMenuHandler INSTANCE = new NotesMenuHandler();
    private final Map<IViewPart, Long> ids = new WeakHashMap<>();

    public static NotesMenuHandler getInstance() {
        return INSTANCE;
    }

    /** The control id of an open view part, -1 for one that isn't open. */
    public synchronized long getControlIdForPart(IViewPart part) {
        for (Object open : getAllJavaViewParts()) {
            if (open == part) return ids.computeIfAbsent(part, p -> (long) ids.size() + 1);
        }
        return -1;
    }

    public Object[] getAllJavaViewParts() {
        List<IViewPart> parts = new ArrayList<>();
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
            window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
        }
        if (window != null && window.getActivePage() != null) {
            for (IViewReference ref : window.getActivePage().getViewReferences()) {
                IViewPart part = ref.getView(false);
                if (part != null) parts.add(part);
            }
        }
        return parts.toArray();
    }
}
