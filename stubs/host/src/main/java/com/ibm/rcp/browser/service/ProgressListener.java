/*
 * Stand-in for the mail client's browser service: listener of a WebBrowser's load progress.
 */
package com.ibm.rcp.browser.service;

public interface ProgressListener {
    void changed(ProgressEvent event);

    void completed(ProgressEvent event);
}
