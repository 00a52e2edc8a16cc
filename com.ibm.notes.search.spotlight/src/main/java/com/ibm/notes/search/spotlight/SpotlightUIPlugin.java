package com.ibm.notes.search.spotlight;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class SpotlightUIPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.ibm.notes.search.spotlight";

    // The shared instance.
    private static SpotlightUIPlugin plugin;

    /**
     * The constructor.
     */
    public SpotlightUIPlugin() {
        // The shared instance is set on construction and cleared in stop. Static lookups are valid
        // only in between.
        plugin = this;
    }

    /**
     * This method is called upon plug-in activation
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
    }

    /**
     * This method is called when the plug-in is stopped
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     */
    public static SpotlightUIPlugin getDefault() {
        return plugin;
    }

    public static String getResourceString(String key) {
        // Throws NullPointerException when no instance exists, before construction or after stop.
        return getDefault().getString(key);
    }

    private String getString(String key) {
        // Platform.getResourceString translates only values starting with %, and returns others
        // unchanged. For example, "SpotlightDelegate.kind_all" is looked up as
        // "%SpotlightDelegate.kind_all".
        if (!key.startsWith("%"))
            key = "%" + key;
        return Platform.getResourceString(Platform.getBundle(PLUGIN_ID), key);
    }

}
