/*
 * Stand-in for the mail client's toolbox: its store of widgets by id. The toolbox (installing widgets) is
 * not part of the stand-in, so the store holds no widget.
 */
package com.ibm.rcp.toolbox.internal.stores;

import com.ibm.rcp.toolbox.Widget;

public final class PalleteStore {
    private static final PalleteStore INSTANCE = new PalleteStore();

    public static PalleteStore getInstance() {
        return INSTANCE;
    }

    /** The widget of that id, null when there is none. */
    public Widget getPalleteItem(String id) {
        return null;
    }
}
