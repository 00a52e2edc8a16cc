/*
 * Unchecked exception signalling that a block-sender request failed; being a `RuntimeException`,
 * it can be thrown without being declared in `throws` clauses.
 */
package com.ibm.notes.protector.util;

/**
 * Unchecked exception for a failed block sender request
 */
public class BlockSenderFailedException extends RuntimeException 
{
	private static final long serialVersionUID = 4572450512612675763L;

	public BlockSenderFailedException() 
	{
		super();
	}
	
	public BlockSenderFailedException(String message, Throwable cause) 
	{
		super(message, cause);
	}

	public BlockSenderFailedException(String message) 
	{
		super(message);
	}

	public BlockSenderFailedException(Throwable cause) 
	{
		super(cause);
	}
}
