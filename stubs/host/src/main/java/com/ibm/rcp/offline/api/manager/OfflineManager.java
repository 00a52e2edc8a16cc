/*
 * Stand-in for the mail client's offline manager: the client's one online/offline state. The host's
 * "Work Offline" switch sets it; going online calls reconnected() on every registered network-aware object.
 */
package com.ibm.rcp.offline.api.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.rcp.offline.api.service.NetworkAwareBase;

public class OfflineManager {
    private static final OfflineManager INSTANCE = new OfflineManager();
    private final List<NetworkAwareBase> networkAware = new CopyOnWriteArrayList<>();
    private volatile boolean online = true;

    public static OfflineManager get() {
        return INSTANCE;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isOffline() {
        return !online;
    }

    public void setOnline(boolean online) {
        boolean reconnected = online && !this.online;
        this.online = online;
        if (reconnected) {
            for (NetworkAwareBase n : networkAware) n.reconnected();
        }
    }

    public void register(NetworkAwareBase n) {
        networkAware.add(n);
    }
}
