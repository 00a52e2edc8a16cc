/*
 * Stand-in for the mail client's search bar: the engines contributed to the host's extension point
 * stubs.host.searchEngines (element engine: name, class, optional data), the chosen engine's locations and sort
 * options, a search field (Enter searches) and the list of the page of results the engine returns.
 */
package stubs.host;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

import com.ibm.rcp.search.engines.SearchEngineDelegate;
import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.data.SearchSortOption;
import com.ibm.rcp.search.engines.results.SearchResult;
import com.ibm.rcp.search.engines.results.SearchResultPage;

public class SearchView extends ViewPart {
    public static final String ID = "stubs.host.searchView";
    public static final String ENGINES = "stubs.host.searchEngines";
    public static final int PAGE_SIZE = 20;

    private final List<SearchEngineDelegate> engines = new ArrayList<>();
    private SearchLocation[] locations;
    private SearchSortOption[] sortOptions;
    private Combo engine, location, sort;
    private Text text;
    private Label status;
    private Table results;
    private int first;

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new GridLayout(6, false));
        engine = new Combo(parent, SWT.READ_ONLY);
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(ENGINES)) {
            try {
                SearchEngineDelegate delegate = (SearchEngineDelegate) e.createExecutableExtension("class");
                delegate.setData(e.getAttribute("data"));
                engines.add(delegate);
                engine.add(e.getAttribute("name"));
            } catch (CoreException ex) {
                Platform.getLog(getClass()).log(ex.getStatus());
            }
        }
        text = new Text(parent, SWT.SEARCH);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        location = new Combo(parent, SWT.READ_ONLY);
        sort = new Combo(parent, SWT.READ_ONLY);
        Button next = new Button(parent, SWT.PUSH);
        next.setText("Next page");
        status = new Label(parent, SWT.NONE);
        status.setLayoutData(new GridData(150, SWT.DEFAULT));
        results = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
        results.setHeaderVisible(true);
        results.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
        for (String column : new String[] { "Name", "Kind", "Date", "Path" }) {
            TableColumn c = new TableColumn(results, SWT.NONE);
            c.setText(column);
            c.setWidth(column.equals("Path") ? 400 : 180);
        }
        engine.addListener(SWT.Selection, e -> showOptions());
        text.addListener(SWT.DefaultSelection, e -> search(0));
        next.addListener(SWT.Selection, e -> search(first + PAGE_SIZE));
        if (!engines.isEmpty()) {
            engine.select(0);
            showOptions();
        }
    }

    private void showOptions() {
        SearchEngineDelegate delegate = engines.get(engine.getSelectionIndex());
        locations = delegate.getLocations();
        sortOptions = delegate.getSortOptions();
        location.removeAll();
        for (SearchLocation l : locations) location.add(l.getLabel());
        location.select(0);
        sort.removeAll();
        for (int i = 0; i < sortOptions.length; i++) {
            sort.add(sortOptions[i].getLabel());
            if (sortOptions[i].isDefault()) sort.select(i);
        }
        location.getParent().layout();
    }

    /** Asks the chosen engine for the page of results from first on for the text typed, and lists it. */
    private void search(int first) {
        if (engines.isEmpty()) return;
        this.first = first;
        SearchQuery query = new SearchQuery(text.getText(), locations[location.getSelectionIndex()].getId(),
                sort.getSelectionIndex() < 0 ? null : sortOptions[sort.getSelectionIndex()].getKey());
        query.setRequestedResultRange(first, PAGE_SIZE);
        SearchResultPage page = engines.get(engine.getSelectionIndex()).search(query);
        results.removeAll();
        SearchResult[] hits = page == null ? new SearchResult[0] : page.getResults();
        for (SearchResult r : hits) {
            new TableItem(results, SWT.NONE).setText(new String[] { r.getTitle(), r.getKind(),
                    r.getDate() == null ? "" : DateFormat.getDateTimeInstance().format(r.getDate()), r.getPath() });
        }
        status.setText(hits.length == 0 ? "No results" : "Results " + (first + 1) + "-" + (first + hits.length));
    }

    @Override
    public void setFocus() {
        text.setFocus();
    }
}
