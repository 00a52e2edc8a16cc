/*
 * Stand-in for the mail client's social-API texts (messages.properties beside this class).
 */
package com.ibm.fiesta.commons.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    public static String NotImplemented;

    static {
        NLS.initializeMessages("com.ibm.fiesta.commons.internal.messages", Messages.class);
    }

    private Messages() {
    }
}
