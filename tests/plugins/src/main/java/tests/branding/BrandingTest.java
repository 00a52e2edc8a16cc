/*
 * Checks what the branding plug-in's early startup does: it sets system properties for the version
 * and about box, and it enables or disables workbench activities from managed settings,
 * preferences, the theme and the main window's data. enabled reads the activity manager, and
 * waitForStates polls it before asserting each activity on its own. Several tests build a new
 * plug-in instance and call earlyStartup after changing shared state, then undo those changes in
 * finally blocks. The later tests rely on that, because system properties, managed settings and
 * activity states are shared by the whole test run.
 */
package tests.branding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.ibm.notes.branding.NotesBrandingPlugin;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;

import tests.Ui;

class BrandingTest {
    /**
     * Activity ids the tests check; the update one comes from the plug-in's constant and the
     * others are literals.
     */
    static final String UPDATE = NotesBrandingPlugin.EUM_ACTIVITY_ID, OPEN_IN_WINDOW = "activity.hideTabFolderOpenInNewWindow",
            ONEUI = "oneui.theme.activity", CLASSIC = "notes.theme.activity", IM = "activity.collaboration.realtime.ui",
            SIDESHELF = "activity.collaboration.realtime.sideshelf";

    /**
     * Reads the enabled set from the workbench's activity manager on the calling thread, not the
     * UI thread.
     */
    static boolean enabled(String activity) {
        return PlatformUI.getWorkbench().getActivitySupport().getActivityManager().getEnabledActivityIds().contains(activity);
    }

    /** Waits until every activity named has the state given. */
    static void waitForStates(Map<String, Boolean> states) {
        // The poll's result is ignored; the assertions below then name any activity still wrong,
        // after at most 10000 ms.
        Ui.waitFor(() -> states.entrySet().stream().allMatch(e -> enabled(e.getKey()) == e.getValue()), 10000);
        states.forEach((activity, on) -> assertEquals(on, enabled(activity), activity));
    }

