/*
 * Startup hook that decides whether federated login is on and installs the matching login manager
 * singleton as the platform default. macOS gets NotesFederatedLoginManagerForMAC; every other OS
 * gets the base NotesFederatedLoginManager.
 */
package com.ibm.notes.internal.federated.manager;

import com.ibm.notes.java.api.internal.federation.FederatedLoginStartupItem;
import com.ibm.rcp.security.auth.FederatedLoginManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;

public class NotesFederatedStartupItem extends FederatedLoginStartupItem {
	private static final String CLAZZ_NAME = NotesFederatedStartupItem.class.getName();
	private static Logger _logger = Logger.getLogger(NotesFederatedStartupItem.class.getPackage().getName());
	
	/**
	 * Boolean.getBoolean is true only when the notes.federatedlogin system property equals "true",
	 * ignoring case. A missing or other value gives false.
	 */
	public boolean isFederatedEnabled(){
		if (_logger.isLoggable(Level.FINEST)){
			_logger.logp(Level.FINEST, CLAZZ_NAME, "isFederatedEnabled", "return isFederatedEnabled: "+Boolean.getBoolean("notes.federatedlogin"));
		}
		return Boolean.getBoolean("notes.federatedlogin");
	}
	
	public void registerFederatedManager(){
		NotesFederatedLoginManager manager = null;
		if(Platform.getOS().equalsIgnoreCase(Platform.OS_MACOSX)) {			
			manager = NotesFederatedLoginManagerForMAC.getInstance();
			if (_logger.isLoggable(Level.FINEST)){
				_logger.logp(Level.FINEST, CLAZZ_NAME, "registerFederatedManager", "Get NotesFederatedLoginManagerForMAC instance: "+manager);
			}
		}else{
			manager = NotesFederatedLoginManager.getInstance();
			if (_logger.isLoggable(Level.FINEST)){
				_logger.logp(Level.FINEST, CLAZZ_NAME, "registerFederatedManager", "Get NotesFederatedLoginManager instance: "+manager);
			}
		}
		// Later requests for the default FederatedLoginManager receive the manager chosen above.
		FederatedLoginManager.setDefault(manager);
	}
	
}
