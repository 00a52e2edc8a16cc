/*
 * Stand-in for the mail client's gadget container: what can be loaded again after a certificate error.
 */
package com.ibm.rcp.opensocial.container.cert;

public interface Reloadable {
    void reload();
}
