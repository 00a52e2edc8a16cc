/*
 * Stand-in for the mail client's offline manager factory: INSTANCE hands out the one offline manager.
 */
package com.ibm.rcp.offline.api.manager;

public interface IOfflineManagerFactory {
    IOfflineManagerFactory INSTANCE = OfflineManager::get;

    OfflineManager create();
}
