/*
 * Stand-in for the mail client's browser service: the page title of a WebBrowser.
 */
package com.ibm.rcp.browser.service;

import org.eclipse.swt.events.TypedEvent;

public class TitleEvent extends TypedEvent {
    private static final long serialVersionUID = 1L;

    public TitleEvent(WebBrowser source) {
        super(source);
    }
}
