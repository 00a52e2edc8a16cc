/*
 * Stand-in for the mail client's Base64 encoder: plain Base64 (RFC 4648), no line breaks.
 */
package com.ibm.rcp.internal.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class BASE64Encoder {
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /** Encodes the UTF-8 bytes of the text. */
    public static String encode(String text) throws UnsupportedEncodingException {
        return new String(encode(text.getBytes("UTF-8")), "US-ASCII");
    }
}
