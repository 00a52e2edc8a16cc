/*
 * Stand-in for the mail client's gadget container: the size of an embedded experience's gadget (CSS lengths).
 */
package com.ibm.rcp.opensocial.container.renderparams;

public class GadgetRenderParams {
    private String height = "100%", width = "100%";

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public String getWidth() {
        return width;
    }
}
