/*
 * Stand-in for the mail client's native CD record of a run of text in one font (FONTID).
 */
package com.ibm.domino.napi.c.struct;

import stubs.host.mail.Cd;

public class CDTEXT extends CD {
    public CDTEXT(int fontId, String text) {
        super(Cd.text(fontId, text));
    }
}
