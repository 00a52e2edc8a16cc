/*
 * Stand-in for the mail client's browser service: listener of a browser's status text.
 */
package com.ibm.rcp.browser.service;

public interface StatusTextListener {
    void changed(StatusTextEvent event);
}
