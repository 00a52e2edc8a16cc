/*
 * Stand-in for the mail client's back-end API (lotus.domino): creates sessions on the mail store.
 */
package lotus.domino;

public class NotesFactory {
    public static Session createSession() throws NotesException {
        return new Session();
    }
}
