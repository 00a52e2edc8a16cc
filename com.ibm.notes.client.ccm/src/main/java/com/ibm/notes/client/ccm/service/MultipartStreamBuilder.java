package com.ibm.notes.client.ccm.service;

import com.ibm.notes.client.ccm.CCMLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultipartStreamBuilder {
    private final static String CLASS_NAME = MultipartStreamBuilder.class.getName();
    private final static Logger logger = CCMLogger.getLogger();

    private PrintStream out = null;

    private String boundary = null;
    private static final String ENTER = "\r\n";
    /**
     * MultipartStreamBuilder constructor. Builds a multipart byte stream in the http protocol format,
     * written as UTF-8 to the given output stream. Closing the builder closes the output stream.
     * 
     * @param outputStream
     * @param boundary String the boundary content
     */
    public MultipartStreamBuilder(OutputStream outputStream, String boundary) {
        try {
        	// UTF-8 is a standard charset in every Java runtime, so the empty catch is not reached
        	// and out is set.
        	this.out = new PrintStream(outputStream, false, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        // Multipart delimiters are the boundary prefixed with two dashes; close adds two more
        // dashes to end the body.
        this.boundary = "--" + boundary; 
    }
    /**
     * 
     * @param name
     * @param value
     * @throws IOException
     */
    public void addPart(String name, String value) throws IOException {
        StringBuffer part = new StringBuffer();
        part.append(this.boundary + ENTER);
        part.append("Content-Disposition: form-data; name=\"" + name + "\"" 
                + ENTER
                + ENTER);
        // Names and values are written as given, without escaping, and a null value prints "null".
        part.append(value + ENTER);
        out.print(part.toString());
        if(logger.isLoggable(Level.INFO)) {
            logger.logp(Level.INFO, CLASS_NAME, "addPart", "added part:" + part.toString() + "\n");
        }
    }
    /**
     * 
     * @param name
     * @param contentType
     * @param filename
     * @param inputStream
     * @throws IOException
     */
    public void addFilePart(String name, String contentType, String filename, 
            InputStream inputStream) throws IOException {
        out.print(this.boundary + ENTER);
        out.print("Content-Disposition: form-data; name=\"" + name + "\"" + "; " +
                "filename=" + "\"" + filename + "\"" + ENTER);
        if(contentType != null) {
            out.print("Content-Type: " + contentType + ENTER);
        }
        out.print(ENTER);
        // File bytes are copied unchanged until end of stream. The input stream is not closed
        // here.
        byte[] buffer = new byte[4096];
        int count = 0;
        while((count = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.print(ENTER);
    }
   
    public void close() throws IOException {
        // Must be the last call: it writes the closing delimiter and closes the underlying stream.
        // The print stream keeps its write and close errors to itself, so they are thrown here.
        out.print(this.boundary + "--" + ENTER);
        out.close();
        if (out.checkError()) {
            throw new IOException("the multipart body could not be written");
        }
    }
}
