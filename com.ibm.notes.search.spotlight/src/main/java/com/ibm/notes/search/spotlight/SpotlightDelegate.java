/*
 * Implements SearchEngineDelegate by turning each query into a call to NativeFunction.query and
 * caching the result. getLocations and getSortOptions publish the location IDs and sort keys that
 * parseScope and parseSort later map to bit flags for the native call. search first asks
 * SearchCacheUtil for a slice of the last page. On a miss it requests at least
 * MIN_CACHE_RESULTS_COUNT results, caches the whole page under a copy of the query widened to that
 * range, and returns only the part the caller asked for.
 */
package com.ibm.notes.search.spotlight;

import com.ibm.rcp.search.engines.SearchEngineDelegate;
import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.data.SearchSortOption;
import com.ibm.rcp.search.engines.results.SearchResultPage;

import java.util.ArrayList;
import java.util.List;

public class SpotlightDelegate implements SearchEngineDelegate {

    private static final String SORT_KEY_NAME = "name"; //$NON-NLS-1$

    private static final String SORT_KEY_KIND = "kind"; //$NON-NLS-1$

    /**
     * These labels are read when the class initializes, through SpotlightUIPlugin.getDefault(), so
     * the plugin instance must already exist by then.
     */
    private static final String NAME_SORT_RELEVANCE = SpotlightUIPlugin
            .getResourceString("SpotlightDelegate.sort_by_relevance");

    private static final String NAME_SORT_NAME = SpotlightUIPlugin
            .getResourceString("SpotlightDelegate.sort_by_name");

    private static final String NAME_SORT_KIND = SpotlightUIPlugin
            .getResourceString("SpotlightDelegate.sort_by_kind");

    private static final String NAME_SORT_DATE = SpotlightUIPlugin
            .getResourceString("SpotlightDelegate.sort_by_date");

    /**
     * The sort flags are distinct bits (1, 2, 4, 8), and exactly one of them is passed as the
     * native sortOrder.
     */
    private static final int SORT_BY_RELEVANCE = 1 << 0;

    private static final int SORT_BY_NAME = 1 << 1;

    private static final int SORT_BY_KIND = 1 << 2;

    private static final int SORT_BY_DATE = 1 << 3;

    public static String ENGINE_SCOPE_ALL = "all"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_APPLICATION = "system.applications"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_PREFERENCE = "system.preferences"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_DOCUMENT = "file.documents"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_FOLDER = "file.folders"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_MAIL = "type.mails"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_CONTACT = "type.contacts"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_EVENT = "type.todo"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_IMAGE = "file.images"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_PDF = "file.pdf"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_WEB = "file.web"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_MUSIC = "file.music"; //$NON-NLS-1$ 

    public static String ENGINE_SCOPE_MOVIE = "file.movies"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_FONT = "system.fonts"; //$NON-NLS-1$

    public static String ENGINE_SCOPE_PRESENTATION = "file.presentations"; //$NON-NLS-1$

    /**
     * Each scope ID has its own bit from 0 to 13, and parseScope passes exactly one of them, or
     * FLAG_SCOPE_ALL, as the native locationMask.
     */
    private static final int FLAG_SCOPE_APPLICATION = 1 << 0;

    private static final int FLAG_SCOPE_PREFERENCE = 1 << 1;

    private static final int FLAG_SCOPE_DOCUMENT = 1 << 2;

    private static final int FLAG_SCOPE_FOLDER = 1 << 3;

    private static final int FLAG_SCOPE_MAIL = 1 << 4;

    private static final int FLAG_SCOPE_CONTACT = 1 << 5;

    private static final int FLAG_SCOPE_EVENT = 1 << 6;

    private static final int FLAG_SCOPE_IMAGE = 1 << 7;

    private static final int FLAG_SCOPE_PDF = 1 << 8;

    private static final int FLAG_SCOPE_WEB = 1 << 9;

    private static final int FLAG_SCOPE_MUSIC = 1 << 10;

    private static final int FLAG_SCOPE_MOVIE = 1 << 11;

