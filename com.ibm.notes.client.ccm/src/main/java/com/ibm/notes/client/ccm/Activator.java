/*
 * Keeps the managed desktop setting "$CCMInstall" at 1 only while the com.ibm.lconn.client.base
 * bundle is in a usable state and its managed enableConnectionsPref is not "false", and at 0
 * otherwise. start loads the plug-in preferences, looks the bundle up once among the installed
 * bundles, reads the preference and writes the combined flag. It then registers a bundle listener
 * and a preference listener; each updates its own half of the state and rewrites the flag through
 * updateCCMInstall. A workbench listener forces the flag to 0 before shutdown, and stop
 * unregisters the two listeners and saves the preferences.
 */
package com.ibm.notes.client.ccm;

import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class Activator extends AbstractUIPlugin implements IStartup {
	private static final String CLASS_NAME = Activator.class.getName();
	private static final Logger logger = CCMLogger.getLogger();
	/**
	 * Read once at start and then watched for changes to enableConnectionsPref.
	 */
	private static final IEclipsePreferences connectionsPrefs = 
		new ManagedSettingsScope().getNode("com.ibm.lconn.client.base");
	/**
	 * Only written to, through setCCMInstall.
	 */
	private static final IEclipsePreferences desktopPrefs =
		new ManagedSettingsScope().getNode("com.ibm.notes.desktopsets");
	
	private static final String CCMINSTALL = "$CCMInstall";

	// The shared instance.
	private static Activator plugin;
	// The plugin id.
	public static final String PLUGIN_ID = "com.ibm.notes.client.ccm";

	/**
	 * Stays null when the bundle is not installed, so the bundle listener never reacts.
	 */
	private Bundle connectionsPlugin = null;
	/**
	 * Starts false, so a missing bundle leaves "$CCMInstall" at 0.
	 */
	private boolean connectionsPluginEnabled = false;
	/**
	 * Defaults to true, matching the default passed to getBoolean when the preference is absent.
	 */
	private boolean connectionsPrefsEnabled = true;


	/**
	 * The constructor
	 */
	public Activator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		logger.entering(CLASS_NAME, "start");
		super.start(context);
		plugin = this;

		Preferences.load();
		PlatformUI.getWorkbench().addWorkbenchListener(workbenchListener);
		
		Bundle plugins[] = context.getBundles();
		for (int i=0; i < plugins.length; i++) {
			Bundle bundle = plugins[i];
			if ("com.ibm.lconn.client.base".equals(bundle.getSymbolicName())) {
				this.connectionsPlugin = bundle;
				int bundleState = this.connectionsPlugin.getState();
				logger.logp(Level.INFO, CLASS_NAME, "start", "com.ibm.lconn.client.base found. state="+bundleState);
				// Of the OSGi states, only STOPPING and UNINSTALLED count as disabled; an
				// installed but not yet resolved bundle counts as enabled.
				this.connectionsPluginEnabled = (bundleState==Bundle.ACTIVE || bundleState==Bundle.RESOLVED || bundleState==Bundle.STARTING || bundleState==Bundle.INSTALLED);
				// Symbolic names identify one bundle here, so the search stops at the first match.
				break;
			}
		}
		this.connectionsPrefsEnabled = connectionsPrefs.getBoolean("enableConnectionsPref", true);
		logger.logp(Level.INFO, CLASS_NAME, "start", "enableConnectionsPref="+this.connectionsPrefsEnabled);
		// The flag is written once from the initial state before any listener can fire.
		updateCCMInstall();
		
	    // listen for plugin being started/stopped
		context.addBundleListener(bundleListener);
		connectionsPrefs.addPreferenceChangeListener(prefChangeListener);
		
		logger.exiting(CLASS_NAME, "start");
	}
	
	private void updateCCMInstall() {
		logger.logp(Level.INFO, CLASS_NAME, "updateCCMInstall", "connectionsPluginEnabled="+connectionsPluginEnabled+", connectionsPrefsEnabled="+connectionsPrefsEnabled);
		// Both halves must hold: for example, bundle RESOLVED but enableConnectionsPref "false"
		// gives true && false, which writes 0.
		setCCMInstall(this.connectionsPluginEnabled && this.connectionsPrefsEnabled);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		logger.entering(CLASS_NAME, "stop");
		// Listeners come off before the preferences are saved and the shared instance is cleared.
		context.removeBundleListener(bundleListener);
		connectionsPrefs.removePreferenceChangeListener(prefChangeListener);
		
		Preferences.save();
		plugin = null;
		super.stop(context);
		logger.exiting(CLASS_NAME, "stop");
	}
		
	private IWorkbenchListener workbenchListener = new IWorkbenchListener() {
		public boolean preShutdown(IWorkbench workbench, boolean forced) {
			// The flag is cleared before the workbench goes down; returning true lets the shutdown
			// go ahead.
			setCCMInstall(false);
			return true;
		}
		public void postShutdown(IWorkbench workbench) {
			// The workbench listener is removed here, not in stop.
			workbench.removeWorkbenchListener(workbenchListener);
		}
	};
	
	private BundleListener bundleListener = new BundleListener() {
		public void bundleChanged(BundleEvent event) {
			// The bundle's current state is read, not the event type, so any event for that bundle
			// triggers a recheck.
			if (event.getBundle() == Activator.this.connectionsPlugin && Activator.this.connectionsPlugin!=null) {
				int changedState = Activator.this.connectionsPlugin.getState();
				logger.logp(Level.INFO, CLASS_NAME, "bundleChanged", "com.ibm.lconn.client.base found. state="+changedState);
				Activator.this.connectionsPluginEnabled = (changedState==Bundle.ACTIVE || changedState==Bundle.RESOLVED || changedState==Bundle.STARTING  || changedState==Bundle.INSTALLED);
				updateCCMInstall();
			}
		}
	};
	
	private IEclipsePreferences.IPreferenceChangeListener prefChangeListener = new IEclipsePreferences.IPreferenceChangeListener() {
		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			if ("enableConnectionsPref".equals(event.getKey())) {
				// Anything other than the exact text "false" enables, including a null value when
				// the key is removed, which matches the default of true.
				Activator.this.connectionsPrefsEnabled = !"false".equals(event.getNewValue());
				logger.logp(Level.INFO, CLASS_NAME, "preferenceChange", "enableConnectionsPref="+Activator.this.connectionsPrefsEnabled);
				updateCCMInstall();
			}
		}
	};

	/**
	 * Returns the shared instance.
	 */
	public static Activator getDefault() {
		// Null before start and after stop.
		return plugin;
	}

	public void earlyStartup() {}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static void setCCMInstall(boolean value) {
		logger.entering(CLASS_NAME, "setCCMInstall", Boolean.valueOf(value));
		// Stored as an int, 1 for true and 0 for false.
		desktopPrefs.putInt(CCMINSTALL, value?1:0);
		logger.exiting(CLASS_NAME, "setCCMInstall");
	}
}
