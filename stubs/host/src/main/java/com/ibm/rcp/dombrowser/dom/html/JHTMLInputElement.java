/*
 * Stand-in for the mail client's Java DOM of its embedded browser: an HTML element of this kind.
 */
package com.ibm.rcp.dombrowser.dom.html;

import com.ibm.rcp.dombrowser.dom.JElement;
import java.util.Map;

public class JHTMLInputElement extends JElement {
    public JHTMLInputElement(Map<String, String> attributes) {
        super(attributes);
    }
}
