/*
 * Drives federated (SAML) login on macOS as a lazily created singleton whose setters fill in the
 * inherited login state before use. authenticate initializes the native Notes runtime with the
 * active window's native handle. It then blocks in a modal context until setAuthState reports a
 * terminal platform-authentication state. doAuthentication needs setAuthServer to have been called
 * with a non-null server: it starts a SAML authenticator job, waits for it, and maps the
 * authenticator's final state onto _token, which callers read through getSAMLToken.
 */
package com.ibm.notes.internal.federated.manager;

import com.ibm.notes.java.init.NotesInitTermHelper;
import com.ibm.rcp.internal.security.auth.samlsso.SAMLAuthenticator;
import com.ibm.rcp.security.auth.SAMLAuthListener;
import com.ibm.rcp.security.auth.SAMLAuthState;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class NotesFederatedLoginManagerForMAC extends NotesFederatedLoginManager{
	
	private static final String CLAZZ_NAME = NotesFederatedLoginManagerForMAC.class.getName();
	private static Logger _logger = Logger.getLogger(NotesFederatedLoginManagerForMAC.class.getPackage().getName());
	
	/**
	 * Reflective handles cached by getControlHandle on first use and reused for every later shell.
	 */
	private static Field _viewField = null;
	private static Field _idField = null;
	
	private static NotesFederatedLoginManagerForMAC _instance = null;
	
	/**
	 * Volatile because the polling loop in authenticate runs on the modal-context thread while
	 * setAuthState writes it. It starts at STATE_Initialize, so that loop keeps waiting until a
	 * terminal state is set.
	 */
	private volatile SAMLAuthState _authState = SAMLAuthState.STATE_Initialize;
	
	/**
	 * Creates a default authenticator so that the listener methods have a target before
	 * doAuthentication replaces it.
	 */
	private NotesFederatedLoginManagerForMAC(){
		_authenticator = new SAMLAuthenticator(DEFAULT_AUTHENTICATOR_NAME);
	}
	
	SAMLAuthenticator getSAMLAuthenticator(){
		return _authenticator;
	}
	
	public void setAuthState(SAMLAuthState authState) {
		_authState = authState;
	}

	public void setAuthServer(String authServer) {
		this._authServer = authServer;
	}
	
	public void setCurrentLocation(String currentLocation) {
		this.curLocation = currentLocation;
	}
	
	public void setIsKerberosEnabled(boolean isKerberosEnabled) {
		this._isKerberosEnabled = isKerberosEnabled;
	}
	
	public void setIsSSLEnforced(boolean isSSLEnforced) {
		this.isSSLEnforced = isSSLEnforced;
	}
	
	public void setTrustedSites(List<String> trustedSites) {
		this.trustedSites = trustedSites;
	}
	
	public void setAuthIdPUserName(String authIdPUserName) {
		this._authIdPUserName = authIdPUserName;
	}
	
	public void setIsSuppressErrorDisplay(boolean isSuppressErrorDisplay) {
		this._isSuppressErrorDisplay = isSuppressErrorDisplay;
	}
	
	public void setLocations(Map<String, String> fullLocations){
		this.locations = fullLocations;
	}
	
	public String getSAMLToken() {
		return this._token;
	}

	/**
	 * Creates the instance on the first call only; every later call returns that same object.
	 */
	public static NotesFederatedLoginManagerForMAC getInstance(){
		if (null == _instance){
			_instance = new NotesFederatedLoginManagerForMAC();
		}
		if (_logger.isLoggable(Level.FINEST)){
			_logger.logp(Level.FINEST, CLAZZ_NAME, "NotesFederatedLoginManagerForMAC", "return instance: "+_instance);
		}		
		return _instance;
	}
	
	/**
	 * Returns true only if initializeNotes returns without throwing; any Throwable is logged and
	 * yields false. With has_ui the native handle of the active workbench window's shell is
	 * passed, otherwise 0.
	 */
	public boolean initializeNotesfromWCT(boolean has_ui){
		_logger.entering(CLAZZ_NAME, "initializeNotesfromWCT");
		boolean rc = false;
		NotesInitTermHelper helper = null;
		try{
			helper = new NotesInitTermHelper();
			Shell shell = null;
			if (has_ui){
				shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				if (_logger.isLoggable(Level.FINEST)){
					_logger.logp(Level.FINEST, CLAZZ_NAME, "initializeNotesfromWCT", "Get Active Shell: "+shell);
				}
				helper.setActiveShellHandle(getControlHandle(shell));	
			}else{
				helper.setActiveShellHandle(0);
			}
			if (_logger.isLoggable(Level.FINEST)){
				_logger.logp(Level.FINEST, CLAZZ_NAME, "initializeNotesfromWCT", "Before call initializeNotes...");
			}
			helper.initializeNotes();
			if (_logger.isLoggable(Level.FINEST)){
				_logger.logp(Level.FINEST, CLAZZ_NAME, "initializeNotesfromWCT", "Back from initializeNotes...");
			}
			rc = true;
		}catch(Throwable t){
			_logger.logp(Level.SEVERE, CLAZZ_NAME, "initializeNotesfromWCT", Messages.error_nfl_mac_initNotes, t);
		}
		_logger.exiting(CLAZZ_NAME, "initializeNotesfromWCT");
		return rc;
	}
	
	/**
	 * Returns false when federated login is off, when Notes initialization fails, or when the
	 * modal wait throws. A failed platform authentication still returns true; the outcome travels
	 * through the authenticator's state.
	 */
	public boolean authenticate() {
		_logger.entering(CLAZZ_NAME, "authenticate");
		if (!isFederatedEnabled()){
			return false;
		}
		
		if (!initializeNotesfromWCT(true)){
			return false;
		}
		
		// wait for platform authentication
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException,
					InterruptedException {
				if (_logger.isLoggable(Level.FINEST)){
					_logger.logp(Level.FINEST, CLAZZ_NAME, "authenticate", "enter ModalContext run, currentState: "+_authState);
				}
				// Polls every 500 ms until authentication has either succeeded or failed. An
				// interrupt that hits during the sleep is swallowed and the loop continues. An
				// interrupt flag still set after the sleep ends the loop.
				while (!_authState.equals(SAMLAuthState.STATE_PlatformAuthenticated) && 
						!_authState.equals(SAMLAuthState.STATE_PlatformAuthenticationFailed)){
					// checkCanceled throws InterruptedException once the monitor is cancelled,
					// which ends the run and lands in the catch below.
					ModalContext.checkCanceled(monitor);
					try{
						Thread.sleep(500);
					}catch (InterruptedException ie){
						continue;
					}
					if (Thread.interrupted()){
						break;
					}
					ModalContext.checkCanceled(monitor);
				}
				if (_logger.isLoggable(Level.FINEST)){
					_logger.logp(Level.FINEST, CLAZZ_NAME, "authenticate", "Platform authentication result:"+_authState);
				}
			}
		};
		try {
			// Passing true forks the runnable onto its own thread while the default display keeps
			// processing events.
			ModalContext.run(runnable, true, modalContextProgress, Display.getDefault()); 
		}catch(Throwable t){
			_logger.logp(Level.SEVERE, CLAZZ_NAME, "authenticate", Messages.error_nfl_authenticate, t);
			return false;
		}
		// In silent mode a failed platform authentication sets the notes.federatedlogin system
		// property to false. NotesFederatedStartupItem.isFederatedEnabled reads that property, so
		// it reports false from then on.
		if (_authState.equals(SAMLAuthState.STATE_PlatformAuthenticationFailed)) {
			if (_authenticator.isSilentMode()) {
				System.setProperty("notes.federatedlogin", "false");
				_logger.logp(Level.FINEST, CLAZZ_NAME, "authenticate", "NFLEnablement Round Trip Verification failed, reset notes.federatedlogin to false");
			}
		}
		_authenticator.setAuthState(_authState);
		_logger.exiting(CLAZZ_NAME, "authenticate");
		return true;
	}
	
	/**
	 * Returns false without touching _token when no authentication server was set. Otherwise it
	 * returns true even when the login itself failed; the outcome is carried in _token.
	 */
	public boolean doAuthentication(){
		_logger.entering(CLAZZ_NAME, "doAuthentication");				
					
		if (_authServer != null){
			// Gets an authenticator from initSAMLAuthenticator and gives it an empty user name and
			// password before starting it. waitForSAML inside the runnable blocks until the job
			// finishes.
			_authenticator = initSAMLAuthenticator();
			_authenticator.setPassword(new char[0]);
			_authenticator.setUsername("");
			_authenticator.schedule();
			// wait for SAML result and authenticate
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					_authenticator.waitForSAML();
					// Maps the final state to _token. LoginSuccess yields the SAML token, or
					// NOTES_AUTH_ERROR when that token is null. LoginFailed, LoginCancelled,
					// Timeout and SSL validation failure yield NOTES_AUTH_ERROR, with a message
					// shown for LoginFailed and Timeout. LoginQuit yields NOTES_AUTH_CANCEL and
					// SwitchLocation yields the empty string. Any other state leaves _token as it
					// was.
					if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_LoginSuccess)){
						if (_logger.isLoggable(Level.FINEST)){
							_logger.logp(Level.FINEST, CLAZZ_NAME, "doAuthentication", "state out of loop:"+_authenticator.getAuthState());
						}
						_token = _authenticator.getSamlToken();
						if (_token != null){
							if (_logger.isLoggable(Level.FINEST)){
								_logger.logp(Level.FINEST, CLAZZ_NAME, "doAuthentication", "SAML Token received, length:"+_token.length());
							}
							String location = _authenticator.getLoginViewChosenLocation();
							if (locations != null){
								if (location != null){
									if (_logger.isLoggable(Level.FINEST)){
										// The chosen location is looked up in the locations map
										// only to log its value.
										String locationIDFile = locations.get(location);
										_logger.logp(Level.FINEST, CLAZZ_NAME, "doAuthentication", "location:"+location+", locationType:"+locationIDFile);
									}
								}
							}
						}else{
							_token = NOTES_AUTH_ERROR;
						}
					}else if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_LoginFailed)){
						showErrorMessage(Messages.login_failed);
						_token = NOTES_AUTH_ERROR;
					}else if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_LoginCancelled)){
						_token = NOTES_AUTH_ERROR;
					}else if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_Timeout)){
						showErrorMessage(Messages.login_timeout);
						_token = NOTES_AUTH_ERROR;
					}else if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_LoginQuit)){
						_token = NOTES_AUTH_CANCEL;
					}else if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_SwitchLocation)){
						_token = "";
					}else if (_authenticator.getAuthState().equals(getSSLValidationFailedState())){
						_token = NOTES_AUTH_ERROR;
					}
				}
			};
			try {
				// Any failure here, including cancellation, shows the login-failed message, sets
				// the error token and returns false.
				ModalContext.run(runnable, true, modalContextProgress, Display.getDefault());
			}catch(Throwable t){
				_logger.logp(Level.SEVERE, CLAZZ_NAME, "doAuthentication", Messages.error_nfl_authenticate, t);
				showErrorMessage(Messages.login_failed);
				_token = NOTES_AUTH_ERROR;
				return false;
			}
		}else{
			_logger.logp(Level.SEVERE, CLAZZ_NAME, "doAuthentication", Messages.error_no_authentication_server);
			return false;
		}
		_logger.exiting(CLAZZ_NAME, "doAuthentication");
		return true;
	}
	
	// helper to get the current SWT Control's handle
	private long getControlHandle(Control c) {
	        if (c==null) return 0;
	        // get the ShellView
	        long result = 0;
	        try {
		            if (null == _viewField){
		            	_viewField = Control.class.getDeclaredField("view");
		            }
		            Object view = _viewField.get(c);
		            if (null == _idField){
		            	Class<?> nsviewClass = Class.forName("org.eclipse.swt.internal.cocoa.id");
		            	_idField = nsviewClass.getDeclaredField("id");
		            }		            
		            result = _idField.getLong(view);
	        } catch (ClassNotFoundException ex) {
	        	
	        } catch (NoSuchFieldException ex) {
	        	
	        } catch (IllegalAccessException ex) {
	        	
	        }
	        return result;
	}
	
	/**
	 * Registers the listener on whatever authenticator _authenticator refers to at the time of the
	 * call.
	 */
	public void addSAMLAuthListener(SAMLAuthListener listener) {
		_authenticator.addAuthStateListener(listener);
	}

	public void removeSAMLAuthListener(SAMLAuthListener listener) {
		_authenticator.removeAuthStateListener(listener);		
	}
	
}
