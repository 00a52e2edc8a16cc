package com.ibm.notes.protector.util;

/**
 * If Exception occurs while validating the authentication token on the client
 * side.
 * 
 */
public class ValidationFailedException extends Exception {

	private static final long	serialVersionUID	= 7205439036346859026L;

	public ValidationFailedException() {
		super();
	}

	public ValidationFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public ValidationFailedException(String exceptionMsg) {
		super(exceptionMsg);
	}

	public ValidationFailedException(Throwable cause) {
		super(cause);
	}
}
