/*
 * Stand-in for the mail client's e-mail browser: the control that shows a mail part inside the client's
 * document control (AbstractNotesControl), made by the factory registered for the part's content type
 * (extension point stubs.host.emailBrowserFactories, see create). The host's Edit commands reach it through
 * executeCommand(String); the keys it hands on go to the document control; its right-click menu offers
 * copy and select all; its status text goes to the status line of the active part.
 */
package com.ibm.workplace.noteswc.browser;

import com.ibm.workplace.noteswc.menus.NotesMenus;
import com.ibm.workplace.noteswc.swt.AbstractNotesControl;
import java.util.Arrays;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.events.EventListener;

public abstract class EmailBrowser extends Composite {
    private static EmailBrowser active;
    /** The host's key handler: hands each key on to the document control. */
    protected KeyListener lKeys;
    /** The host's DOM context-menu handler: shows the right-click menu at the pointer. */
    protected EventListener lContextMenu;
    private final AbstractNotesControl control;
    private boolean docFocus;
    private Menu contextMenu;

    protected EmailBrowser(Composite parent, AbstractNotesControl parentNotesControl, boolean tabRO, boolean rightDoubleClickEnabled) {
        super(parent, SWT.NONE);
        control = parentNotesControl;
        lKeys = new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
                handOn(SWT.KeyDown, e);
            }

            @Override
            public void keyReleased(KeyEvent e) {
                handOn(SWT.KeyUp, e);
            }
        };
        lContextMenu = event -> {
            Point p = toControl(getDisplay().getCursorLocation());
            doRightClick(p.x, p.y);
        };
        active = this;
        addDisposeListener(e -> {
            if (active == this) active = null;
        });
    }

    /**
     * Shows a mail part in a browser of the factory registered for its content type: the part's path is set
     * first, then its content. Null when no factory takes that type.
     */
    public static EmailBrowser create(String contentType, NotesEmailBrowserURL url, String content, Composite parent,
            AbstractNotesControl control) throws CoreException {
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("stubs.host.emailBrowserFactories")) {
            if (Arrays.asList(e.getAttribute("contentTypes").split(",")).contains(contentType)) {
                EmailBrowser browser = ((EmailBrowserFactory) e.createExecutableExtension("class")).getBrowser(url, parent, control);
                browser.setBrowserUrl(url.getUrl());
                browser.setBrowserMimeContent(content);
                return browser;
            }
        }
        return null;
    }

    /** The browser the host's Edit commands go to: the one that last reported the focus, else the newest. */
    public static EmailBrowser getActive() {
        return active;
    }

    public AbstractNotesControl getControl() {
        return control;
    }

    /** Runs a host command: copy, selectall, deselect, find, print, printpreview, refresh, else a browser command. */
    public void executeCommand(String actionId) {
        switch (String.valueOf(actionId)) {
        case "copy":
            copy();
            break;
        case "selectall":
            executeSelectAll();
            break;
        case "deselect":
            executeDeselect();
            break;
        case "find":
            executeFind();
            break;
        case "print":
            executePrint();
            break;
        case "printpreview":
            executePrintPreview();
            break;
        case "refresh":
            executeRefresh();
            break;
        default:
            executeCommand(actionId, true, null);
        }
    }

    /** Shows the text on the status line of the active part; null clears it. */
    public void setStatusText(String text) {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPart part = window == null ? null : window.getPartService().getActivePart();
        if (part != null && part.getSite() instanceof IViewSite) {
            ((IViewSite) part.getSite()).getActionBars().getStatusLineManager().setMessage(text);
        }
    }

    /** Tells the host the focus state: while the document has the focus, the Edit commands come here. */
    protected void sendStatus() {
        if (docFocus) active = this;
    }

    /** Shows the right-click menu at x,y (this control's coordinates) unless a MenuDetect listener vetoes it. */
    protected void doRightClick(int x, int y) {
        Event e = new Event();
        Point p = toDisplay(x, y);
        e.x = p.x;
        e.y = p.y;
        notifyListeners(SWT.MenuDetect, e);
        if (!e.doit) return;
        if (contextMenu == null) {
            contextMenu = new Menu(this);
            menuItem("&Copy", "copy");
            menuItem("Select &All", "selectall");
        }
        contextMenu.setLocation(e.x, e.y);
        contextMenu.setVisible(true);
    }

    private void menuItem(String label, String actionId) {
        MenuItem item = new MenuItem(contextMenu, SWT.PUSH);
        item.setText(label);
        item.addListener(SWT.Selection, e -> executeCommand(actionId));
    }

    protected boolean hasDocFocus() {
        return docFocus;
    }

    protected void setHasFocus(boolean hasFocus) {
        docFocus = hasFocus;
    }

    /** Whether the control with the keyboard focus is this one or inside it. */
    protected boolean hasChildFocus() {
        for (Control c = getDisplay().getFocusControl(); c != null; c = c.getParent()) {
            if (c == this) return true;
        }
        return false;
    }

    /** Runs a command of the client core. */
    protected void notesCmd(int commandId) {
        NotesMenus.executeMenuCommand(commandId);
    }

    private void handOn(int type, KeyEvent key) {
        Event e = new Event();
        e.character = key.character;
        e.keyCode = key.keyCode;
        e.stateMask = key.stateMask;
        control.notifyListeners(type, e);
        key.doit = e.doit;
    }

    protected abstract void copy();

    protected abstract boolean doesSelectionExists();

    protected abstract boolean executeCommand(String commandId, boolean showUI, String value);

    protected abstract void executeDeselect();

    protected abstract void executeFind();

    protected abstract void executePrint();

    protected abstract void executePrintPreview();

    protected abstract void executeRefresh();

    protected abstract void executeSelectAll();

    protected abstract void setBrowserUrl(String path);

    protected abstract void setBrowserMimeContent(String content);

    public abstract Composite getComposite();

    public abstract String getSelectedText();
}
