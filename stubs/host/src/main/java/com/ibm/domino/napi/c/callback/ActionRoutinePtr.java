/*
 * Stand-in for the mail client's native callback for each CD record of a rich text value (0: go on).
 */
package com.ibm.domino.napi.c.callback;

public interface ActionRoutinePtr {
    long callback(long recordPointer, int recordType, long recordLength);
}
