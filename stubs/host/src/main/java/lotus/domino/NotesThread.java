/*
 * Stand-in for the mail client's back-end API (lotus.domino): the thread initialisation of the client core.
 */
package lotus.domino;

public class NotesThread extends lotus.notes.NotesThread {
}
