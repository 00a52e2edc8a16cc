/*
 * Stand-in for the mail client's browser service: the status text of a browser.
 */
package com.ibm.rcp.browser.service;

import org.eclipse.swt.events.TypedEvent;

public class StatusTextEvent extends TypedEvent {
    private static final long serialVersionUID = 1L;
    private final String text;

    public StatusTextEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
