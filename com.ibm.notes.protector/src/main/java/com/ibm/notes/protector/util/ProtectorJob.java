/*
 * Background job that makes sure a usable authorization token for the protector REST service is
 * held in the static AltProtectorViewer.AUTHORIZATION_TOKEN. The constructor turns the URL string
 * into a RESTUtil for its host and port. run first asks that RESTUtil to validate any token
 * already held; when none is valid, it logs in with the stored account's username and password,
 * both Base64-encoded. A missing or incomplete account is collected from the user through a
 * CredentialDialog opened on the UI thread, and the account is then read again from
 * ProtectorAccountManager. Credential rejections delete the account, show an error and go round
 * again; every other failure ends the job with CANCEL_STATUS and a localized errorMessage.
 */
package com.ibm.notes.protector.util;

import com.ibm.notes.protector.ProtectorPlugin;
import com.ibm.notes.protector.viewer.AltProtectorViewer;
import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsException;
import com.ibm.rcp.internal.util.BASE64Encoder;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ProtectorJob extends Job {

	private static final Logger _logger = Logger.getLogger(ProtectorJob.class.getName(), "com.ibm.notes.protector.protectormsgs");

	/**
	 * Name of the single stored account that the lookups and deletes in this class use.
	 */
	public static String PROTECTOR_ACCOUNT_NAME = "PROTECTOR_ACCOUNT_NAME";

	/**
	 * Null when the URL given to the constructor could not be parsed; run checks this before
	 * making any request.
	 */
	protected RESTUtil restUtil = null;

	protected String uriString = null;

	/**
	 * Localized text saying why run gave up; the failure paths in run assign it before returning
	 * CANCEL_STATUS, and the credential-error path also shows it in a dialog.
	 */
	protected String errorMessage = null;

	public static String NO_MESSAGE = "NO_MESSAGE";
	
	/**
	 * Parent shell for the credential and error dialogs opened from run.
	 */
	protected Shell shell = null;
	
	public boolean throughWithDataCollection = false;

	public ProtectorJob(String taskName, String uriString, Shell shell) {
		super(taskName);
		this.shell = shell;
		this.uriString = uriString;
		try {
			URL uri = new URL(uriString);
			this.restUtil = new RESTUtil(uri.getHost(), new StringBuilder().append(uri.getPort()).toString());
		} catch (MalformedURLException e) {
			if (_logger.isLoggable(Level.SEVERE)) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}

	}

	/**
	 * Returns OK_STATUS when a held token is valid or a new one has been fetched and stored,
	 * otherwise CANCEL_STATUS with errorMessage set. Dialogs go through Display.syncExec, which
	 * blocks this job's thread until the UI runnable has finished.
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		if(_logger.isLoggable(Level.FINEST)){
			_logger.log(Level.FINEST, "entered method run");
		}
		
		// A server address that is not a URL leaves no service to ask.
		if (this.restUtil == null) {
			this.errorMessage = ProtectorPlugin.getResourceString("str.notes.protector.authtoken.problem.network");
			return Status.CANCEL_STATUS;
		}
		
		String authToken = null;

		boolean isAuthTokenValid = false;
		
		if(_logger.isLoggable(Level.INFO)){
			_logger.log(Level.INFO, "Initially Auth Token is present: " + (AltProtectorViewer.AUTHORIZATION_TOKEN != null));
		}
		
		// A token kept from an earlier run is checked with the server first. A false result falls
		// through to a fresh login, while an exception means the check itself failed and the job
		// ends.
		if(AltProtectorViewer.AUTHORIZATION_TOKEN != null){
			try {
				isAuthTokenValid = this.validateToken(AltProtectorViewer.AUTHORIZATION_TOKEN);
				
				if(_logger.isLoggable(Level.INFO)){
					_logger.log(Level.INFO, "Is Current Token Valid: " + isAuthTokenValid);
				}
			} catch (ValidationFailedException e) {
				Account accInfo = this.getAccountInformation();
				String username = accInfo.getProperty("username");
				this.errorMessage = ProtectorPlugin.getResourceString("str.notes.protector.authtoken.problem.general",
						new String[] { username }) + "\n\n" + ProtectorPlugin.getResourceString("str.notes.protector.authtoken.problem.network");
				if (_logger.isLoggable(Level.SEVERE)) {
					_logger.log(Level.SEVERE, this.errorMessage, e);
				}
				return Status.CANCEL_STATUS;
			}
		}
		
		if(isAuthTokenValid){
			return Status.OK_STATUS;
		}
		
		// Clearing the shared token drops a rejected token and makes the loop condition true on
		// entry.
		AltProtectorViewer.AUTHORIZATION_TOKEN = null;
		
		// The loop repeats after the server rejects a login. For credential errors the account was
		// deleted, so the next pass asks again. Other codes end the job with errorMessage.
		while (AltProtectorViewer.AUTHORIZATION_TOKEN == null) {

			Account currentAccountInformation = this.getAccountInformation();
			
			if(_logger.isLoggable(Level.INFO)){
				_logger.log(Level.INFO, "Got account information as: " + currentAccountInformation);
			}

			// Account information doesnot exist, so no point in using it else
			// where
			if (currentAccountInformation == null) {
				// Any failure while opening the dialog is only logged; whether an account now
				// exists is decided by reading it again below.
				try{
					this.setupAccountInformation(shell);
				}catch(Throwable e){
					if(_logger.isLoggable(Level.WARNING)){
						_logger.log(Level.WARNING, "Problem creating account details from user's input", e);
					}
				}
				currentAccountInformation = this.getAccountInformation();
				if (currentAccountInformation == null) {
					if(_logger.isLoggable(Level.SEVERE)){
						_logger.log(Level.SEVERE, "Could not setup account using information from user");
					}
					this.errorMessage = ProtectorPlugin.getResourceString("str.notes.protector.creddialog.error.general");
					return Status.CANCEL_STATUS;
				}
			}

			try {

				final String username = currentAccountInformation.getProperty("username");

				// An account lacking its password or its username cannot be used to log in, so it
				// is removed and the user is asked again, with the known username filled in.
				if (currentAccountInformation.getAccountPassword() == null || username == null) {
					// You may have deleted the password from the
					// Credentials
					// Manager
					this.deleteAccountInformation();
					// syncExec returns only after the dialog's runnable ends, so the lookup below
					// sees the account as it stands after the dialog.
					PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
						public void run() {
							CredentialDialog dialog = new CredentialDialog(shell, ProtectorJob.this);
							if (username != null) {
								dialog.setUsernameText(username);
							}
							dialog.open();
						}
					});
				}

				// Null here means the dialog left no usable account behind.
				currentAccountInformation = this.getAccountInformation();

				if (currentAccountInformation != null) {
					// Both values are Base64-encoded before fetchAuthToken sends them; an encoding
					// failure lands in the UnsupportedEncodingException handler.
					String encodedUsername = BASE64Encoder.encode(currentAccountInformation.getProperty("username"));
					String encodedPassword = BASE64Encoder.encode(new String(currentAccountInformation.getAccountPassword()));
					if(_logger.isLoggable(Level.INFO)){
						_logger.log(Level.INFO, "Trying to fetch auth token from protector server");
					}
					authToken = this.fetchAuthToken(encodedUsername, encodedPassword);
					// A null token means the request itself failed (the service was not reached).
					if (authToken == null) {
						this.errorMessage = ProtectorPlugin.getResourceString("str.notes.protector.authtoken.problem.general",
								new String[] { currentAccountInformation.getProperty("username") }) + "\n\n"
								+ ProtectorPlugin.getResourceString("str.notes.protector.authtoken.problem.network");
						return Status.CANCEL_STATUS;
					}
					
					if(_logger.isLoggable(Level.INFO)){
						_logger.log(Level.INFO, "Got Authorization Token from Server");
					}

					// Storing the token in the static field shares it with AltProtectorViewer and
					// also satisfies the loop condition.
					AltProtectorViewer.AUTHORIZATION_TOKEN = authToken;
					return Status.OK_STATUS;
				} else {
					if(_logger.isLoggable(Level.SEVERE)){
						_logger.log(Level.SEVERE, "Could not setup account using information from user");
					}
					this.errorMessage = ProtectorPlugin.getResourceString("str.notes.protector.creddialog.error.general");
					return Status.CANCEL_STATUS;
				}

			} catch (UnsupportedEncodingException e) {
				if (_logger.isLoggable(Level.SEVERE)) {
					_logger.log(Level.SEVERE, "Problem encoding either of Username or Password", e);
				}
				this.errorMessage = ProtectorPlugin.getResourceString("str.notes.protector.cred.encoding.problem");
				return Status.CANCEL_STATUS;
			} catch (GetAuthTokenFailedException e) {
				if (_logger.isLoggable(Level.SEVERE)) {
					_logger.log(Level.SEVERE, e.getMessage(), e);
				}

				// The exception message carries the server's error code, which decides both
				// whether to retry and which text to show.
				String code = e.getMessage();
				
				// These six codes count as bad credentials. For example, ERROR_WRONG_PASSWORD
				// deletes the account and shows the error; the next pass then finds no account and
				// opens the credential dialog. ERROR_LDAP_CONNECTION_FAILED is not among them, so
				// it ends the job.
				boolean credentialError = code.equals("ERROR_USERNAME_IS_INVALID") || code.equals("ERROR_PASSWORD_EMPTY") || code.equals("ERROR_WRONG_PASSWORD")
						|| code.equals("ERROR_ACCESS_DENIED") || code.equals("ERROR_USER_UNKNOWN")
						|| code.equals("ERROR_USER_NOT_AUTHORIZED_FOR_THIS_FUNCTION");
				if (credentialError) {
					this.deleteAccountInformation();
				}
				// The message starts anew from the general text on every pass and for every code.
				this.errorMessage = ProtectorPlugin.getResourceString("str.notes.protector.authtoken.problem.general",
						new String[] { currentAccountInformation.getProperty("username") });
					
				// Either branch appends the message for the key that getErrorKey returns; for a
				// code it does not know, that key is the network one.
				if(!this.getErrorKey(code).equals("str.notes.protector.authtoken.problem.network")){
					this.errorMessage = this.errorMessage + "\n\n" + ProtectorPlugin.getResourceString(this.getErrorKey(code));
				}else{
					this.errorMessage = this.errorMessage + "\n\n" + ProtectorPlugin.getResourceString("str.notes.protector.authtoken.problem.network");
				}
				// Another pass would send the same credentials again, so the job ends here and its
				// caller shows errorMessage.
				if (!credentialError) {
					return Status.CANCEL_STATUS;
				}
					 
					// Shown on the UI thread and waited for, so the user reads why the credentials
					// were rejected before the next pass asks for them again.
					PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
						public void run() {
							MessageDialog.openError(shell, ProtectorPlugin.getResourceString("str.notes.protector.authtoken.problem.msgdialog.title"),
								errorMessage);
						}
					});
			}
		}	
		// Reached only if the shared token is set elsewhere while a credential-error pass repeats,
		// since every other path returns inside the loop.
		return Status.CANCEL_STATUS;
	}

	/**
	 * Overridable hook for the login request. It hands back RESTUtil's result and exceptions
	 * unchanged, and run handles a null result apart from GetAuthTokenFailedException.
	 */
	protected String fetchAuthToken(String encodedUsername, String encodedPassword) throws GetAuthTokenFailedException {
		
		
		String authToken = null;
		
		try {
			authToken = this.restUtil.getAuthToken(encodedUsername, encodedPassword);
		} catch (GetAuthTokenFailedException e) {
			throw  e;
		}
		
		return authToken;
	}

	/**
	 * Asks RESTUtil whether the token is still accepted; its ValidationFailedException reaches
	 * run, which then ends the job.
	 */
	private boolean validateToken(String encodedToken) throws ValidationFailedException {
		
		boolean isValid = false;
		try {
			isValid = this.restUtil.validateToken(encodedToken);
		} catch (ValidationFailedException e) {
			throw e;
		}
		
		return isValid;
	}
	
	/**
	 * Reads the account stored under PROTECTOR_ACCOUNT_NAME. An AccountsException counts as having
	 * no account and gives null, which run answers by opening the credential dialog.
	 */
	private Account getAccountInformation() {

		Account currentAccountInformation = null;

		try {
			if(_logger.isLoggable(Level.INFO)){
				_logger.log(Level.INFO, "trying to get account information");
			}
			currentAccountInformation = ProtectorAccountManager.getInstance().getAccountByName(PROTECTOR_ACCOUNT_NAME);
		} catch (AccountsException e) {
			// There is no pre-existing account information.
			if(_logger.isLoggable(Level.INFO)){
				_logger.log(Level.INFO, "There is no pre-existing account information");
			}
		}
		
		return currentAccountInformation;
	}

	/**
	 * Removes the stored account so the next lookup finds none; an AccountsException, as when
	 * nothing is stored, is ignored.
	 */
	private void deleteAccountInformation() {
		
		try {
			ProtectorAccountManager.getInstance().deleteAccount(PROTECTOR_ACCOUNT_NAME);
		} catch (AccountsException e) {
			// No account to delete
		}
	}

	/**
	 * Opens an empty CredentialDialog on the UI thread and returns once the runnable finishes; run
	 * then looks the account up again, since this method returns nothing.
	 */
	private void setupAccountInformation(final Shell shell) {
		if(_logger.isLoggable(Level.FINEST)){
			_logger.log(Level.FINEST, "Launching a syncExec process to open credential dialog box");
		}
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				Dialog dialog = new CredentialDialog(shell, ProtectorJob.this);
				dialog.open();
			}
		});
	}

	/**
	 * Maps a server error code, ignoring case, to a message key; for example, error_wrong_password
	 * gives the wrongpassword key. The LDAP and unknown-error codes share the protectorproblem
	 * key, both access codes share noaccess, and any other code falls back to the network key.
	 */
	private String getErrorKey(String code){
		String key = null;   
		if (code.equalsIgnoreCase("ERROR_USERNAME_IS_INVALID"))
			key = "str.notes.protector.authtoken.problem.invaliduser";               
		else if (code.equalsIgnoreCase("ERROR_PASSWORD_EMPTY"))      
			key = "str.notes.protector.authtoken.problem.emptypassword";                  
		else if (code.equalsIgnoreCase("ERROR_WRONG_PASSWORD"))      
			key = "str.notes.protector.authtoken.problem.wrongpassword";                  
		else if (code.equalsIgnoreCase("ERROR_ACCESS_DENIED")) 
			key = "str.notes.protector.authtoken.problem.noaccess";                     
		else if(code.equalsIgnoreCase("ERROR_USER_UNKNOWN")) 
			key = "str.notes.protector.authtoken.problem.unknownuser";                     
		else if(code.equalsIgnoreCase("ERROR_LDAP_CONNECTION_FAILED")) 
			key = "str.notes.protector.authtoken.problem.protectorproblem";                    
		else if(code.equalsIgnoreCase("ERROR_UNKNOWN_ERROR")) 
			key = "str.notes.protector.authtoken.problem.protectorproblem";   
		else if(code.equalsIgnoreCase("ERROR_USER_NOT_AUTHORIZED_FOR_THIS_FUNCTION"))
			key = "str.notes.protector.authtoken.problem.noaccess";
		else 
			key = "str.notes.protector.authtoken.problem.network";
		
			return key;
	}
}
