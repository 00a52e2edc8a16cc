/*
 * Stand-in for the mail client's browser service: listener of a WebBrowser's page title.
 */
package com.ibm.rcp.browser.service;

public interface TitleListener {
    void changed(TitleEvent event);
}
