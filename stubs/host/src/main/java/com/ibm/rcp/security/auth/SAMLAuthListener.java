/*
 * Stand-in for the mail client's listener of a SAML authenticator's state.
 */
package com.ibm.rcp.security.auth;

public interface SAMLAuthListener {
    void authStateChanged(SAMLAuthState state);
}
