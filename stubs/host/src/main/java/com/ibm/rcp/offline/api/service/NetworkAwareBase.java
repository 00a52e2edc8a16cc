/*
 * Stand-in for the mail client's base of network-aware objects: init() registers the object with the
 * offline manager, which calls reconnected() each time the client goes back online.
 */
package com.ibm.rcp.offline.api.service;

import com.ibm.rcp.offline.api.manager.OfflineManager;

public class NetworkAwareBase {
    public void init() {
        OfflineManager.get().register(this);
    }

    public void reconnected() {
    }
}
