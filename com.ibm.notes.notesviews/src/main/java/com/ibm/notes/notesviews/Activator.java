/*
 * Manages the plug-in's lifetime as a shared singleton and supplies it with navigation images and
 * localized strings. start publishes the running instance through getDefault and stop clears it,
 * so the static helpers need a started plug-in. The image registry and the resource bundle are
 * each built on first request and then reused. On a high-contrast display every navigation image
 * is registered at double size. String lookups return the key itself when the bundle or the entry
 * is missing, and the formatted variant fills MessageFormat placeholders in whatever text that
 * lookup returns.
 */
package com.ibm.notes.notesviews;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.notes.notesviews";

	// The shared instance
	private static Activator plugin;

	/**
	 * Built and filled by the first getImageRegistry call; null until then.
	 */
	private ImageRegistry imageRegistry = null;
	
	/**
	 * Stays null if the bundle cannot be found, and a later getResourceBundle call then tries the
	 * lookup again.
	 */
	private ResourceBundle _resourceBundle;

	/**
	 * Applied to both width and height in scaleForHighContrast, so a 16x16 icon becomes 32x32.
	 */
	public static final int HIGH_CONTRAST_SIZE_MULTIPLIER = 2;
	
	/**
	 * Registry keys for the navigation images, each bound to one image path in getImageRegistry;
	 * the _RTL keys hold the right-to-left variants, and stop has no such variant.
	 */
	public static final String BACK_ARROW = "com.ibm.notes.notesviews.back";
	public static final String BACK_ARROW_RTL = "com.ibm.notes.notesviews.back.rtl";
	public static final String FORWARD_ARROW = "com.ibm.notes.notesviews.forward";
	public static final String FORWARD_ARROW_RTL = "com.ibm.notes.notesviews.forward.rtl";
	public static final String BROWSER_GO = "com.ibm.notes.notesviews.go";
	public static final String BROWSER_GO_RTL = "com.ibm.notes.notesviews.go.rtl";
	public static final String BROWSER_REFRESH = "com.ibm.notes.notesviews.refresh";
	public static final String BROWSER_REFRESH_RTL = "com.ibm.notes.notesviews.refresh.rtl";
	public static final String BROWSER_STOP = "com.ibm.notes.notesviews.stop";

	/**
	 * The constructor
	 */
	public Activator() {

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
    public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after the base class has started, which makes the instance reachable through
		// getDefault.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
    public void stop(BundleContext context) throws Exception {
		// Cleared before the base stop runs, so getDefault returns null while the plug-in shuts
		// down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	public ImageRegistry getImageRegistry() {
		// The registry is filled once; later calls return the same instance even if the display's
		// contrast setting changes.
		if (imageRegistry == null) {
			imageRegistry = new ImageRegistry();
			ImageDescriptor descriptor = null;
			Display display = PlatformUI.getWorkbench().getDisplay();
			// Without a display, images keep their normal size.
			boolean highContrast = (display == null) ? false : display.getHighContrast();

			// Each image goes through the same steps: load it from this bundle, double it in high
			// contrast, then register it under its key.
			descriptor = getImageDescriptor("images/nav_backward.png");
			if (highContrast) {
				descriptor = scaleForHighContrast(descriptor);
			}
			imageRegistry.put(BACK_ARROW, descriptor);
			
			descriptor = getImageDescriptor("images/nav_backward_rtl.png");
			if (highContrast) {
				descriptor = scaleForHighContrast(descriptor);
			}
			imageRegistry.put(BACK_ARROW_RTL, descriptor);
			
			descriptor = getImageDescriptor("images/nav_forward.png");
			if (highContrast) {
				descriptor = scaleForHighContrast(descriptor);
			}
			imageRegistry.put(FORWARD_ARROW, descriptor);
			
			descriptor = getImageDescriptor("images/nav_forward_rtl.png");
			if (highContrast) {
				descriptor = scaleForHighContrast(descriptor);
			}
			imageRegistry.put(FORWARD_ARROW_RTL, descriptor);
			
			descriptor = getImageDescriptor("images/nav_go.png");
			if (highContrast) {
				descriptor = scaleForHighContrast(descriptor);
			}
			imageRegistry.put(BROWSER_GO, descriptor);
			
			descriptor = getImageDescriptor("images/nav_go_rtl.png");
			if (highContrast) {
				descriptor = scaleForHighContrast(descriptor);
			}
			imageRegistry.put(BROWSER_GO_RTL, descriptor);
			
			descriptor = getImageDescriptor("images/nav_refresh.png");
			if (highContrast) {
				descriptor = scaleForHighContrast(descriptor);
			}
			imageRegistry.put(BROWSER_REFRESH, descriptor);
			
			descriptor = getImageDescriptor("images/nav_refresh_rtl.png");
			if (highContrast) {
				descriptor = scaleForHighContrast(descriptor);
			}
			imageRegistry.put(BROWSER_REFRESH_RTL, descriptor);
			
			descriptor = getImageDescriptor("images/nav_stop.png");
			if (highContrast) {
				descriptor = scaleForHighContrast(descriptor);
			}
			imageRegistry.put(BROWSER_STOP, descriptor);
		}
			
		return imageRegistry;
	}
	
	public static ImageDescriptor getImageDescriptor(final String path) {
		// The path is resolved relative to this plug-in's bundle.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	private ImageDescriptor scaleForHighContrast(ImageDescriptor descriptor) {
		// Reads the pixel data, scales it by the multiplier and wraps the result in a new
		// descriptor.
		ImageData imageData = descriptor.getImageData();
		imageData = imageData
				.scaledTo(imageData.width * HIGH_CONTRAST_SIZE_MULTIPLIER, imageData.height
						* HIGH_CONTRAST_SIZE_MULTIPLIER);
		return ImageDescriptor.createFromImageData(imageData);
	}

	public static String getResourceString(String key) {
		ResourceBundle bundle = getDefault().getResourceBundle();
		try {
			// Without a bundle, or when the key is absent, the key itself is returned, so the UI
			// shows the key instead of failing.
			return (bundle != null ? bundle.getString(key) : key);
		}
		catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getResourceString(String key, String arg[]) {
		// The lookup may return the key itself, which then serves as the pattern; arg fills its
		// {0}, {1} placeholders in order.
		String message = getResourceString(key);
		MessageFormat form = new MessageFormat(message);
		return form.format(arg);
	}

	public ResourceBundle getResourceBundle() {
		if (_resourceBundle == null) {
			// A missing bundle is swallowed here, leaving the field null so getResourceString
			// falls back to keys and the next call retries the lookup with the default locale.
			try {
			_resourceBundle = ResourceBundle.getBundle("com.ibm.notes.notesviews.altviewer");
			}
			catch (MissingResourceException e) {
			}
		}
		return _resourceBundle;
	}

}
