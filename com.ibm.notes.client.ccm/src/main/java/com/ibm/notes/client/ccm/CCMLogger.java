/*
 * Hands every class the single java.util.logging logger named after this package.
 */
package com.ibm.notes.client.ccm;

import java.util.logging.Logger;

public class CCMLogger {
	private static final String PKG = (CCMLogger.class.getPackage()).getName();
	private static final Logger logger = Logger.getLogger(PKG);
	
	private CCMLogger() {}
	
	public static Logger getLogger() {
		return logger;
	}
}
