/*
 * Stand-in for the mail client's browser service: listener asked for the browser of a window a page opens.
 */
package com.ibm.rcp.browser.service;

public interface OpenWindowListener {
    void open(WindowEvent event);
}
