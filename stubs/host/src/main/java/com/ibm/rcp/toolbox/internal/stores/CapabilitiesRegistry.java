/*
 * Stand-in for the mail client's toolbox: which widgets handle a URL. The toolbox (installing widgets) is
 * not part of the stand-in, so no widget handles any URL.
 */
package com.ibm.rcp.toolbox.internal.stores;

import java.util.List;

public final class CapabilitiesRegistry {
    private static final CapabilitiesRegistry INSTANCE = new CapabilitiesRegistry();

    public static CapabilitiesRegistry getInstance() {
        return INSTANCE;
    }

    /** The ids of the widgets registered for the URL. */
    public List<String> getWidgetIds(String url) {
        return List.of();
    }
}
