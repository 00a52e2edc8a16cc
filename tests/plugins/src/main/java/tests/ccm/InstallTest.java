/*
 * Checks the managed install flag, the save-as-EML handler and menu entry that follow it, and a
 * command sent over the local IPC server. DESKTOP and CLIENT are managed settings nodes that the
 * tests both read and write. The install flag is always set back to 1 afterwards, and leftover
 * dialogs are closed after each test.
 */
package tests.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.CommandContributionItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.notes.client.ccm.handlers.SaveEmlHandler;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;

import stubs.host.IpcServer;
import tests.Ui;

/** The install flag, the save-as-EML entry's enablement, and the commands the client core sends. */
class InstallTest {
    @AfterEach
    void closeDialogs() {
        Library.closeDialogs();
    }

    /**
     * Node holding the $CCMInstall flag that the plug-in keeps up to date.
     */
    static final IEclipsePreferences DESKTOP = new ManagedSettingsScope().getNode("com.ibm.notes.desktopsets");
    /**
     * Node of the library client's settings, which the flag follows.
     */
    static final IEclipsePreferences CLIENT = new ManagedSettingsScope().getNode("com.ibm.lconn.client.base");

    @Test
    void installFlagFollowsTheLibraryClientBundleAndItsSetting() {
        // With the client bundle present and no setting, the flag reads 1.
        assertEquals(1, DESKTOP.getInt("$CCMInstall", 0));
        CLIENT.put("enableConnectionsPref", "false");
        // A default of -1 proves a value was actually stored, not just defaulted.
        assertEquals(0, DESKTOP.getInt("$CCMInstall", -1));
        CLIENT.remove("enableConnectionsPref");
        // Removing the setting sets the flag back to 1.
        assertEquals(1, DESKTOP.getInt("$CCMInstall", -1));
    }

    @Test
    void saveAsEmlIsDisabledAndItsMenuEntryHiddenWhenTheLibraryClientIsNotInstalled() {
        DESKTOP.putInt("$CCMInstall", 0);
        try {
            Ui.run(() -> {
                Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
                // The window is forced active so that its menu contributions are evaluated.
                window.forceActive();
                Menu file = window.getMenuBar().getItem(0).getMenu();
                // A Show event fills the File menu so its items and their count are current.
                file.notifyListeners(SWT.Show, new Event());
                int shown = file.getItemCount();
                assertFalse(new SaveEmlHandler().isEnabled());
                CommandContributionItem entry = null;
                for (MenuItem item : file.getItems()) {
                    if (item.getData() instanceof CommandContributionItem
                            && ((CommandContributionItem) item.getData()).getId().equals("saveasToEml")) {
                        entry = (CommandContributionItem) item.getData();
                    }
                }
                // The entry is expected to exist but to be invisible.
                assertFalse(entry.isVisible());
                // the next time the menu shows, the entry and its separator are gone
                file.notifyListeners(SWT.Hide, new Event());
                file.notifyListeners(SWT.Show, new Event());
                // Hiding and showing again rebuilds the menu, which is then two items shorter: the
                // entry and its separator.
                assertEquals(shown - 2, file.getItemCount());
                entry.setVisible(true);
                // The entry is made visible again and the menu hidden, so later tests see the full
                // menu.
                file.notifyListeners(SWT.Hide, new Event());
            });
        } finally {
            // The flag is set back to 1 even if an assertion failed.
            DESKTOP.putInt("$CCMInstall", 1);
        }
    }

    @Test
    void aCommandSentByTheClientCoreRunsInTheWorkbench() throws Exception {
        // IpcServer.start(0) returns the port it bound; the command is posted to path /1002.
        HttpURLConnection ipc = (HttpURLConnection) new URL("http://127.0.0.1:" + IpcServer.start(0) + "/1002").openConnection();
        ipc.setDoOutput(true);
        try (OutputStream out = ipc.getOutputStream()) {
            out.write("<ipc><command name=\"com.ibm.notes.client.ccm.saveAttachments\"/></ipc>".getBytes(StandardCharsets.UTF_8));
        }
        // A 200 response means the request was accepted; the command runs afterwards in the
        // workbench.
        assertEquals(200, ipc.getResponseCode());
        // With nothing selected, the command is expected to report that there are no attachments
        // to save.
        Ui.press(Library.message(t -> t.contains("no attachments to save")), "OK");
    }
}
