/*
 * Stand-in for the mail client's federated-login manager: the default one, installed by a plug-in, is the
 * one the client asks to authenticate at start-up.
 */
package com.ibm.rcp.security.auth;

public abstract class FederatedLoginManager {
    private static FederatedLoginManager defaultManager;

    public static FederatedLoginManager getDefault() {
        return defaultManager;
    }

    public static void setDefault(FederatedLoginManager manager) {
        defaultManager = manager;
    }

    public abstract boolean authenticate();
}
