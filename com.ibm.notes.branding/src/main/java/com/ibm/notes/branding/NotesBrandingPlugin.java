/*
 * Sets branding system properties and switches workbench activities on or off at startup, as an
 * Eclipse UI plugin that also registers as an early-startup hook. earlyStartup fills about_title,
 * about_subtitle and wct_version, then builds activity states from managed settings and the
 * current theme. Every change to the enabled activity set goes through one of the two
 * setActivityEnablement overloads. Each overload schedules a system UIJob that copies the enabled
 * ids, adds or removes some, and writes the set back. The preference listener and a nested
 * background job that decides the ST activities reuse that same path.
 */
package com.ibm.notes.branding;

import com.ibm.rcp.managedsettings.ManagedSettingsScope;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The main plugin class to be used in the desktop.
 * See org.eclipse.ui.plugin.AbstractUIPlugin for a harness class 
 * to interact with the workbench.
 */
public class NotesBrandingPlugin extends AbstractUIPlugin implements IStartup {

	/**
	 * Exactly one of these two theme activities is enabled by earlyStartup, chosen by the theme's
	 * USE_MONOCHROME_ICON flag.
	 */
	private static final String ONEUI_THEME_ACTIVITY = "oneui.theme.activity";
	private static final String NOTES_THEME_ACTIVITY = "notes.theme.activity";
		
	/**
	 * Static singleton filled by the constructor, so getDefault returns null until the framework
	 * has created the plugin.
	 */
	private static NotesBrandingPlugin plugin = null;
	public static final String PLUGIN_ID = "com.ibm.notes.branding";
	public static final String BRANDING_VERSION_PLUGIN_ID = "com.ibm.notes.branding.version";
	public static final boolean DEFAULT_EUM_UI_ENABLED = false;
	public static final String EUM_UI = "enable.update.ui";
	public static final String EUM_ACTIVITY_ID = "activity.updateManager";
	
	private static final String SAMETIME_INSTALLED_PLUGIN_ID = "com.ibm.notes.sametime.installed";
	private static final String SAMETIME_ACTIVITY_ID = "activity.collaboration.realtime.ui";
	private static final String OPEN_IN_WINDOW_ACTIVITY_ID = "activity.hideTabFolderOpenInNewWindow";
	private static final String SAMETIME_SIDESHELF_ACTIVITY_ID = "activity.collaboration.realtime.sideshelf";

	// Monochrome icons
	public static final String USE_MONOCHROME_ICON = "com.ibm.rcp.platform.USE_MONOCHROME_ICON";

	/**
	 * Read once at class load; used only to tell a plain "x86" runtime from every other
	 * architecture.
	 */
	private static final String os_arch = System.getProperty("os.arch");
	
	/**
	 * The constructor
	 */
	public NotesBrandingPlugin() {
		plugin = this;
	}

	public static NotesBrandingPlugin getDefault() {
		return plugin;
	}
	
