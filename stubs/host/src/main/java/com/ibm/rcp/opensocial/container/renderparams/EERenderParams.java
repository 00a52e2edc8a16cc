/*
 * Stand-in for the mail client's gadget container: how an embedded experience is shown (the sizes of its
 * page and gadget, the gadget's view parameters). The stand-in's container uses only the gadget's size.
 */
package com.ibm.rcp.opensocial.container.renderparams;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class EERenderParams {
    private GadgetRenderParams gadgetRenderParams = new GadgetRenderParams();

    public void setUrlRenderParams(URLRenderParams params) {
    }

    public void setGadgetRenderParams(GadgetRenderParams params) {
        gadgetRenderParams = params;
    }

    /** The parameters handed to the gadget's view; they must be a JSON object. */
    public void setGadgetViewParams(JSONObject params) throws JSONException {
        if (params == null) throw new JSONException("No view parameters");
    }

    public GadgetRenderParams getGadgetRenderParams() {
        return gadgetRenderParams;
    }
}
