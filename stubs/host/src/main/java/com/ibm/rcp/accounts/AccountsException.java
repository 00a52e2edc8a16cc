/*
 * Stand-in for the mail client's accounts error, carrying its code (e.g. 105: the account exists, 113: no
 * such account).
 */
package com.ibm.rcp.accounts;

public class AccountsException extends Exception {
    private static final long serialVersionUID = 1L;

    public AccountsException(int code) {
        super("accounts error " + code);
    }
}
