/*
 * Stand-in for the mail client's toolbox: a web-page widget, shown in the view of the given id.
 */
package com.ibm.rcp.toolbox.web.provider;

import com.ibm.rcp.toolbox.Widget;

public class WebService implements Widget {
    private final String viewId;

    public WebService(String viewId) {
        this.viewId = viewId;
    }

    public String getViewId() {
        return viewId;
    }
}
