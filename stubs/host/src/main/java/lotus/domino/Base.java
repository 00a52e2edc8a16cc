/*
 * Stand-in for the mail client's back-end API (lotus.domino): what every back-end object has.
 */
package lotus.domino;

public interface Base {
    /** Frees the object's native memory; the stand-in's objects hold none. */
    void recycle() throws NotesException;
}
