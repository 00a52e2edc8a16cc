/*
 * Stand-in for the mail client's native CD record starting a paragraph.
 */
package com.ibm.domino.napi.c.struct;

import stubs.host.mail.Cd;

public class CDPARAGRAPH extends CD {
    public CDPARAGRAPH() {
        super(Cd.paragraph());
    }
}
