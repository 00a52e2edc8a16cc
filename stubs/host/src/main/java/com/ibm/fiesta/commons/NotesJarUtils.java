/*
 * Stand-in for the mail client's back-end helpers: releases back-end objects.
 */
package com.ibm.fiesta.commons;

import lotus.domino.Base;
import lotus.domino.NotesException;

public final class NotesJarUtils {
    private NotesJarUtils() {
    }

    /** Recycles each object that is not null; a failure to recycle one is ignored. */
    public static void release(Base[] objects) {
        for (Base b : objects) {
            try {
                if (b != null) b.recycle();
            } catch (NotesException e) {
                // released as far as it goes
            }
        }
    }
}
