/*
 * Stand-in for the mail client's Java DOM of its Windows (IE) browser engine: an element. The IE engine
 * exists only on Windows; this type lets the Windows path compile.
 */
package org.eclipse.swt.browser.ie.dom;

import org.w3c.dom.events.EventTarget;

public interface JElement extends EventTarget {
    String getAttribute(String name);
}
