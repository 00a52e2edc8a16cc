/*
 * Loads the SPSearch native library when the class initializes, and exposes its search entry point
 * plus a helper that turns a count of seconds into a Date.
 */
package com.ibm.notes.search.spotlight;

import com.ibm.rcp.search.engines.results.SearchResultPage;

import java.util.Date;

public class NativeFunction {

    static {
        try {
            System.loadLibrary("SPSearch");
        } catch (Throwable e) {
            // A load failure is only printed, so the class still initializes, and the error shows
            // up as an UnsatisfiedLinkError on the first query call.
            e.printStackTrace();
        }
    }

    public static native SearchResultPage query(String query,
            int firstResult, int numResults, int locationMask, int sortOrder);

    /**
     * Converts a timestamp in seconds to a Date.
     */
    public static Date convertDate(long longdate) {
        // Date takes milliseconds, so seconds are scaled by 1000; for example, 90 becomes 90000.
        return new Date(longdate * 1000L);
    }

}
