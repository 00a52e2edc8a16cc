/*
 * Stand-in for the mail client's browser service: a right-click in a container's page, at x,y in the
 * container's coordinates.
 */
package com.ibm.rcp.browser.service;

import org.eclipse.swt.events.TypedEvent;

public class ContextMenuEvent extends TypedEvent {
    private static final long serialVersionUID = 1L;
    private final int x, y;

    public ContextMenuEvent(Object source, int x, int y) {
        super(source);
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
