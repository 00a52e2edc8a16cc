package com.ibm.notes.protector.util;

import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsException;
import com.ibm.rcp.accounts.AccountsManager;
import com.ibm.rcp.accounts.AccountsManagerFactory;
import com.ibm.rcp.csiviews.dialogbox.NavDialogBox;

import java.util.Arrays;

/**
 * Main accounts management component. It provides APIs to create, modify, delete and
 * retrieve accounts.
 * 
 */
public class ProtectorAccountManager {

	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static ProtectorAccountManager _this = null;

	private AccountsManager _accountsManager = AccountsManagerFactory.
	getAccountsManager();
	
	private static String EMPTY_STRING = "";
	
	/**
	 * Gets the singleton instance
	 * 
	 * @return ProtectorAccountManager
	 */
	public static ProtectorAccountManager getInstance() {
		if (_this == null)
			_this = new ProtectorAccountManager();
		return _this;
	}
	
	/*
	 * Private constructor
	 */
	private ProtectorAccountManager(){
		
	}
	
	/**
	 * Creates a new account.
	 * 
	 * @param server The server name
	 * @param userName The user name
	 * @param accountName The account name
	 * @param password The password
	 * @return an Account object representing the newly created account details
	 * @throws AccountsException When an account with same name already exists.
	 */
	public Account createAccount (String server,String userName, String accountName,char[] password) 
	throws AccountsException {
		/*
		 * Verify if there's already an account with the desired name.
		 */
		Account acct;
		// Account names are unique; an existing account with this name gives
		// AccountsException(105) and is left unchanged.
		if ((_accountsManager.getAccountByName(accountName)) == null) {
			acct = new Account();
			// Details and name are set before addAccount, so the account is stored complete.
			setAccountDetails(acct, server, userName, password);
			acct.setName(accountName);
			_accountsManager.addAccount(acct);
		} else {
			throw new AccountsException(105);
		}
		
		return acct;
	}
	
	private void setAccountDetails (Account account, String server, String userName, char[] password) {
		account.setProperty("username", userName);
		account.setProperty("server", EMPTY_STRING.equals(server) ? "http://"+account.getUID() : server);
		account.setProperty("type","HTTP");
		account.getLoginContext().setAccountPassword(password);
	}
	
	/**
	 * Deletes an account.
	 * 
	 * @param accountName The account to delete
	 * @throws AccountsException When an account with specified name is not found.
	 */
	public void deleteAccount(String accountName) throws AccountsException {
		// A missing name throws AccountsException(113) before anything is removed.
		Account	account = getAccountByName(accountName);
		_accountsManager.removeAccount(account.getUID());		
	}
	
	/**
	 * Modifies the account with supplied details. The user should make sure the
	 * server supplied is valid, and the username and password are valid for the
	 * specified server. It is the responsibility of consumers to verify the details
	 * provided and make sure the account can be modified.
	 * 
	 * @param accountName The original account
	 * @param newAccountName Alternate account name
	 * @param server The server name
	 * @param username The username
	 * @param password The password
	 * @return the Account instance representing the modifed account
	 * @throws AccountsException
	 */
	public Account modifyAccount(String accountName,
			String newAccountName, String server, String username,
			char[] password) throws AccountsException {
		Account account = getAccountByName(accountName);
		boolean sameValues = (accountName.equals(newAccountName) &&
				account.getProperty("username").equals(username) &&
				account.getProperty("server").equals(server) &&
				isSamePassword(account, password));
		if (!sameValues) {
			setAccountDetails(account, server, username, password);
			account.setName(newAccountName);
			_accountsManager.updateAccount(account);			
		}
		return account;
	}
	
	private boolean isSamePassword(Account account, char[] passwd) {
		if (account == null)
			return false;
		char[] orig = account.getLoginContext().getAccountPassword();
		// A missing stored password matches null or NavDialogBox.EMPTY_PASSWORD; otherwise both
		// must be non-null with equal contents.
		if (orig == null && passwd == null)
			return true;
		else if (orig == null && passwd != null) {
			return (Arrays.equals(passwd, NavDialogBox.EMPTY_PASSWORD));
		}
		else 
			return (orig != null && passwd != null 
					&& Arrays.equals(orig,passwd));
	}
	
	/**
	 * Gets the account with supplied name
	 * 
	 * @param accountName The account name
	 * @return {@code Account} instance representing the account
	 * @throws AccountsException When no accounts are found with specified name.
	 */
	public Account getAccountByName(String accountName) throws AccountsException {
		// Never returns null; absence throws code 113.
		Account account = _accountsManager.getAccountByName(accountName);
		if (account == null)
			throw new AccountsException(113);
		return account;
	}
	
}
