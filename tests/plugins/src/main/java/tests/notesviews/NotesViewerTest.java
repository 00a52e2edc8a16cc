package tests.notesviews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.ibm.notes.notesviews.viewers.AltNotesViewer;
import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;

import stubs.host.mail.MailStore;
import tests.Ui;

/** The mail-store view viewer (NotesViewer, AltNotesViewer) as the host's viewer view shows it. */
class NotesViewerTest {
    @Test
    void showsTheViewOfTheUrlAndReportsWhetherItLoaded() throws Exception {
        try (Host host = new Host()) {
            MailStore.Db db = MailStore.get().mailDatabase();
            AsyncStructuredViewer viewer = host.open("notes:///" + db.path + "/($Inbox)?OpenView", false);
            assertTrue(viewer instanceof AltNotesViewer);
            assertEquals(1, host.nextLoad(0));
            Control control = Ui.ui(viewer::getControl);
            List<String> subjects = Ui.ui(() -> List.of(Ui.all(control, Table.class).get(0).getItems()).stream()
                    .map(item -> item.getText(1)).toList());
            assertEquals(db.notes().stream().map(n -> n.text("Subject")).toList(), subjects);
            // the flags the viewer adds to the URL ask for the preview pane
            assertEquals(1, Ui.all(control, Text.class).size());
            // a new URL makes a new control, and the notice still reaches the listener: failed for a missing database
            host.open("notes:///no/such.nsf/($Inbox)", false);
            assertEquals(-2, host.nextLoad(1));
            host.open("notes:///" + db.path + "/($All)", false);
            assertEquals(1, host.nextLoad(2));
        }
    }
}
