/*
 * Stand-in for the mail client's Java DOM of its Windows (IE) browser engine: an HTML element of this kind.
 * The IE engine exists only on Windows; this type lets the Windows path compile.
 */
package org.eclipse.swt.browser.ie.dom.html;

import org.eclipse.swt.browser.ie.dom.JElement;

public interface JHTMLAnchorElement extends JElement {
}
