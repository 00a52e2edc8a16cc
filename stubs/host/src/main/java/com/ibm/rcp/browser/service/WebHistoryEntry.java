/*
 * Stand-in for the mail client's browser service: one page of a WebBrowser's history.
 */
package com.ibm.rcp.browser.service;

public class WebHistoryEntry {
    final String url;
    String title;

    WebHistoryEntry(String url) {
        this.url = url;
        this.title = url;
    }

    public String getTitle() {
        return title;
    }

    public String getURL() {
        return url;
    }
}
