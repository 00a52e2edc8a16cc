/*
 * Stand-in for the mail client's native API error: the C API's error code and its text.
 */
package com.ibm.domino.napi;

public class NException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public NException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
