/*
 * Stand-in for the mail client's browser service: a window that a page in a WebBrowser opens (source), and the
 * WebBrowser that shows it (widget, with the WebBrowser under the data key of its class name).
 */
package com.ibm.rcp.browser.service;

import org.eclipse.swt.events.TypedEvent;

public class WindowEvent extends TypedEvent {
    private static final long serialVersionUID = 1L;
    WebBrowser browser;
    private final boolean addressBar;
    private final boolean menuBar;
    private final boolean toolBar;

    public WindowEvent(WebBrowser source, boolean addressBar, boolean menuBar, boolean toolBar) {
        super(source);
        widget = source;
        this.addressBar = addressBar;
        this.menuBar = menuBar;
        this.toolBar = toolBar;
    }

    public void setBrowser(WebBrowser browser) {
        this.browser = browser;
    }

    public boolean hasAddressBar() {
        return addressBar;
    }

    public boolean hasMenuBar() {
        return menuBar;
    }

    public boolean hasToolBar() {
        return toolBar;
    }
}
