/*
 * Stand-in for the mail client's native CD record holding a segment of a picture's data.
 */
package com.ibm.domino.napi.c.struct;

import stubs.host.mail.Cd;

public class CDIMAGESEGMENT extends CD {
    public CDIMAGESEGMENT(byte[] data) {
        super(Cd.IMAGESEGMENT, join(body("w", data.length), data));
    }
}
