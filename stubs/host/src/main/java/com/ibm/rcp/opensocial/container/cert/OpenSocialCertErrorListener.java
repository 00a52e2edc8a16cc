/*
 * Stand-in for the mail client's gadget container: the handler of certificate errors in the container's
 * browser, which reloads the Reloadable once the user accepted the certificate. The stand-in's browser
 * (SWT's WebKit) asks the user about an untrusted certificate itself and loads the page again, so this
 * handler does nothing (see CommonContainer.ContainerBrowser).
 */
package com.ibm.rcp.opensocial.container.cert;

public class OpenSocialCertErrorListener {
    public OpenSocialCertErrorListener(Reloadable reloadable) {
    }
}
