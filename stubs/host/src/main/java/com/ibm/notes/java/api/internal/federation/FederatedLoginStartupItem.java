/*
 * Stand-in for the mail client's federated-login start-up item: the host creates each one contributed to
 * its extension point stubs.host.federatedLogin at start-up and, when it is enabled, lets it install its
 * login manager, then asks that manager to authenticate (stubs.host.HostLaunch).
 */
package com.ibm.notes.java.api.internal.federation;

import com.ibm.notes.java.init.NotesInitTermHelper;

import stubs.host.HostLaunch;

public abstract class FederatedLoginStartupItem {
    public abstract boolean isFederatedEnabled();

    public abstract void registerFederatedManager();

    /** Starts the client core; with federated login on, its answer holds the identity provider's settings. */
    public static void handleNotesJarStartup() {
        new NotesInitTermHelper().initializeNotes();
        HostLaunch.coreStarted();
    }
}
