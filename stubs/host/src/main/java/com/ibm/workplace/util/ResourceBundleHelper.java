/*
 * Stand-in for the mail client's resource bundle helper: a bundle's message formatted with arguments.
 */
package com.ibm.workplace.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceBundleHelper {
    private final ResourceBundle bundle;

    public ResourceBundleHelper(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public String getString(String key, String arg) {
        return getString(key, new String[] { arg });
    }

    public String getString(String key, String arg0, String arg1) {
        return getString(key, new String[] { arg0, arg1 });
    }

    public String getString(String key, String[] args) {
        return MessageFormat.format(bundle.getString(key), (Object[]) args);
    }
}
