/*
 * Stand-in for the mail client's browser service: a page has loaded; its document takes DOM event
 * listeners (it is also an org.w3c.dom.events.EventTarget).
 */
package com.ibm.rcp.browser.service;

import org.eclipse.swt.events.TypedEvent;
import org.w3c.dom.html.HTMLDocument;

public class DocumentCompleteEvent extends TypedEvent {
    private static final long serialVersionUID = 1L;
    private final transient HTMLDocument document;

    public DocumentCompleteEvent(Object source, HTMLDocument document) {
        super(source);
        this.document = document;
    }

    public HTMLDocument getDocument() {
        return document;
    }
}
