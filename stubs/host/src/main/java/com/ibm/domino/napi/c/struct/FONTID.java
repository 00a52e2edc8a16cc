/*
 * Stand-in for the mail client's native font id: a DWORD of one byte each, from the low end: face,
 * attributes (bit 0 bold), colour index and point size (stubs.host.mail.Cd).
 */
package com.ibm.domino.napi.c.struct;

import stubs.host.mail.Cd;

public final class FONTID {
    public static final int DEFAULT_FONT_ID = Cd.DEFAULT_FONT;

    private FONTID() {
    }
}
