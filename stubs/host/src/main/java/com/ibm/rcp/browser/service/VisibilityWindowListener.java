/*
 * Stand-in for the mail client's browser service: listener told when the window of a WebBrowser is to be shown or
 * hidden.
 */
package com.ibm.rcp.browser.service;

public interface VisibilityWindowListener {
    void show(WindowEvent event);

    void hide(WindowEvent event);
}
