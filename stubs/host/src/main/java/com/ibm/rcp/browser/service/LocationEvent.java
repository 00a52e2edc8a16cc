/*
 * Stand-in for the mail client's browser service: the location a WebBrowser goes to.
 */
package com.ibm.rcp.browser.service;

import org.eclipse.swt.events.TypedEvent;

public class LocationEvent extends TypedEvent {
    private static final long serialVersionUID = 1L;
    private final String location;

    public LocationEvent(WebBrowser source, String location) {
        super(source);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