    private static final int FLAG_SCOPE_FONT = 1 << 12;

    private static final int FLAG_SCOPE_PRESENTATION = 1 << 13;

    /**
     * (1 << 14) - 1 is 16383, which sets bits 0 through 13, the union of all fourteen single-scope
     * flags above.
     */
    private static final int FLAG_SCOPE_ALL = (1 << 14) - 1;

    /**
     * This is the floor on how many results each native call requests, so that follow-up pages of
     * the same query can be served from the cache.
     */
    private static final int MIN_CACHE_RESULTS_COUNT = 500;

    /**
     * Default constructor
     * 
     */
    public SpotlightDelegate() {
    }

    /**
     * Returns the list of search locations.
     */
    @Override
    public SearchLocation[] getLocations() {
        // Each location ID listed here must match a branch in parseScope; any ID without one,
        // ENGINE_SCOPE_ALL included, searches every scope.
        List l = new ArrayList();
        l.add(new SearchLocation(ENGINE_SCOPE_ALL, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_all")));
        l.add(new SearchLocation(ENGINE_SCOPE_APPLICATION, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_application")));
        l.add(new SearchLocation(ENGINE_SCOPE_PREFERENCE, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_preference")));
        l.add(new SearchLocation(ENGINE_SCOPE_DOCUMENT, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_document")));
        l.add(new SearchLocation(ENGINE_SCOPE_FOLDER, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_folder")));
        l.add(new SearchLocation(ENGINE_SCOPE_MAIL, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_mail")));
        l.add(new SearchLocation(ENGINE_SCOPE_CONTACT, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_contact")));
        l.add(new SearchLocation(ENGINE_SCOPE_EVENT, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_event")));
        l.add(new SearchLocation(ENGINE_SCOPE_IMAGE, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_image")));
        l.add(new SearchLocation(ENGINE_SCOPE_PDF, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_pdf")));
        l.add(new SearchLocation(ENGINE_SCOPE_WEB, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_web")));
        l.add(new SearchLocation(ENGINE_SCOPE_MUSIC, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_music")));

        l.add(new SearchLocation(ENGINE_SCOPE_MOVIE, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_movie")));
        l.add(new SearchLocation(ENGINE_SCOPE_FONT, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_font")));
        l.add(new SearchLocation(ENGINE_SCOPE_PRESENTATION, SpotlightUIPlugin
                .getResourceString("SpotlightDelegate.kind_presentation")));
        return (SearchLocation[]) l.toArray(new SearchLocation[l.size()]);
    }

    /**
     * Returns the list of sort options.
     */
    @Override
    public SearchSortOption[] getSortOptions() {
        List l = new ArrayList();
        // Sort keys must match the strings parseSort tests; "relevance" has no branch there and
        // gets the relevance default. Only this option is built with true.
        l.add(new SearchSortOption("relevance", NAME_SORT_RELEVANCE, true)); //$NON-NLS-1$
        l.add(new SearchSortOption(SORT_KEY_NAME, NAME_SORT_NAME, false));
        l.add(new SearchSortOption(SORT_KEY_KIND, NAME_SORT_KIND, false));
        l.add(new SearchSortOption("date", NAME_SORT_DATE, false)); //$NON-NLS-1$
        return (SearchSortOption[]) l.toArray(new SearchSortOption[l.size()]);
    }

    /**
     * Returns the results that match the specified query, using the cache
     * when possible.
     * 
     * @param query
     *            search query
     * @return the result page for the search
     */
    @Override
    public SearchResultPage search(SearchQuery query) {

        // The cache returns a page only for a query with the same text, location and sort key
        // whose range lies inside the cached range.
        SearchResultPage sourcePage = SearchCacheUtil.getResults(query);
        if (sourcePage == null) {
            String expression = query.getText();

            int sortOption = parseSort(query.getSortKey());
            int scope = parseScope(query.getLocationID());

            int skipNum = query.getFirstRequestedResult();
            int resultNum = query.getNumRequestedResults();
            // The request is widened to at least 500 results from the same starting point: asking
            // for 20 from 40 makes the native call fetch 500 from 40.
            resultNum = resultNum < MIN_CACHE_RESULTS_COUNT ? MIN_CACHE_RESULTS_COUNT : resultNum;
            sourcePage = NativeFunction.query(expression, skipNum, resultNum, scope, sortOption);

            if (sourcePage != null) {

                // The cached query records the widened range (40 and 500 in the example) rather
                // than the caller's, so that a later request for 20 from 60 counts as inside it.
                SearchQuery newQuery = new SearchQuery(query);
                newQuery.setRequestedResultRange(skipNum, resultNum);
                SearchCacheUtil.addResults(newQuery, sourcePage);
                // The page holds the widened range, so the caller gets only its first
                // getNumRequestedResults entries, which start at the requested result because the
                // native call began at skipNum.
                return sourcePage.subPage(0, query.getNumRequestedResults());
            }

        }
        // On a cache hit this is the slice from the cache. If the native call returned null, it is
        // null and the cache is left unchanged.
        return sourcePage;
    }

    @Override
    public void setData(String data) {
    }

    private static int parseScope(String queryScope) {
        // A null location, "all", or any unrecognized ID keeps every scope bit set. Each ID is
        // distinct, so the order of the branches does not change the result.
        int scope = FLAG_SCOPE_ALL;
        if (queryScope != null) {
            if (queryScope.equals(ENGINE_SCOPE_APPLICATION)) {
                scope = FLAG_SCOPE_APPLICATION;
            } else if (queryScope.equals(ENGINE_SCOPE_PREFERENCE)) {
                scope = FLAG_SCOPE_PREFERENCE;
            } else if (queryScope.equals(ENGINE_SCOPE_DOCUMENT)) {
                scope = FLAG_SCOPE_DOCUMENT;
            } else if (queryScope.equals(ENGINE_SCOPE_FOLDER)) {
                scope = FLAG_SCOPE_FOLDER;
            } else if (queryScope.equals(ENGINE_SCOPE_MAIL)) {
                scope = FLAG_SCOPE_MAIL;
            } else if (queryScope.equals(ENGINE_SCOPE_CONTACT)) {
                scope = FLAG_SCOPE_CONTACT;
            } else if (queryScope.equals(ENGINE_SCOPE_EVENT)) {
                scope = FLAG_SCOPE_EVENT;
            } else if (queryScope.equals(ENGINE_SCOPE_IMAGE)) {
                scope = FLAG_SCOPE_IMAGE;
            } else if (queryScope.equals(ENGINE_SCOPE_PDF)) {
                scope = FLAG_SCOPE_PDF;
            } else if (queryScope.equals(ENGINE_SCOPE_MOVIE)) {
                scope = FLAG_SCOPE_MOVIE;
            } else if (queryScope.equals(ENGINE_SCOPE_FONT)) {
                scope = FLAG_SCOPE_FONT;
            } else if (queryScope.equals(ENGINE_SCOPE_PRESENTATION)) {
                scope = FLAG_SCOPE_PRESENTATION;
            } else if (queryScope.equals(ENGINE_SCOPE_MUSIC)) {
                scope = FLAG_SCOPE_MUSIC;
            } else if (queryScope.equals(ENGINE_SCOPE_WEB)) {
                scope = FLAG_SCOPE_WEB;
            }
        }
        return scope;
    }

    private static int parseSort(String querySort) {
        // A null key, "relevance" or any unknown key falls back to relevance ordering.
        int sort = SORT_BY_RELEVANCE;
        if (querySort != null) {
            if (querySort.equals(SORT_KEY_NAME)) {
                sort = SORT_BY_NAME;
            } else if (querySort.equals("date")) { //$NON-NLS-1$
                sort = SORT_BY_DATE;
            } else if (querySort.equals(SORT_KEY_KIND)) {
                sort = SORT_BY_KIND;
            }

        }
        return sort;
    }

}
