/*
 * Stand-in for the mail client's native walk over the CD records of a rich text value (stubs.host.mail.Cd).
 */
package com.ibm.domino.napi.c;

import com.ibm.domino.napi.c.callback.ActionRoutinePtr;

import stubs.host.mail.Cd;

public final class Ods {
    private Ods() {
    }

    /** Calls back with the address, signature and length of each record of the value the BLOCKID names. */
    public static void EnumCompositeBuffer(long valueBlockIdPointer, long valueLength, ActionRoutinePtr callback) {
        if (valueBlockIdPointer == 0 || valueLength <= 2) return;
        long address = Os.OSLockBlock(valueBlockIdPointer);
        long record = address + 2;
        for (Cd.Record r : Cd.records(C.read(address, (int) valueLength))) {
            if (callback.callback(record, r.sig, r.bytes.length) != 0) return;
            record += r.bytes.length + (r.bytes.length & 1);
        }
    }
}
