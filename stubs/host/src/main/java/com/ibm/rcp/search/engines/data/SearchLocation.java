/*
 * Stand-in for the mail client's search location: where an engine can search, by id, with its label.
 */
package com.ibm.rcp.search.engines.data;

public class SearchLocation {
    private final String id;
    private final String label;

    public SearchLocation(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
