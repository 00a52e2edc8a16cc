/*
 * Stand-in for the mail client's IPC XML reader: SAX-parses the given stream, calling the subclass's
 * handler methods.
 */
package com.ibm.workplace.notes.ipc.xml.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public abstract class SAXReader extends DefaultHandler {
    private final InputStream in;

    public SAXReader(InputStream in) throws ParserException {
        this.in = in;
    }

    public void Parse() throws ParserException {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, this);
        } catch (Exception e) {
            throw new ParserException(e);
        }
    }

    public abstract Object getResultObject();
}
