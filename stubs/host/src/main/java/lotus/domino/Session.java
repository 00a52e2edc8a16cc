/*
 * Stand-in for the mail client's back-end API (lotus.domino): a session of the current user on the mail
 * store. The user and the environment come from the store's settings (see stubs.host.mail.MailStore).
 */
package lotus.domino;

import stubs.host.mail.MailStore;

public class Session implements Base {
    private final MailStore store = MailStore.get();

    /** The store keeps bodies as rich text only, so there is no MIME to convert. */
    public void setConvertMime(boolean convertMime) {
    }

    /** The setting of that name (e.g. MailFile), "" when it is unset. */
    public String getEnvironmentString(String name, boolean system) throws NotesException {
        return store.setting(name);
    }

    public Database getDatabase(String server, String path) throws NotesException {
        MailStore.Db db = store.database(path, false);
        if (db == null) throw new NotesException("Database " + path + " does not exist");
        return new Database(db);
    }

    public String getCommonUserName() throws NotesException {
        return store.setting("CommonUserName");
    }

    public Name getUserNameObject() throws NotesException {
        return new Name(store.setting("InternetAddress"));
    }

    @Override
    public void recycle() throws NotesException {
    }
}
