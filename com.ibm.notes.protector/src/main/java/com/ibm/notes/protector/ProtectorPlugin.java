package com.ibm.notes.protector;

import com.ibm.notes.protector.util.BlockSenderStartupJob;
import com.ibm.workplace.util.ResourceBundleHelper;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator. It holds the shared instance and resolves messages from the protectormsgs
 * bundle.
 */
public class ProtectorPlugin extends AbstractUIPlugin {
	public static final String RESOURCE_BUNDLE = "com.ibm.notes.protector.protectormsgs"; //$NON-NLS-1$
	private ResourceBundle resourceBundle;

	/**
	 * This logger is bound to RESOURCE_BUNDLE, so logged messages such as the err.* keys below are
	 * localized from that bundle.
	 */
	private static final Logger _logger = Logger.getLogger(ProtectorPlugin.class.getName(), RESOURCE_BUNDLE);

	public static final String PLUGIN_ID = "com.ibm.notes.protector";

	
	// The shared instance.
	private static ProtectorPlugin plugin;

	/**
	 * The constructor.
	 */
	public ProtectorPlugin() {
		super();
	}

	/**
	 * This method is called upon plug-in activation
	 * @param context
	 * @throws Exception
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set before the startup job is scheduled, so getDefault() and getResourceString already
		// work when that job runs.
		plugin = this;
		IWorkbench iw = PlatformUI.getWorkbench();
		// The active window's shell becomes the parent shell of the startup job. Off the UI thread or
		// before a window is active there is none, and its dialogs have no parent.
		IWorkbenchWindow window = iw.getActiveWorkbenchWindow();
		Shell shell = window != null ? window.getShell() : null;
		Job job = new BlockSenderStartupJob(BlockSenderStartupJob.JOB_NAME, shell);
		job.setPriority(Job.SHORT);
		job.schedule();
	}

	/**
	 * This method is called when the plug-in is stopped
	 * @param context
	 * @throws Exception
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so static lookups made during or after shutdown fall back to
		// returning the key.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * @return ProtectorPlugin
	 */
	public static ProtectorPlugin getDefault() {
		return plugin;
	}


	/**
	 * Returns an NLS string for the given key 
	 * @return String
	 */
	public static String getResourceString(String key) {

		// Returns the key itself when there is no shared instance, no bundle, or no entry for the
		// key.
		String result = key;
		ProtectorPlugin temp = getDefault();
		if (temp != null) {
			ResourceBundle rb = temp.getResourceBundle();
			try {
				result = rb != null ? rb.getString(key) : key;
			} catch (MissingResourceException x) {
				if (_logger.isLoggable(Level.FINEST)) {
					_logger.log(Level.FINEST, "getResourceString() caught a MissingResourceException", key);
				}
			}
		}

		return result;
	}

	/**
	 * Returns an NLS string for the given key and with one parameter
	 * @return String
	 */
	public static String getResourceString(String key, String arg0) {
		String result = null;
		try {
			// Any failure here, including getDefault() being null after stop, falls back to the
			// unformatted one-argument lookup.
			ResourceBundleHelper rbh = new ResourceBundleHelper(getDefault().getResourceBundle());
			result = rbh.getString(key, arg0);
		} catch (Exception e) {
			if (_logger.isLoggable(Level.SEVERE)) {
				_logger.log(Level.SEVERE, "err.protectorplugin.getresourcestring.exception", e);
			}
			result = getResourceString(key);
		}
		return result;
	}

	/**
	 * Returns an NLS string for the given key and with two parameters
	 * @param id
	 * @param arg0
	 * @param arg1
	 * @return String
	 */
	public static String getResourceString(String id, String arg0, String arg1) {
		String s = null;
		try {
			// Same fallback as the one-parameter form.
			ResourceBundleHelper rbh = new ResourceBundleHelper(getDefault().getResourceBundle());
			s = rbh.getString(id, arg0, arg1);
		} catch (Exception e) {
			if (_logger.isLoggable(Level.SEVERE)) {
				_logger.log(Level.SEVERE, "err.protectorplugin.getresourcestring.exception", e);
			}
			s = getResourceString(id);
		}
		return s;
	}

	/**
	 * Returns an NLS string for the given key
	 * @param id
	 * @param parms
	 * @return String
	 */
	public static String getResourceString(String id, String[] parms) {
		String s = null;
		try {
			// Same fallback as the one-parameter form.
			ResourceBundleHelper rbh = new ResourceBundleHelper(getDefault().getResourceBundle());
			s = rbh.getString(id, parms);
		} catch (Exception e) {
			if (_logger.isLoggable(Level.SEVERE)) {
				_logger.log(Level.SEVERE, "err.protectorplugin.getresourcestring.exception", e);
			}
			s = getResourceString(id);
		}
		return s;
	}

	/**
	 * Returns the plugin's resource bundle,
	 * @return ResourceBundle
	 */
	public ResourceBundle getResourceBundle() {
		// Loaded lazily. A failed load leaves the field null, so the next call tries again.
		if (resourceBundle == null) {
			try {
				resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
			} catch (MissingResourceException x) {
				resourceBundle = null;
				if (_logger.isLoggable(Level.SEVERE)) {
					_logger.log(Level.SEVERE, "err.protectorplugin.getresourcebundle.exception", x);
				}
			}
		}
		return resourceBundle;
	}

	/**
	 * Returns the image descriptor with the given path
	 *
	 * @param path the path to the image file
	 * @return ImageDescriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

}
