/*
 * Signals library service failures and can carry an HTTP status. The upload methods throw it with
 * the response code and message when the server answers anything other than 200 or 201. getStatus
 * returns that code, which stays 0 for every constructor except the (int, String) one.
 */
package com.ibm.notes.client.ccm.service;

public class LibraryDocumentServiceException extends Exception {
    private static final long serialVersionUID = -5820898748221823585L;

    private int status;
    
    /**
     * @param status
     * @param message
     */
    public LibraryDocumentServiceException(int status, String message) {
        super(message);
        this.status = status;
    }

    public LibraryDocumentServiceException() {
        super();
    }
    
    /**
     * @param message
     */
    public LibraryDocumentServiceException(String message) {
        super(message);
    }
    
    /**
     * @param cause
     */
    public LibraryDocumentServiceException(Throwable cause) {
        super(cause);
    }
    
    /**
     * @param message
     * @param cause
     */
    public LibraryDocumentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getStatus() {
        return status;
    }
}
