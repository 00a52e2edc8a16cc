/*
 * Drives the web-page viewer, plain-browser flag off, through the Host fixture: each test starts
 * from a fresh Host with page a loaded and the address bar found, and the AfterEach stops the
 * fixture's server. Pages are checked by polling the address text through showsPage, and the
 * viewer is driven through the view's toolbar actions by index and its first menu action, which
 * shows or hides the address bar.
 */
package tests.notesviews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.notes.notesviews.viewers.AltWebBrowserViewer;
import com.ibm.notes.notesviews.viewers.BrowserViewer;
import com.ibm.rcp.browser.service.WebBrowser;
import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;

import stubs.host.EmbeddedBrowserView;
import tests.Ui;

/** The web page viewer (BrowserViewer, AltWebBrowserViewer) as the host's viewer view shows it. */
class BrowserViewerTest {
    Host host;
    Control control;
    /**
     * The first Text inside the viewer's control, read to learn which page is shown.
     */
    Text address;

    @BeforeEach
    void open() throws Exception {
        host = new Host();
        AsyncStructuredViewer viewer = host.open(host.url("a"), false);
        assertTrue(viewer instanceof AltWebBrowserViewer);
        control = Ui.ui(viewer::getControl);
        address = Ui.all(control, Text.class).get(0);
        assertEquals(1, host.nextLoad(0));
    }

    @AfterEach
    void close() {
        host.close();
    }

    void showsPage(String name) {
        // Reads the address text on the UI thread at each poll, for up to 15 seconds.
        assertTrue(Ui.waitFor(() -> Ui.ui(address::getText).equals(host.url(name)), 15000), name);
    }

    @Test
    void addressBarLoadsTheTypedPageOnEnterAndOnGo() {
        showsPage("a");
        Host.type(control, host.url("b"), false);
        showsPage("b");
        // Index 1 is the second load event, the one caused by pressing Enter.
        assertEquals(1, host.nextLoad(1));
        Host.type(control, host.url("c"), true);
        showsPage("c");
        IAction showAddressBar = host.menuAction(0);
        Ui.run(showAddressBar::run);
        // Running the action once must hide the bar and uncheck it; running it again restores
        // both.
        assertFalse(Ui.ui(() -> address.getParent().isVisible() || showAddressBar.isChecked()));
        Ui.run(showAddressBar::run);
        assertTrue(Ui.ui(() -> address.getParent().isVisible() && showAddressBar.isChecked()));
    }

    @Test
    void backForwardAndRefreshFollowTheHistory() {
        IAction back = host.action(0), forward = host.action(1), refresh = host.action(3);
        assertFalse(back.isEnabled());
        host.open(host.url("b"), false);
        showsPage("b");
        host.open(host.url("c"), false);
        showsPage("c");
        // Pages opened through the view count as history, so back is enabled while forward is not.
        assertTrue(back.isEnabled() && !forward.isEnabled());
        // the back list is nearest first, and entry i goes i+1 pages back
        MenuItem[] backList = Host.dropDown(back, control);
        assertEquals(Arrays.asList("b", "a"), Ui.ui(() -> Arrays.stream(backList).map(MenuItem::getText).toList()));
        // Entry 1 goes two pages back, from c to a, in one step.
        Ui.run(() -> backList[1].notifyListeners(SWT.Selection, new Event()));
        showsPage("a");
        assertTrue(forward.isEnabled() && !back.isEnabled());
        MenuItem[] forwardList = Host.dropDown(forward, control);
        // The forward list is also nearest first: b, then c.
        assertEquals(Arrays.asList("b", "c"), Ui.ui(() -> Arrays.stream(forwardList).map(MenuItem::getText).toList()));
        Ui.run(forward::run);
        showsPage("b");
        Ui.run(back::run);
        showsPage("a");
        int loads = host.loads.size();
        Ui.run(refresh::run);
        // Refresh must add exactly one load event after those already counted.
        assertEquals(1, host.nextLoad(loads));
    }

    @Test
    void stopEndsASlowLoad() {
        IAction stop = host.action(2);
        host.open(host.url("slow"), false);
        // Stop is enabled only while a page is loading; the slow page gives up to 5 seconds to see
        // that.
        assertTrue(Ui.waitFor(stop::isEnabled, 5000));
        Ui.run(stop::run);
        assertFalse(stop.isEnabled());
        // Four seconds outlasts the server's 3-second delay, so a load that stop failed to end
        // would have changed the URL by now.
        Host.pause(4000);
        WebBrowser browser = Ui.all(control, WebBrowser.class).get(0);
        assertEquals(host.url("a"), Ui.ui(browser::getUrl));
    }

    @Test
    void windowOpenedByThePageBecomesAnEmbeddedBrowserPart() {
        Ui.run(() -> Ui.all(control, Browser.class).get(0).execute("window.open('/pop')"));
        // Passes once an embedded browser view is open and some WebBrowser in the workbench window
        // shows /pop.
        assertTrue(Ui.waitFor(() -> Ui.ui(() -> Arrays.stream(Host.page().getViewReferences())
                .filter(ref -> ref.getId().equals(EmbeddedBrowserView.ID))
                .flatMap(ref -> Ui.all(Host.page().getWorkbenchWindow().getShell(), WebBrowser.class).stream())
                .anyMatch(b -> host.url("pop").equals(b.getUrl()))), 15000));
    }

    @Test
    void closeBeforeAViewerIsCreated() {
        // close on a BrowserViewer that never created its control must return without throwing.
        Ui.run(() -> new BrowserViewer().close());
    }
}
