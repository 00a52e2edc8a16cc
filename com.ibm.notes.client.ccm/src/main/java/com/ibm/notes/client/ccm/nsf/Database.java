/*
 * Wraps a Notes database handle opened through the Domino native API from a server and a file
 * path. The constructor opens the handle, and package code reaches it through getHandle, as
 * Document does when opening notes. dispose closes the handle and zeroes the field.
 */
package com.ibm.notes.client.ccm.nsf;

import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.Nsf;
import com.ibm.domino.napi.c.Os;
import com.ibm.notes.client.ccm.CCMLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Database {

	private static final String CLASS_NAME = Database.class.getName();
	private static final Logger logger = CCMLogger.getLogger();

	/**
	 * 0 means not open or already closed.
	 */
	private long hDB;
	private String server;
	private String filePath;

	public Database(String server, String filePath) throws NException {
		this.server = server;
		this.filePath = filePath;
		String pathName = Os.OSPathNetConstruct(null, server, filePath);

		// Open the named database with no flags
		hDB = Nsf.NSFDbOpenExtended(pathName, (short) 0, 0, null, null, null);
	}

	public void dispose() {
		// The zero check makes a repeated dispose do nothing; a close error is logged and the
		// handle is still cleared.
		if ( hDB != 0) {
			try {
				Nsf.NSFDbClose(hDB);
			} catch (NException e) {
				logger.logp( Level.WARNING, CLASS_NAME, "dispose", e.getMessage(), e ); //$NON-NLS-1$
			}

			hDB = 0;
		}
	}

	public String getServer() {
		return server;
	}

	public String getFilePath() {
		return filePath;
	}

	long getHandle() {
		return hDB;
	}

	/**
	 * The note ID is parsed as hexadecimal by Document, and the returned Document holds its own
	 * note handle with its own dispose.
	 */
	public Document getDocumentByID(String noteID) throws NException {
		return new Document(this, noteID);
	}
}
