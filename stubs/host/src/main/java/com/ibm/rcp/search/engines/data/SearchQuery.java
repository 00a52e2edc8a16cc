/*
 * Stand-in for the mail client's search query: the text, the location id and sort key (each may be null) and
 * the requested range of results.
 */
package com.ibm.rcp.search.engines.data;

public class SearchQuery {
    private final String text;
    private final String locationID;
    private final String sortKey;
    private int firstRequestedResult;
    private int numRequestedResults;

    public SearchQuery(String text, String locationID, String sortKey) {
        this.text = text;
        this.locationID = locationID;
        this.sortKey = sortKey;
    }

    public SearchQuery(SearchQuery other) {
        this(other.text, other.locationID, other.sortKey);
        setRequestedResultRange(other.firstRequestedResult, other.numRequestedResults);
    }

    public String getText() {
        return text;
    }

    public String getLocationID() {
        return locationID;
    }

    public String getSortKey() {
        return sortKey;
    }

    public int getFirstRequestedResult() {
        return firstRequestedResult;
    }

    public int getNumRequestedResults() {
        return numRequestedResults;
    }

    public void setRequestedResultRange(int first, int num) {
        firstRequestedResult = first;
        numRequestedResults = num;
    }
}
