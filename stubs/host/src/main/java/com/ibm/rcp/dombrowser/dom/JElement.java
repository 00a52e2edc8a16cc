/*
 * Stand-in for the mail client's Java DOM of its embedded browser: an element of a page, as the target of
 * a DOM event that the page delivers (see CommonContainer); it carries the attributes the event handlers
 * read. Events are delivered to the page's document, so an element takes no listeners of its own.
 */
package com.ibm.rcp.dombrowser.dom;

import java.util.Map;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class JElement implements EventTarget {
    private final Map<String, String> attributes;

    public JElement(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /** The attribute's value, null when the element has none. */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        throw new UnsupportedOperationException("listen on the document");
    }

    @Override
    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
    }

    @Override
    public boolean dispatchEvent(Event event) {
        throw new UnsupportedOperationException("events come from the page");
    }
}
