/*
 * Stand-in for the mail client's native CD record closing a hotspot.
 */
package com.ibm.domino.napi.c.struct;

public class CDHOTSPOTEND extends CD {
    public CDHOTSPOTEND(int signature) {
        super(signature, new byte[0]);
    }

    CDHOTSPOTEND(byte[] bytes) {
        super(bytes);
    }
}
