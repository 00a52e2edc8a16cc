/*
 * Stand-in for the mail client's native CD record opening a bracket of records (e.g. a hotspot): its version and
 * the signature of the bracketed record.
 */
package com.ibm.domino.napi.c.struct;

import stubs.host.mail.Cd;

public class CDBEGINRECORD extends CD {
    public CDBEGINRECORD(int version, int signature) {
        super(Cd.BEGIN, body("ww", version, signature));
    }

    CDBEGINRECORD(byte[] bytes) {
        super(bytes);
    }

    /** The bracketed signature as a signed WORD (0xFFAD gives -83). */
    public int getSignature() {
        return (short) record.word(2);
    }
}
