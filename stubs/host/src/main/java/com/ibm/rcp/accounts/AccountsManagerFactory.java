/*
 * Stand-in for the mail client's accounts manager factory: hands out the one accounts manager.
 */
package com.ibm.rcp.accounts;

public class AccountsManagerFactory {
    private static AccountsManager manager;

    public static synchronized AccountsManager getAccountsManager() {
        if (manager == null) manager = new AccountsManager();
        return manager;
    }
}
