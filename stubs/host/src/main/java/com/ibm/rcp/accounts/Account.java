/*
 * Stand-in for the mail client's account: a named set of properties with a password, identified by a UID
 * that is assigned on creation.
 */
package com.ibm.rcp.accounts;

import java.util.Properties;
import java.util.UUID;

public class Account {
    private String uid = UUID.randomUUID().toString();
    private String name;
    final Properties properties = new Properties();
    private final LoginContext loginContext = new LoginContext();

    /** Holds the account's password. */
    public static class LoginContext {
        private char[] password;

        public void setAccountPassword(char[] password) {
            this.password = password;
        }

        public char[] getAccountPassword() {
            return password;
        }
    }

    public String getUID() {
        return uid;
    }

    void setUID(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public LoginContext getLoginContext() {
        return loginContext;
    }

    public char[] getAccountPassword() {
        return loginContext.getAccountPassword();
    }

    @Override
    public String toString() {
        return "Account[" + name + ", " + uid + ", " + properties + "]";
    }
}
