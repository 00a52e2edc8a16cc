package com.ibm.notes.protector.util;

/**
 * Exception signalling that an authorization token could not be obtained
 * 
 *
 */
public class GetAuthTokenFailedException extends Exception {

	/**
	 * generated Id
	 */
	private static final long serialVersionUID = -1842438243971537444L;

	/**
	 * Constructor
	 */
	public GetAuthTokenFailedException () {}
	
	/**
	 * Constructor with base class constructor
	 * 
	 * @param message
	 * @param throwable
	 */
	public GetAuthTokenFailedException(String message, Throwable throwable) {
		// Keeps the cause so the original failure stays in the stack trace; the class adds no
		// state of its own.
		super(message, throwable);		
	}
	
	/**
	 * Overloaded constructor for base class constructor
	 * 
	 * @param message
	 */
	public GetAuthTokenFailedException (String message) {
		super(message);
	}

	/**
	 * Overloaded constructor for base class constructor
	 * 
	 * @param throwable
	 */
	public GetAuthTokenFailedException (Throwable throwable) {
		super(throwable);
	}

}
