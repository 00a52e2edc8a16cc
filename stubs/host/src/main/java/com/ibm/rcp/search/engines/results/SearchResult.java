/*
 * Stand-in for the mail client's search result: one hit, with its title, its path, its kind and its date.
 */
package com.ibm.rcp.search.engines.results;

import java.util.Date;

public class SearchResult {
    private final String title;
    private final String path;
    private final String kind;
    private final Date date;

    public SearchResult(String title, String path, String kind, Date date) {
        this.title = title;
        this.path = path;
        this.kind = kind;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getKind() {
        return kind;
    }

    public Date getDate() {
        return date;
    }
}
