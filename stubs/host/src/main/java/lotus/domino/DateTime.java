/*
 * Stand-in for the mail client's back-end API (lotus.domino): a date and time.
 */
package lotus.domino;

import java.text.DateFormat;
import java.util.Date;

public class DateTime implements Base {
    private final long millis;

    DateTime(long millis) {
        this.millis = millis;
    }

    /** The time in the local time zone and format. */
    public String getLocalTime() throws NotesException {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(millis));
    }

    @Override
    public void recycle() throws NotesException {
    }
}
