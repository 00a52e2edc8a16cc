/*
 * Stand-in for the mail client's native text conversion: the store's text encoding (stubs.host.mail.Cd).
 */
package com.ibm.domino.napi.c;

import stubs.host.mail.Cd;

public final class NotesUtil {
    private NotesUtil() {
    }

    public static String fromLMBCSLen(byte[] buffer, int offset, int length) {
        return Cd.fromLmbcs(buffer, offset, length);
    }

    public static byte[] toLMBCSBytes(String text) {
        return Cd.toLmbcs(text);
    }
}
