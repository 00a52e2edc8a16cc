/*
 * Stand-in for the mail client's native CD record starting a picture (image header and segments follow).
 */
package com.ibm.domino.napi.c.struct;

import stubs.host.mail.Cd;

public class CDGRAPHIC extends CD {
    public CDGRAPHIC() {
        super(Cd.GRAPHIC, new byte[0]);
    }
}
