/*
 * Stand-in for the mail client's native CD record defining a paragraph style: its id.
 */
package com.ibm.domino.napi.c.struct;

public class CDPABDEFINITION extends CD {
    CDPABDEFINITION(byte[] bytes) {
        super(bytes);
    }

    public int getPABID() {
        return record.word(0);
    }
}
