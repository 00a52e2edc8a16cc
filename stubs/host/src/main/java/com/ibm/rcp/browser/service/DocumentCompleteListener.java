/*
 * Stand-in for the mail client's browser service: listener of completed page loads.
 */
package com.ibm.rcp.browser.service;

public interface DocumentCompleteListener {
    void changed(DocumentCompleteEvent event);
}
