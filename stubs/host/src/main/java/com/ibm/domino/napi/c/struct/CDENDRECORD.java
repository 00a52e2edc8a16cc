/*
 * Stand-in for the mail client's native CD record closing a bracket of records (e.g. a hotspot): its version and
 * the signature of the bracketed record.
 */
package com.ibm.domino.napi.c.struct;

import stubs.host.mail.Cd;

public class CDENDRECORD extends CD {
    public CDENDRECORD(int version, int signature) {
        super(Cd.END, body("ww", version, signature));
    }

    CDENDRECORD(byte[] bytes) {
        super(bytes);
    }

    /** The bracketed signature as a signed WORD (0xFFAD gives -83). */
    public int getSignature() {
        return (short) record.word(2);
    }
}
