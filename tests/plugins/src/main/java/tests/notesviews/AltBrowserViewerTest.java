/*
 * Drives the plain-browser viewer through the Host fixture: each test opens pages from Host's
 * local server with the plain-browser flag set, waits for the load-finished details Host collects,
 * and checks the back and forward actions' state and drop-down menus. Try-with-resources stops
 * Host's server even when an assertion fails.
 */
package tests.notesviews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.ibm.notes.notesviews.viewers.AltBrowserViewer;
import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;

import tests.Ui;

/** The plain-browser viewer (AltBrowserViewer) with its own history, as the host's viewer view creates it. */
class AltBrowserViewerTest {
    @Test
    void keepsItsOwnHistoryAndReportsLoads() throws Exception {
        try (Host host = new Host()) {
            AsyncStructuredViewer viewer = host.open(host.url("a"), true);
            assertTrue(viewer instanceof AltBrowserViewer);
            // A detail of 1 is what every load event here is expected to carry, as the last check
            // of this test confirms for all six.
            assertEquals(1, host.nextLoad(0));
            Control control = Ui.ui(viewer::getControl);
            IAction back = host.action(0), forward = host.action(1);
            Host.type(control, host.url("b"), false);
            assertTrue(Ui.waitFor(back::isEnabled, 15000));
            Host.type(control, host.url("c"), true);
            // After b by Enter and c by Go, the back menu holds b and a.
            assertTrue(Ui.waitFor(() -> Host.dropDown(back, control).length == 2, 15000));
            Ui.run(back::run);
            assertTrue(Ui.waitFor(forward::isEnabled, 15000));
            // One step back from c leaves one page on each side.
            assertEquals(1, Host.dropDown(back, control).length);
            assertEquals(1, Host.dropDown(forward, control).length);
            // going back and then to a new page drops the pages ahead
            Ui.run(back::run);
            assertTrue(Ui.waitFor(() -> !back.isEnabled(), 15000));
            assertEquals(2, Host.dropDown(forward, control).length);
            // Opening d while at a discards b and c from the forward side.
            host.open(host.url("d"), true);
            assertTrue(Ui.waitFor(() -> !forward.isEnabled() && back.isEnabled(), 15000));
            assertEquals(0, Host.dropDown(forward, control).length);
            assertEquals(1, Host.dropDown(back, control).length);
            // Six loads: a, b, c, the two back steps, then d.
            assertTrue(Ui.waitFor(() -> host.loads.size() == 6, 15000));
            assertTrue(host.loads.stream().allMatch(detail -> detail == 1));
        }
    }

    @Test
    void backAndForwardWaitForTheFirstPage() throws Exception {
        try (Host host = new Host()) {
            host.open(host.url("slow"), true);
            IAction back = host.action(0), forward = host.action(1);
            // Checked right after opening, before the server's late reply, so neither action is
            // enabled.
            assertFalse(back.isEnabled() || forward.isEnabled(), "no page has loaded yet");
            assertEquals(1, host.nextLoad(0));
        }
    }

    @Test
    void framesOfAPageAreNotThePage() throws Exception {
        try (Host host = new Host()) {
            Control control = Ui.ui(host.open(host.url("a"), true)::getControl);
            assertEquals(1, host.nextLoad(0));
            host.open(host.url("frames"), true);
            // The frames page raises a single load event, not one per frame, and the address bar
            // shows the page's own URL.
            assertEquals(1, host.nextLoad(1));
            Text address = Ui.all(control, Text.class).get(0);
            assertEquals(host.url("frames"), Ui.ui(address::getText));
            host.open(host.url("b"), true);
            assertEquals(1, host.nextLoad(2));
            // Back from b lists the frames page and a, so the frames added no history entries.
            assertEquals(2, Host.dropDown(host.action(0), control).length);
        }
    }
}
