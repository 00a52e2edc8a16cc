/*
 * Static initialization fills each public String field below with the bundle text whose key
 * matches the field name, giving this package's logging code its localized error messages.
 */
package com.ibm.notes.java.init;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.notes.java.init";//$NON-NLS-1$

    /**
     * Private so the class is only used through its static fields.
     */
    private Messages() {
    }

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    public static String error_init_notes;
    public static String error_term_notes;
    public static String error_loadlibrary;
    public static String error_get_initterm_instance;
    public static String error_initterm_dispatcherservice_synchmsg_send;
    public static String error_initterm_dispatcherservice_synchmsg_post;
    public static String error_getidpinfo_notes;
}
