/*
 * Stand-in for the mail client's gadget container: the size of an embedded experience's page (CSS lengths).
 * The stand-in shows the page as the container's whole document, so it always fills the container.
 */
package com.ibm.rcp.opensocial.container.renderparams;

public class URLRenderParams {
    private String height, width;

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
