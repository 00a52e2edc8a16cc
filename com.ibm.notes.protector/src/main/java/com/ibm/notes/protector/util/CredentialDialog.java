/*
 * Collects a user name and password in a dialog and saves them, through ProtectorAccountManager,
 * as the account named ProtectorJob.PROTECTOR_ACCOUNT_NAME. A caller can set a user name with
 * setUsernameText before opening, so the field is filled in and focus goes to the password.
 * Invalid input closes the dialog, shows an error and opens it again. Cancelling sets the owning
 * job's errorMessage to NO_MESSAGE.
 */
package com.ibm.notes.protector.util;

import com.ibm.notes.protector.ProtectorPlugin;
import com.ibm.rcp.accounts.AccountsException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog asking the user for the credentials used for
 *         authentication
 * 
 * 
 */
public class CredentialDialog extends Dialog {
	private static final Logger _logger = Logger.getLogger(CredentialDialog.class.getName(), "com.ibm.notes.protector.protectormsgs");
	private Text userNameText,passwordText;
	/**
	 * Job whose errorMessage is set on cancel.
	 */
	private ProtectorJob protectorJob ;
	// Stores user name entered by user
	private String username;

	public CredentialDialog(Shell parentShell, ProtectorJob protectorJob) {
		super(parentShell);
		this.protectorJob = protectorJob;
	}
	
	protected void configureShell (Shell shell) {						
		shell.setText(ProtectorPlugin.getResourceString("str.notes.protector.creddialog.title"));
		super.configureShell(shell);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite)super.createDialogArea(parent);
		GridLayout gl = (GridLayout) area.getLayout();
		// Two columns, so widgets pair up row by row: name label with name text, a blank cell with
		// the example label, then password label with password text.
		gl.numColumns =2;
		area.setLayout(gl);
				
		GridData userNameTextLabelGridData = new GridData();
		Label userNameTextLabel =  new Label(area, SWT.NONE);
		userNameTextLabel.setText(ProtectorPlugin.getResourceString("str.notes.protector.creddialog.username.title"));
		userNameTextLabel.setLayoutData(userNameTextLabelGridData);
		
		userNameText = new Text(area,SWT.BORDER);		
		GridData userNametextGridData = new GridData();
		userNametextGridData.widthHint = 200;
		userNameText.setLayoutData(userNametextGridData);
		
		Label blankLabel = new Label(area, SWT.NONE);
		blankLabel.setLayoutData(new GridData());
		
		Label exampleUsernameLabel = new Label(area, SWT.NONE);
		GridData exampleUsernameGridData = new GridData();
		exampleUsernameGridData.widthHint = 200;
		exampleUsernameLabel.setText(ProtectorPlugin.getResourceString("str.notes.protector.creddialog.exampleusername"));
		exampleUsernameLabel.setLayoutData(exampleUsernameGridData);
		
		GridData passwordTextLabelGridData = new GridData();
		Label passwordTextLabel =  new Label(area, SWT.NONE);
		passwordTextLabel.setText(ProtectorPlugin.getResourceString("str.notes.protector.creddialog.password.title"));
		passwordTextLabel.setLayoutData(passwordTextLabelGridData);
		
		passwordText = new Text(area,SWT.BORDER);		
		GridData passwordtextGridData = new GridData();
		passwordtextGridData.widthHint = 200;
		passwordText.setLayoutData(passwordtextGridData);
		passwordText.setEchoChar('*');
		
		// Prefilled name means only the password is left to type, so focus skips to it.
		if(null != username){
			userNameText.setText(username);
			passwordText.setFocus();
			
		}
		
		return area;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		Button loginButton = getButton(IDialogConstants.OK_ID);
		loginButton.setText(ProtectorPlugin.getResourceString("str.notes.protector.creddialog.ok.button"));
	}
	/**
	 * Gets values from user from the authentication dialog box and sets up account 
	 */
	@Override
	protected void okPressed() {
		String errorMesg = null;
		String username = userNameText.getText();
		String password = passwordText.getText();
		// A name is rejected if blank or if it has an inner space after trimming: " alice " passes
		// as "alice", "al ice" fails.
		if (null == username || username.trim().equals("") || username.trim().contains(" ")){
			errorMesg = ProtectorPlugin.getResourceString("str.notes.protector.nousername");
		}
		else if(null == password || password.trim().equals("")){
			errorMesg = ProtectorPlugin.getResourceString("str.notes.protector.nopassword");
		}
		else{
			// Leading and trailing spaces are dropped from the password as well as the name before
			// saving.
			username = username.trim();
			password = password.trim();
			
			if(_logger.isLoggable(Level.INFO)){
				_logger.log(Level.INFO, "username, entered by user in dialog box, is: "+username);				
			}
			try {
				ProtectorAccountManager accntManager = ProtectorAccountManager.getInstance();
				accntManager.createAccount("", username,ProtectorJob.PROTECTOR_ACCOUNT_NAME,password.toCharArray());
				
			} catch (AccountsException accountsException) {
				if (_logger.isLoggable(Level.SEVERE)){
					_logger.log(Level.SEVERE, "Could not setup account using information from user",accountsException);
				}
			}
			
		}
		// The dialog is closed first even on error; open() below then builds a new dialog area, so
		// the fields start again from the username field, not from what was typed.
		super.okPressed();
		if(null != errorMesg){
			MessageDialog.openError(getParentShell(), "Invalid Credentials", errorMesg);
			open();
		}
	}
	
	@Override
	protected void cancelPressed() {
		// BrowserJob shows no warning dialog when errorMessage equals NO_MESSAGE, so cancelling
		// stays silent.
		protectorJob.errorMessage = ProtectorJob.NO_MESSAGE;
		super.cancelPressed();
	}
	
	protected void setUsernameText(String username){
		this.username = username;
	}
}
