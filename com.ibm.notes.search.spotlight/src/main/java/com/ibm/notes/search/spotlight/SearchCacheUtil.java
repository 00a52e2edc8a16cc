/*
 * Keeps one cached result page together with the query that produced it, so that a later request
 * for a slice of the same results needs no new search. addResults replaces both at once, and
 * getResults returns a slice only when the new query has the same text, location and sort key and
 * its requested range lies wholly inside the cached range; otherwise it returns null. Both public
 * methods are synchronized on the class, so the page and its query stay paired.
 */
package com.ibm.notes.search.spotlight;

import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.results.SearchResultPage;

public final class SearchCacheUtil {

    public static SearchResultPage cache = null;

    private static SearchQuery query = null;

    public static synchronized SearchResultPage getResults(SearchQuery newQuery) {
        if (cache == null || query == null || newQuery == null) {
            return null;
        }

        if (isSubQuery(newQuery)) {
            // This is the offset into the cached page: if the cached range starts at 40 and the
            // new query asks for 20 results from 60, the offset is 20 and subPage(20, 20) is
            // returned.
            int firstResult = newQuery.getFirstRequestedResult() - query.getFirstRequestedResult();
            int numResults = newQuery.getNumRequestedResults();
            return cache.subPage(firstResult, numResults);
        }
        return null;
    }

    public static synchronized void addResults(SearchQuery newQuery, SearchResultPage results) {
        cache = results;
        // It stores a new SearchQuery built from the argument, so later changes to the caller's
        // object do not alter the cached range.
        query = new SearchQuery(newQuery);
    }

    private static boolean isSubQuery(SearchQuery newQuery) {
        boolean isSubQuery = false;
        if (query != null && newQuery != null) {
            // test query text, location and sort key.
            if (((query.getText() == null && newQuery.getText() == null)
                    || (query.getText() != null && query.getText().equals(newQuery.getText())))
                    && ((query.getLocationID() == null && newQuery.getLocationID() == null)
                            || (query.getLocationID() != null && query.getLocationID().equals(
                                    newQuery.getLocationID())))
                    && ((query.getSortKey() == null && newQuery.getSortKey() == null) || (query
                            .getSortKey() != null && query.getSortKey()
                            .equals(newQuery.getSortKey())))) {
                // test the query result range.
                int firstResult = newQuery.getFirstRequestedResult()
                        - query.getFirstRequestedResult();
                int numResults = newQuery.getNumRequestedResults();
                // The range must sit inside the cached one: with 500 results cached, a request at
                // offset 495 for 10 reaches 505 and misses, and a start before the cached start
                // gives a negative offset and misses.
                if (firstResult >= 0) {
                    if (firstResult + numResults <= query.getNumRequestedResults()) {
                        isSubQuery = true;
                    }
                }
            }
        }
        return isSubQuery;
    }

}
