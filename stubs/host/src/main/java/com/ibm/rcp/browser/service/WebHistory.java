/*
 * Stand-in for the mail client's browser service: the history of a WebBrowser's top-level pages. Back and forward
 * lists are nearest first; navigate(n) goes n pages forward (negative: back).
 */
package com.ibm.rcp.browser.service;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.browser.Browser;

public class WebHistory {
    private final Browser browser;
    private final List<WebHistoryEntry> entries = new ArrayList<>();
    private int index = -1;
    /** the entry that navigate went to, until its page arrives */
    private int pending = -1;

    WebHistory(Browser browser) {
        this.browser = browser;
    }

    public int getBackListCount() {
        return Math.max(index, 0);
    }

    public int getForwardListCount() {
        return entries.size() - 1 - index;
    }

    public WebHistoryEntry[] getBackList() {
        WebHistoryEntry[] list = new WebHistoryEntry[getBackListCount()];
        for (int i = 0; i < list.length; i++) list[i] = entries.get(index - 1 - i);
        return list;
    }

    public WebHistoryEntry[] getForwardList() {
        return entries.subList(index + 1, entries.size()).toArray(new WebHistoryEntry[0]);
    }

    public void navigate(int steps) {
        int target = index + steps;
        if (target < 0 || target >= entries.size()) return;
        pending = target;
        browser.setUrl(entries.get(target).url);
    }

    /** A top-level page arrived: the entry navigate went to, the same page again, or a new page. */
    void changed(String url) {
        int target = pending;
        pending = -1;
        if (target >= 0 && entries.get(target).url.equals(url)) {
            index = target;
        } else if (index < 0 || !entries.get(index).url.equals(url)) {
            entries.subList(index + 1, entries.size()).clear();
            entries.add(new WebHistoryEntry(url));
            index++;
        }
    }

    /** The title of the page shown; an empty one comes before the location of the next page. */
    void title(String title) {
        if (index >= 0 && !title.isEmpty()) entries.get(index).title = title;
    }
}
