/*
 * Stand-in for the mail client's back-end API (lotus.domino): a user name with its Internet address.
 */
package lotus.domino;

public class Name implements Base {
    private final String addr821;

    Name(String addr821) {
        this.addr821 = addr821;
    }

    public String getAddr821() throws NotesException {
        return addr821;
    }

    @Override
    public void recycle() throws NotesException {
    }
}
