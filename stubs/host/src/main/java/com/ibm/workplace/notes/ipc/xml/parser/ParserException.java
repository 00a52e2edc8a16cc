/*
 * Stand-in for the mail client's XML parser exception: a document that could not be parsed.
 */
package com.ibm.workplace.notes.ipc.xml.parser;

public class ParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParserException(Throwable cause) {
        super(cause);
    }
}
