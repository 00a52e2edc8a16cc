/*
 * Stand-in for the mail client's Java DOM of its Windows (IE) browser engine: a DOM event with its keys.
 * The IE engine exists only on Windows; this type lets the Windows path compile.
 */
package org.eclipse.swt.browser.ie.dom.events;

import org.w3c.dom.events.Event;

public interface JEvent extends Event {
    boolean getCtrlKey();

    boolean getShiftKey();

    boolean getAltKey();

    int getKeyCode();
}