	public final void initializeDefaultPreferences(IPreferenceStore preferenceStore)
	{
		preferenceStore.setDefault( EUM_UI, DEFAULT_EUM_UI_ENABLED );
		
		// The listener watches the store passed in here, so a change to EUM_UI in that store
		// toggles EUM_ACTIVITY_ID at once, independent of the managed value read in earlyStartup.
		preferenceStore.addPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				if (event.getProperty().equals(EUM_UI)) {
					// The new value, a String or a Boolean, is read as text, and any text other than
					// "true" (ignoring case) disables the activity.
					Boolean newValue = Boolean.valueOf(String.valueOf(event.getNewValue()));
					setActivityEnablement(newValue, EUM_ACTIVITY_ID);						
				}  				
			}
		});
	}

	/**
	 * Set in start and null before it.
	 */
	private BundleContext context;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		this.context = context;
		// Reading the store's defaults runs initializeDefaultPreferences, which installs the toggle listener.
		getPreferenceStore().getDefaultBoolean(EUM_UI);
	}
	
	public BundleContext getContext() {
		return context;
	}

	
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}
	
	
	public void earlyStartup() {
		ManagedSettingsScope scope = new ManagedSettingsScope();

		// Any value other than exactly "x86" after trimming counts as 64-bit, including a missing
		// property: "amd64" gives true, "x86" gives false, null gives true.
		boolean is64Bit = ((os_arch != null && os_arch.trim().equals("x86")) == false);
		
		Properties properties = System.getProperties();
		System.out.println(":: Printing Properties"); 
		for (Map.Entry<Object, Object> prop : properties.entrySet()) {
			System.out.println(prop.getKey().toString() + " : " + prop.getValue().toString());
		}
		
		String about_title = System.getProperty("about_title");
		// Only a missing or blank title is replaced, so a title already supplied as a system
		// property is kept.
		if (about_title == null || "".equals(about_title.trim())) {
			if (is64Bit)
				System.setProperty("about_title","HCL Notes 14 (64-bit)");
			else
				System.setProperty("about_title","HCL Notes 14");
		}
		
		String about_subtitle = System.getProperty("about_subtitle");
		if (about_subtitle == null || "".equals(about_subtitle.trim())) {
			// A missing subtitle becomes the empty string, so later reads of about_subtitle get ""
			// rather than null.
			System.setProperty("about_subtitle","");
		}

		//wct_base_version - content of wct_base_version.txt  / default kit version
		String wct_base_version = "";
		try {
			// Only the first line of wct_base_version.txt in the version bundle is used; any
			// exception while locating, opening or reading it leaves the empty default.
			BufferedReader in = new BufferedReader(new InputStreamReader(FileLocator.openStream(Platform.getBundle(BRANDING_VERSION_PLUGIN_ID), new Path("wct_base_version.txt"), false)));
			wct_base_version = in.readLine();
			in.close();
		} catch (Exception e) {
			/* be silent */
		}
		// readLine returns null for an empty file.
		if (wct_base_version == null) {
			wct_base_version = "";
		}
		//wct_version - managed setting, used when newer than the base version
		String wct_version = scope.getNode(BRANDING_VERSION_PLUGIN_ID).get("wct.kit.version","");
		// Versions compare by number, part by part, so "14.0.10" wins over "14.0.9" and "14.0.1" over
		// "14.0"; text that is no version compares by character. An empty managed value never
		// replaces the base version.
		int newer;
		try {
			// An empty string parses as version 0.0.0, so an empty base loses to any valid managed
			// version, e.g. "14.0.2" against "" gives a positive result.
			newer = Version.parseVersion(wct_version).compareTo(Version.parseVersion(wct_base_version));
		} catch (IllegalArgumentException e) {
			// Reached when either side is not a valid OSGi version, e.g. "14.0 FP2" against "14.0
			// FP10", where '2' beats '1' and FP2 is chosen.
			newer = wct_version.compareTo(wct_base_version);
		}
		if (newer > 0) {
			wct_base_version = wct_version;
		}
		// Always set, possibly to the empty string.
		System.setProperty("wct_version",wct_base_version);

		// EUM_UI is read here from the managed settings scope, not from the plugin's preference
		// store.
		IEclipsePreferences preferences = scope.getNode(PLUGIN_ID);
		Map activityMap = new HashMap();
		activityMap.put(EUM_ACTIVITY_ID, new Boolean(preferences.getBoolean(EUM_UI, DEFAULT_EUM_UI_ENABLED)));
		activityMap.put(OPEN_IN_WINDOW_ACTIVITY_ID, new Boolean(true));
		// The unused theme activity is put in the map as false, so it is explicitly removed from
		// the enabled set.
		if (PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getBoolean(
				USE_MONOCHROME_ICON)) {
			activityMap.put(NOTES_THEME_ACTIVITY, false);
			activityMap.put(ONEUI_THEME_ACTIVITY, true);

		} else {
			activityMap.put(NOTES_THEME_ACTIVITY, true);
			activityMap.put(ONEUI_THEME_ACTIVITY, false);
	
		}
		// All four entries are applied by one UIJob in a single setEnabledActivityIds call.
		setActivityEnablement(activityMap);
		// The shell lookup in isRunningNonSTProduct needs the UI thread, so it runs here. The
		// bundle and managed-setting checks then run in a plain background Job, which schedules
		// two more UIJobs.
		UIJob j = new UIJob("Handle ST Menu UI Job") {
			
			public IStatus runInUIThread(IProgressMonitor monitor) {
				final boolean stProduct = !isRunningNonSTProduct();
				Job showSametimeUIJob = new Job("STActivityEnabler") {
					protected IStatus run(IProgressMonitor monitor) {
						// The main activity also depends on the personality, while the sideshelf
						// does not. For example, the designer personality with the bundle present
						// and IM_DISABLE 0 leaves the main activity off and the sideshelf on.
						boolean enableSametime = stProduct && isSametimeInstalled() && showSametimeUI();
						boolean enableSideshelf = (isSametimeInstalled()) && (showSametimeUI());
						setActivityEnablement(enableSametime, SAMETIME_ACTIVITY_ID);
						setActivityEnablement(enableSideshelf, SAMETIME_SIDESHELF_ACTIVITY_ID);
						return Status.OK_STATUS;
					}
				};
				showSametimeUIJob.setSystem(true);
				showSametimeUIJob.schedule();
				return Status.OK_STATUS;
			}
		};
		j.setSystem(true);
		j.schedule();

	}
	
	/**
	 * Every map value must be a Boolean, since it is cast and unboxed; activity ids not in the map
	 * keep their current state.
	 */
	public void setActivityEnablement(final Map activityMap) {
				
		UIJob j = new UIJob("EUM UI Job") {

			
			public IStatus runInUIThread(IProgressMonitor monitor) {
				IWorkbenchActivitySupport workbenchActivitySupport = getWorkbench().getActivitySupport();
				// The enabled ids are copied into a new HashSet, so they can be edited and then
				// handed back whole.
				Set enabledActivities = new HashSet(workbenchActivitySupport.getActivityManager().getEnabledActivityIds()); 
				for (Iterator iter = activityMap.keySet().iterator(); iter.hasNext();) {
					String activity = (String)iter.next();
					if (((Boolean)activityMap.get(activity)).booleanValue()) {
						enabledActivities.add(activity);
					} else {
						enabledActivities.remove(activity);
					}
				}
				workbenchActivitySupport.setEnabledActivityIds(enabledActivities);	
				return Status.OK_STATUS;
			}
		};
		j.setSystem(true);
		j.schedule();

		
	}
	
	
	/**
	 * Works like the map overload for one id. Each job reads the enabled set when it runs on the
	 * UI thread, so jobs scheduled one after another build on each other's results.
	 */
	public void setActivityEnablement(final boolean enable, final String activity) {

		UIJob j = new UIJob("EUM UI Job") {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				IWorkbenchActivitySupport workbenchActivitySupport = getWorkbench().getActivitySupport();
				Set enabledActivities = new HashSet(workbenchActivitySupport.getActivityManager().getEnabledActivityIds());
				if (enable)
					enabledActivities.add(activity);
				else
					enabledActivities.remove(activity);
				workbenchActivitySupport.setEnabledActivityIds(enabledActivities);
				return Status.OK_STATUS;
			}
		};
		j.setSystem(true);
		j.schedule();
	}
	
	/**
	 * Checks only that the marker bundle is installed, not whether it has started.
	 */
	private boolean isSametimeInstalled() {
		Bundle bundle = Platform.getBundle(SAMETIME_INSTALLED_PLUGIN_ID);
		if (bundle != null)
			return true;
		else
			return false;
	}

	/**
	 * With no active workbench window, the result is false, so the product counts as an ST
	 * product.
	 */
	private boolean isRunningNonSTProduct() {
		String PERSONALITY_ID = "com.ibm.rcp.platform.PersonalityId"; //$NON-NLS-1$
		String STANDALONE_PERSONALITY = "com.ibm.productivity.tools.standalone.personality"; //$NON-NLS-1$
		String LEAF_WIN_PERSONALITY = "com.ibm.productivity.tools.standalone.leafWinPersonality"; //$NON-NLS-1$
		String DESIGNER_PERSONALITY = "com.ibm.designer.domino.personality"; //$NON-NLS-1$
		IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (ww != null) {
			Shell shell = ww.getShell();
			Object personality = shell.getData(PERSONALITY_ID);
			// The constants are compared with equals, so a shell with no personality data gives
			// false.
			if (STANDALONE_PERSONALITY.equals(personality) || LEAF_WIN_PERSONALITY.equals(personality) || DESIGNER_PERSONALITY.equals(personality)) {
				return true;
			}
		}
		return false;
	}
	private boolean showSametimeUI() {
		IEclipsePreferences p = new ManagedSettingsScope().getNode("com.ibm.notes.desktopsets");
		// Only the exact value 1 hides the UI; a missing key or any other number shows it.
		if (p.getInt("IM_DISABLE", 0) == 1) {
			return false;
		}
		return true;
	}

}
