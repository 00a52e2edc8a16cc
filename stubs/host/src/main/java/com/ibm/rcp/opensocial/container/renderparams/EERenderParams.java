/*
 * Stand-in for the mail client's gadget container: how an embedded experience is shown (the sizes of its
 * page and gadget, the gadget's view parameters).
 */
package com.ibm.rcp.opensocial.container.renderparams;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class EERenderParams {
    private URLRenderParams urlRenderParams = new URLRenderParams();
    private GadgetRenderParams gadgetRenderParams = new GadgetRenderParams();
    private JSONObject gadgetViewParams = new JSONObject();

    public void setUrlRenderParams(URLRenderParams params) {
        urlRenderParams = params;
    }

    public void setGadgetRenderParams(GadgetRenderParams params) {
        gadgetRenderParams = params;
    }

    /** The parameters handed to the gadget's view; they must be a JSON object. */
    public void setGadgetViewParams(JSONObject params) throws JSONException {
        if (params == null) throw new JSONException("No view parameters");
        gadgetViewParams = params;
    }

    public GadgetRenderParams getGadgetRenderParams() {
        return gadgetRenderParams;
    }
}
