/*
 * Stand-in for the mail client's states of a federated (SAML) login. The Login* states, Timeout,
 * SwitchLocation and SSLCertValidateFailed end the sign-in; the Platform* states are set once the client
 * core has answered.
 */
package com.ibm.rcp.security.auth;

public enum SAMLAuthState {
    STATE_Initialize,
    STATE_LoginSuccess,
    STATE_LoginFailed,
    STATE_LoginCancelled,
    STATE_LoginQuit,
    STATE_Timeout,
    STATE_SwitchLocation,
    STATE_SSLCertValidateFailed,
    STATE_PlatformAuthenticated,
    STATE_PlatformAuthenticationFailed
}
