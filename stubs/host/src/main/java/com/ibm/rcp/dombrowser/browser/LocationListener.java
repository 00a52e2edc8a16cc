/*
 * Stand-in for the mail client's DOM browser location listener.
 */
package com.ibm.rcp.dombrowser.browser;

public interface LocationListener {
    void changing(LocationEvent event);

    void changed(LocationEvent event);
}
