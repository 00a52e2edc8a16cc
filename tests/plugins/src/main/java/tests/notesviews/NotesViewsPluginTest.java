/*
 * Checks that the notes-views plug-in starts with its toolbar icons and its labels. Every back,
 * forward, go, refresh and stop icon key, right-to-left variants included, must hold an image 16
 * pixels wide, and each listed label key must resolve to a text.
 */
package tests.notesviews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.eclipse.jface.resource.ImageRegistry;
import org.junit.jupiter.api.Test;

import com.ibm.notes.notesviews.Activator;

import tests.Ui;

class NotesViewsPluginTest {
    @Test
    void startsWithItsToolbarIconsAndLabels() {
        ImageRegistry registry = Ui.ui(() -> Activator.getDefault().getImageRegistry());
        for (String key : new String[] { Activator.BACK_ARROW, Activator.BACK_ARROW_RTL, Activator.FORWARD_ARROW,
                Activator.FORWARD_ARROW_RTL, Activator.BROWSER_GO, Activator.BROWSER_GO_RTL, Activator.BROWSER_REFRESH,
                Activator.BROWSER_REFRESH_RTL, Activator.BROWSER_STOP }) {
            assertEquals(16, (int) Ui.ui(() -> registry.get(key).getBounds().width), key);
        }
        for (String key : new String[] { "addressbar.label", "addressbar.action.go", "statusbar.ready",
                "action.show.addressbar", "action.back", "action.forward", "action.stop", "action.refresh" }) {
            // A key with no text comes back unchanged, as the last check shows, so a result that
            // differs from the key proves a text was found.
            assertNotEquals("str.altviewer." + key, Activator.getResourceString("str.altviewer." + key));
        }
        assertEquals("Back", Activator.getResourceString("str.altviewer.action.back"));
        assertEquals("no.such.key", Activator.getResourceString("no.such.key"));
    }
}
