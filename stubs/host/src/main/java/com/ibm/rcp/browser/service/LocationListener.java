/*
 * Stand-in for the mail client's browser service: listener of a WebBrowser's location changes.
 */
package com.ibm.rcp.browser.service;

public interface LocationListener {
    void changing(LocationEvent event);

    void changed(LocationEvent event);
}
