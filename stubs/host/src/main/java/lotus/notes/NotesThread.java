/*
 * Stand-in for the mail client's back-end thread class (lotus.notes): a thread must be initialised for the
 * client core before it uses the back-end API. The stand-in store is plain Java, so there is nothing to set up.
 */
package lotus.notes;

public class NotesThread extends Thread {
    public static void sinitThread() {
    }

    public static void stermThread() {
    }
}
