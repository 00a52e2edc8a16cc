/*
 * Holds one shared logger bound to the plugin's resource bundle, and looks up localized strings
 * through that same bundle.
 */
package com.ibm.notes.embeddedexperiences.internal;

import java.util.MissingResourceException;
import java.util.logging.Logger;

public class EEPlugin {

    private static final String RESOURCE_BUNDLE = "com.ibm.notes.embeddedexperiences.internal.embeddedExperiences";
    
    private static Logger logger = Logger.getLogger(EEPlugin.class.getName(), RESOURCE_BUNDLE);
    
    public static Logger getLogger() {
        return logger;
    }
    
    public static String getResourceString(String key) {
        try {
            return logger.getResourceBundle().getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back wrapped in exclamation marks, so "title" yields "!title!"
            // instead of throwing.
            return '!' + key + '!';
        }
    }
    
    
}
