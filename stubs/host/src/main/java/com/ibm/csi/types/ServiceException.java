/*
 * Stand-in for the mail client's view-framework exception of a store service.
 */
package com.ibm.csi.types;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
