/*
 * Stand-in for the mail client's browser service: listener of right-clicks in a container's page.
 */
package com.ibm.rcp.browser.service;

public interface ContextMenuListener {
    void show(ContextMenuEvent event);
}
