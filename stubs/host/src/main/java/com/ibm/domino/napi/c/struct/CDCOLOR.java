/*
 * Stand-in for the mail client's native CD record of a colour (of the hotspot text around it).
 */
package com.ibm.domino.napi.c.struct;

import stubs.host.mail.Cd;

public class CDCOLOR extends CD {
    public CDCOLOR(COLOR_VALUE color) {
        super(Cd.COLOR, color.toBytes());
    }
}
