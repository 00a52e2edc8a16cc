/*
 * Stand-in for the mail client's search-engine interface: an engine contributed to the host's extension point
 * stubs.host.searchEngines offers its locations and sort options and answers a query with a page of results.
 */
package com.ibm.rcp.search.engines;

import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.data.SearchSortOption;
import com.ibm.rcp.search.engines.results.SearchResultPage;

public interface SearchEngineDelegate {
    SearchLocation[] getLocations();

    SearchSortOption[] getSortOptions();

    /** The page of results the query asks for, or null when the engine can't serve it. */
    SearchResultPage search(SearchQuery query);

    /** The engine's configuration text (the extension's data attribute, or null). */
    void setData(String data);
}
