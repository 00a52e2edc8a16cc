/*
 * Stand-in for the mail client's page of search results, in the engine's order.
 */
package com.ibm.rcp.search.engines.results;

import java.util.Arrays;

public class SearchResultPage {
    private final SearchResult[] results;

    public SearchResultPage(SearchResult[] results) {
        this.results = results;
    }

    public SearchResult[] getResults() {
        return results;
    }

    /** The results [first, first + num) of this page as far as it holds them: empty past its end, never an error. */
    public SearchResultPage subPage(int first, int num) {
        int from = Math.max(0, Math.min(first, results.length));
        int to = (int) Math.max(from, Math.min((long) from + num, results.length));
        return new SearchResultPage(Arrays.copyOfRange(results, from, to));
    }
}
