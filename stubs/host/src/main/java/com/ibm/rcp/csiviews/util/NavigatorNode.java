/*
 * Stand-in for the mail client's node of a navigator (a folder or view of an application).
 */
package com.ibm.rcp.csiviews.util;

public class NavigatorNode {
}
