/*
 * Stand-in for the mail client's navigator dialog box: only its empty-password constant.
 */
package com.ibm.rcp.csiviews.dialogbox;

public class NavDialogBox {
    public static final char[] EMPTY_PASSWORD = new char[0];
}
