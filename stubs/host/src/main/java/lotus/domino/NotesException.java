/*
 * Stand-in for the mail client's back-end API (lotus.domino): the checked exception of every call.
 */
package lotus.domino;

public class NotesException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotesException(String message) {
        super(message);
    }
}
