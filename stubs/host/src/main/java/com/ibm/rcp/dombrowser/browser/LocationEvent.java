/*
 * Stand-in for the mail client's DOM browser location event (the page of the browser changes).
 */
package com.ibm.rcp.dombrowser.browser;

public class LocationEvent {
}
