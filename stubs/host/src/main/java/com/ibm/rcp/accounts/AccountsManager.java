/*
 * Stand-in for the mail client's accounts manager: a store of accounts by name, kept in accounts.properties
 * in the host's state location so that the accounts survive a restart; the settings account.<name>.<key>
 * add or change accounts at start.
 */
package com.ibm.rcp.accounts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;

public class AccountsManager {
    private final File file = Platform.getStateLocation(FrameworkUtil.getBundle(AccountsManager.class))
            .append("accounts.properties").toFile();
    private final Map<String, Account> accounts = new LinkedHashMap<>();

    AccountsManager() {
        Properties p = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        // keys: <uid>.name, <uid>.password, <uid>.property.<key>
        for (String key : p.stringPropertyNames()) {
            String uid = key.substring(0, key.indexOf('.'));
            Account a = accounts.computeIfAbsent(uid, u -> new Account());
            a.setUID(uid);
            String field = key.substring(uid.length() + 1);
            if (field.equals("name")) a.setName(p.getProperty(key));
            else if (field.equals("password")) a.getLoginContext().setAccountPassword(p.getProperty(key).toCharArray());
            else a.setProperty(field.substring("property.".length()), p.getProperty(key));
        }
        // properties of accounts given as settings account.<name>.<key>=<value> (e.g. by the start command)
        for (String key : System.getProperties().stringPropertyNames()) {
            String[] part = key.split("\\.", 3);
            if (part.length < 3 || !part[0].equals("account")) continue;
            Account a = getAccountByName(part[1]);
            if (a == null) {
                a = new Account();
                a.setName(part[1]);
                accounts.put(a.getUID(), a);
            }
            a.setProperty(part[2], System.getProperty(key));
        }
    }

    /** The account of that name, or null. */
    public synchronized Account getAccountByName(String name) {
        for (Account a : accounts.values()) {
            if (name.equals(a.getName())) return a;
        }
        return null;
    }

    public synchronized void addAccount(Account account) throws AccountsException {
        if (getAccountByName(account.getName()) != null) throw new AccountsException(105);
        accounts.put(account.getUID(), account);
        save();
    }

    public synchronized void updateAccount(Account account) throws AccountsException {
        if (!accounts.containsKey(account.getUID())) throw new AccountsException(113);
        accounts.put(account.getUID(), account);
        save();
    }

    public synchronized void removeAccount(String uid) throws AccountsException {
        if (accounts.remove(uid) == null) throw new AccountsException(113);
        save();
    }

    private void save() {
        Properties p = new Properties();
        for (Account a : accounts.values()) {
            String uid = a.getUID();
            if (a.getName() != null) p.setProperty(uid + ".name", a.getName());
            if (a.getAccountPassword() != null) p.setProperty(uid + ".password", new String(a.getAccountPassword()));
            for (String key : a.properties.stringPropertyNames()) {
                p.setProperty(uid + ".property." + key, a.getProperty(key));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "accounts of the mail client stand-in");
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}
