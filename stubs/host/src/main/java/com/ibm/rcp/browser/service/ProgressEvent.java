/*
 * Stand-in for the mail client's browser service: load progress of a WebBrowser.
 */
package com.ibm.rcp.browser.service;

import org.eclipse.swt.events.TypedEvent;

public class ProgressEvent extends TypedEvent {
    private static final long serialVersionUID = 1L;
    private final int current;
    private final int total;

    public ProgressEvent(WebBrowser source, int current, int total) {
        super(source);
        this.current = current;
        this.total = total;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }
}
