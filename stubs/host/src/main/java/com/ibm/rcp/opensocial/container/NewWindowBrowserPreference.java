/*
 * Stand-in for the mail client's gadget container: where links that open a new window go.
 */
package com.ibm.rcp.opensocial.container;

public class NewWindowBrowserPreference {
    public enum Preference {
        /** As the user's browser preferences say. */
        USE_PREFERENCES
    }
}
