/*
 * Holds one shared logger, tied to a resource bundle, and looks up localized strings through that
 * same bundle.
 */
package com.ibm.notes.opensocial.sapi.internal;

import java.util.logging.Logger;

/**
 * Encapsulate access to the logger and resource bundle
 *
 */
public class SAPIPlugin {
	
	private static final String RESOURCE_BUNDLE = "com.ibm.notes.opensocial.sapi.internal.sapi";
	private static Logger logger = Logger.getLogger(SAPIPlugin.class.getName(), RESOURCE_BUNDLE);
	
	public static Logger getLogger() {
		return logger;
	}
	
	public static String getResourceString(String key) {
		// A key that is not in the bundle makes getString throw MissingResourceException.
		return logger.getResourceBundle().getString(key);
	}
}
