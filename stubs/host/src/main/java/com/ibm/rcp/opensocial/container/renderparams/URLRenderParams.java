/*
 * Stand-in for the mail client's gadget container: the size of an embedded experience's page (CSS lengths).
 * The stand-in shows the page as the container's whole document, so it always fills the container and the
 * size is ignored.
 */
package com.ibm.rcp.opensocial.container.renderparams;

public class URLRenderParams {
    public void setHeight(String height) {
    }

    public void setWidth(String width) {
    }
}