    @Test
    void earlyStartupSetsTheThreeBrandingProperties() throws Exception {
        String base;
        // Reads only the first line of the version file in the version bundle; false turns off
        // path variable substitution in FileLocator.openStream.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(FileLocator.openStream(
                Platform.getBundle(NotesBrandingPlugin.BRANDING_VERSION_PLUGIN_ID), new Path("wct_base_version.txt"), false)))) {
            base = in.readLine();
        }
        assertFalse(base.isBlank());
        // The property must equal the bundled base version exactly, so this test expects no
        // greater managed kit version to be set.
        assertEquals(base, System.getProperty("wct_version"));
        assertTrue(System.getProperty("about_title").endsWith("(64-bit)"), System.getProperty("about_title"));
        // assertEquals with "" fails on null, so the subtitle must be set to an empty string, not
        // left unset.
        assertEquals("", System.getProperty("about_subtitle"));
    }

    @Test
    void earlyStartupSetsTheActivityStates() {
        // These are the default states that the other tests restore in their finally blocks.
        waitForStates(Map.of(UPDATE, false, OPEN_IN_WINDOW, true, CLASSIC, true, ONEUI, false, IM, true, SIDESHELF, true));
    }

    @Test
    void changingEnableUpdateUiInThePluginStoreSwitchesTheActivity() {
        // as the administrator's change reaches the store: into its node, with no read of the store before
        var store = new ManagedSettingsScope().getNode(NotesBrandingPlugin.PLUGIN_ID);
        store.putBoolean(NotesBrandingPlugin.EUM_UI, true);
        waitForStates(Map.of(UPDATE, true));
        // Setting false again returns the activity to the off state the default-state test
        // expects.
        store.putBoolean(NotesBrandingPlugin.EUM_UI, false);
        waitForStates(Map.of(UPDATE, false));
    }

    @Test
    void theToggleListenerReadsABooleanChangeAsWellAsAString() {
        // A standalone store, not the plug-in's own; after the plug-in initializes its defaults
        // into it, values set here are expected to switch the activity.
        PreferenceStore store = new PreferenceStore();
        NotesBrandingPlugin.getDefault().initializeDefaultPreferences(store);
        store.setValue(NotesBrandingPlugin.EUM_UI, true);
        waitForStates(Map.of(UPDATE, true));
        // The string "false" must turn the activity off just as a boolean false would.
        store.setValue(NotesBrandingPlugin.EUM_UI, "false");
        waitForStates(Map.of(UPDATE, false));
    }

    @Test
    void theManagedKitVersionWinsOnlyWhenGreaterAndASetTitleStays() {
        // Managed node of the version bundle, where the kit version key is written.
        var managed = new ManagedSettingsScope().getNode(NotesBrandingPlugin.BRANDING_VERSION_PLUGIN_ID);
        String base = System.getProperty("wct_version"), title = System.getProperty("about_title");
        try {
            // For a base of 8.5 the kit version is 8.5.1, which is greater, so it replaces
            // wct_version.
            managed.put("wct.kit.version", base + ".1");
            // A title that is not blank before startup must survive it unchanged.
            System.setProperty("about_title", "Set at launch");
            new NotesBrandingPlugin().earlyStartup();
            assertEquals(base + ".1", System.getProperty("wct_version"));
            assertEquals("Set at launch", System.getProperty("about_title"));

            // For a base of 8.5 this is 0.8.5, which is lower, so wct_version returns to the base.
            managed.put("wct.kit.version", "0." + base);
            // A title of a single space counts as unset, and startup is expected to rebuild the
            // same title it had at launch.
            System.setProperty("about_title", " ");
            new NotesBrandingPlugin().earlyStartup();
            assertEquals(base, System.getProperty("wct_version"));
            assertEquals(title, System.getProperty("about_title"));
        } finally {
            // Removing the key lets the last startup's base version stand, and the title is put
            // back for later tests.
            managed.remove("wct.kit.version");
            System.setProperty("about_title", title);
        }
    }

    @Test
    void managedSettingsThemeAndWindowPersonalityChooseTheActivities() {
        var managed = new ManagedSettingsScope();
        var themes = PlatformUI.getWorkbench().getThemeManager();
        // The main window's shell is fetched on the UI thread, and its data is also set only
        // there.
        Shell shell = Ui.ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
        try {
            // With this personality id on the main window, IM is expected off while the side shelf
            // stays on.
            Ui.run(() -> shell.setData("com.ibm.rcp.platform.PersonalityId", "com.ibm.designer.domino.personality"));
            new NotesBrandingPlugin().earlyStartup();
            waitForStates(Map.of(IM, false, SIDESHELF, true));

            managed.getNode(NotesBrandingPlugin.PLUGIN_ID).putBoolean(NotesBrandingPlugin.EUM_UI, true);
            managed.getNode("com.ibm.notes.desktopsets").putInt("IM_DISABLE", 1);
            Ui.run(() -> themes.setCurrentTheme("stubs.host.monochromeTheme"));
            new NotesBrandingPlugin().earlyStartup();
            // Managed update UI on, IM_DISABLE at 1 and the monochrome theme together switch all
            // five activities away from their defaults.
            waitForStates(Map.of(UPDATE, true, ONEUI, true, CLASSIC, false, IM, false, SIDESHELF, false));
        } finally {
            managed.getNode(NotesBrandingPlugin.PLUGIN_ID).remove(NotesBrandingPlugin.EUM_UI);
            managed.getNode("com.ibm.notes.desktopsets").remove("IM_DISABLE");
            Ui.run(() -> {
                shell.setData("com.ibm.rcp.platform.PersonalityId", null);
                themes.setCurrentTheme("org.eclipse.ui.defaultTheme");
            });
            // Startup runs again after undoing every change, and the wait confirms that the
            // defaults are back before the next test.
            new NotesBrandingPlugin().earlyStartup();
            waitForStates(Map.of(UPDATE, false, ONEUI, false, CLASSIC, true, IM, true, SIDESHELF, true));
        }
    }
}
