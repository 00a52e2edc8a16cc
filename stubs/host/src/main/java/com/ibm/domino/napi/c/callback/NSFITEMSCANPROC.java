/*
 * Stand-in for the mail client's native callback for each item of a note (0: go on).
 */
package com.ibm.domino.napi.c.callback;

public interface NSFITEMSCANPROC {
    long callback(int itemFlags, int summaryValueCount, String itemName, long valueLength, long routineParameter);
}
