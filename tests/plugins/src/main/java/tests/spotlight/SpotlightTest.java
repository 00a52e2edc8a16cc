/*
 * Tests the desktop search engine that the spotlight plug-in contributes to the host's search
 * engine extension point, against a fresh temporary folder named by the desktop.search.folder
 * property. Files are created empty with set modification times, and each query returns a page of
 * results whose titles are compared. The checks cover matching and sorting, paging through a cache
 * that serves repeated queries, the location and sort labels, and queries that give no page.
 */
package tests.spotlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.ibm.notes.search.spotlight.SpotlightUIPlugin;
import com.ibm.rcp.search.engines.SearchEngineDelegate;
import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.data.SearchSortOption;
import com.ibm.rcp.search.engines.results.SearchResult;
import com.ibm.rcp.search.engines.results.SearchResultPage;

class SpotlightTest {
    Path folder;
    SearchEngineDelegate engine;

    @BeforeEach
    void folderAndEngine() throws Exception {
        folder = Files.createTempDirectory("search");
        System.setProperty("desktop.search.folder", folder.toString());
        // Creates the engine from the extension the spotlight plug-in contributes; other
        // contributors are ignored, and engine stays null if none matches.
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("stubs.host.searchEngines")) {
            if (e.getContributor().getName().equals(SpotlightUIPlugin.PLUGIN_ID)) {
                engine = (SearchEngineDelegate) e.createExecutableExtension("class");
            }
        }
    }

    @AfterEach
    void removeFolder() throws Exception {
        // Cleared so that no later test sees this test's folder.
        System.clearProperty("desktop.search.folder");
        // The folder may already be gone, as one test removes it midway.
        if (!Files.exists(folder)) return;
        try (var files = Files.walk(folder)) {
            files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }

    Path file(String name, long modifiedSeconds) throws Exception {
        Path p = folder.resolve(name);
        // Creates parent folders, so a name like planning/deep-plan.txt also creates the folder
        // planning.
        Files.createDirectories(p.getParent());
        Files.createFile(p);
        // Converts seconds to milliseconds: 1000 becomes a modification time 1,000,000 ms after
        // the epoch.
        Files.setLastModifiedTime(p, FileTime.fromMillis(modifiedSeconds * 1000));
        return p;
    }

    List<String> names(String text, String location, String sort, int first, int num) {
        SearchQuery query = new SearchQuery(text, location, sort);
        // first is the index of the first result wanted, and num is the page size.
        query.setRequestedResultRange(first, num);
        return Arrays.stream(engine.search(query).getResults()).map(SearchResult::getTitle).collect(Collectors.toList());
    }

    @Test
    void aSearchListsTheMatchingFilesSortedAndTheNextPageComesFromTheCache() throws Exception {
        // The files are made in reverse order, so only the name sort can put them in ascending
        // order; beta.txt lacks the text, and the uppercase query still matches the lowercase
        // names.
        for (int i = 25; i >= 1; i--) file(String.format("alpha-%02d.txt", i), 1000000 + i);
        file("beta.txt", 1000000);
        SearchQuery query = new SearchQuery("ALPHA", "all", "name");
        query.setRequestedResultRange(0, 20);
        SearchResultPage page = engine.search(query);
        assertEquals(20, page.getResults().length);
        for (int i = 0; i < 20; i++) {
            SearchResult r = page.getResults()[i];
            assertEquals(String.format("alpha-%02d.txt", i + 1), r.getTitle());
            assertEquals(folder.resolve(r.getTitle()).toString(), r.getPath());
            assertEquals("Document", r.getKind());
            // The result date is the file's modification time; for example, alpha-01 at 1000001 s
            // gives 1000001000 ms.
            assertEquals((1000001L + i) * 1000, r.getDate().getTime());
        }
        // With the files deleted, the next page of the same query can only come from the cache,
        // and results from index 20 on are the last five.
        removeFolder();
        assertEquals(List.of("alpha-21.txt", "alpha-22.txt", "alpha-23.txt", "alpha-24.txt", "alpha-25.txt"),
                names("ALPHA", "all", "name", 20, 20));
    }

    @Test
    void thePluginStartsAndGivesTheLabelsOfItsLocationsAndSortOptions() {
        assertEquals(Bundle.ACTIVE, Platform.getBundle(SpotlightUIPlugin.PLUGIN_ID).getState());
        SearchLocation[] locations = engine.getLocations();
        assertEquals(15, locations.length);
        assertEquals("PDF documents", Arrays.stream(locations).filter(l -> l.getId().equals("file.pdf")).findFirst().get().getLabel());
        // Labels come from plug-in properties; a label starting with % would mean a key left
        // unresolved.
        for (SearchLocation l : locations) assertFalse(l.getLabel().startsWith("%"), l.getId());
        SearchSortOption[] sorts = engine.getSortOptions();
        assertEquals(List.of("Relevance", "Name", "Kind", "Date"), Arrays.stream(sorts).map(SearchSortOption::getLabel).collect(Collectors.toList()));
        // Relevance is the only default sort option.
        assertEquals(List.of("relevance"), Arrays.stream(sorts).filter(SearchSortOption::isDefault).map(SearchSortOption::getKey).collect(Collectors.toList()));
    }

    @Test
    void theLocationChoosesTheKindsAndTheSortKeyTheOrder() throws Exception {
        file("plan.pdf", 1000);
        file("plan.png", 5000);
        file("xplan.eml", 2000);
        file("my-plan.txt", 3000);
        file("planning/deep-plan.txt", 4000);
        // .plan contains the search text but appears in none of the results below.
        file(".plan", 6000);
        // Set after the file inside the folder was made, because adding that file updates the
        // folder's time.
        Files.setLastModifiedTime(folder.resolve("planning"), FileTime.fromMillis(500000));
        // Each location keeps one kind: PDF files, folders, mails and images.
        assertEquals(List.of("plan.pdf"), names("plan", "file.pdf", null, 0, 20));
        assertEquals(List.of("planning"), names("plan", "file.folders", null, 0, 20));
        assertEquals(List.of("xplan.eml"), names("plan", "type.mails", null, 0, 20));
        assertEquals(List.of("plan.png"), names("plan", "file.images", null, 0, 20));
        // With no location, every kind is listed, .plan aside, in name order.
        assertEquals(List.of("deep-plan.txt", "my-plan.txt", "plan.pdf", "plan.png", "planning", "xplan.eml"),
                names("plan", null, "name", 0, 20));
        // Date order puts the newest first, cut here to five results.
        assertEquals(List.of("plan.png", "deep-plan.txt", "my-plan.txt", "xplan.eml", "plan.pdf"),
                names("plan", "all", "date", 0, 5));
        assertEquals(List.of("deep-plan.txt", "my-plan.txt", "planning", "plan.png", "xplan.eml", "plan.pdf"),
                names("plan", "all", "kind", 0, 20));
        assertEquals(List.of("plan.pdf", "plan.png", "planning", "xplan.eml", "my-plan.txt", "deep-plan.txt"),
                names("plan", "all", "relevance", 0, 20));
    }

    @Test
    void theCacheAnswersOnlyTheSameQueryWithinItsRangeAndClampsPastItsEnd() throws Exception {
        // gamma1 to gamma3 are modified 1, 2 and 3 seconds after the epoch.
        for (int i = 1; i <= 3; i++) file("gamma" + i, i);
        assertEquals(List.of("gamma1", "gamma2", "gamma3"), names("gamma", "all", "name", 0, 20));
        file("gamma4", 4);
        // The same query with a later start is served from the cache, so gamma4, made after the
        // first search, is missing.
        assertEquals(List.of("gamma2", "gamma3"), names("gamma", "all", "name", 1, 20));
        // A start past the three cached results gives an empty page, not null.
        assertEquals(List.of(), names("gamma", "all", "name", 20, 20));
        // A different sort is a new search, which sees gamma4, newest first.
        assertEquals(List.of("gamma4", "gamma3", "gamma2", "gamma1"), names("gamma", "all", "date", 0, 20));
        // The date search replaced the cache, so this name search runs anew and finds gamma4.
        assertEquals(List.of("gamma1", "gamma2", "gamma3", "gamma4"), names("gamma", "all", "name", 0, 20));
    }

    @Test
    void aQueryTheNativeSideCannotServeGivesNoPage() throws Exception {
        file("delta.txt", 1);
        SearchQuery empty = new SearchQuery("", "all", "name");
        empty.setRequestedResultRange(0, 20);
        // Empty search text gives no page at all.
        assertNull(engine.search(empty));
        System.setProperty("desktop.search.folder", folder.resolve("missing").toString());
        SearchQuery delta = new SearchQuery("delta", "all", "name");
        delta.setRequestedResultRange(0, 20);
        // A search folder that does not exist also gives no page, and the file in the real folder
        // is still there afterwards.
        assertNull(engine.search(delta));
        assertTrue(Files.exists(folder.resolve("delta.txt")));
    }
}
