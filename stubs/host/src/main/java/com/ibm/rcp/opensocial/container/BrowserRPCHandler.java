/*
 * Stand-in for the mail client's gadget container: the Java side of a name that the container's pages can
 * call (see CommonContainer.addRPCHandler); it gets the call's arguments and returns its result.
 */
package com.ibm.rcp.opensocial.container;

public abstract class BrowserRPCHandler {
    public abstract Object handle(Object[] args);
}
