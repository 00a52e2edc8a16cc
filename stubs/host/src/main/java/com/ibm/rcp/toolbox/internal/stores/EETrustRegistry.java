/*
 * Stand-in for the mail client's list of trusted embedded-experience sites: a URL is trusted when it starts
 * with one of the comma-separated prefixes of the setting (system property) ee.trusted.
 */
package com.ibm.rcp.toolbox.internal.stores;

public final class EETrustRegistry {
    private static final EETrustRegistry INSTANCE = new EETrustRegistry();

    public static EETrustRegistry getInstance() {
        return INSTANCE;
    }

    public boolean allowEERender(String url) {
        for (String prefix : System.getProperty("ee.trusted", "").split(",")) {
            if (!prefix.isBlank() && url.startsWith(prefix.trim())) return true;
        }
        return false;
    }
}
