/*
 * Stand-in for the mail client's native CD record naming the paragraph style of the paragraph it starts.
 */
package com.ibm.domino.napi.c.struct;

import stubs.host.mail.Cd;

public class CDPABREFERENCE extends CD {
    public CDPABREFERENCE(int pabId) {
        super(Cd.PABREFERENCE, body("w", pabId));
    }
}
