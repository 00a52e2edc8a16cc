/*
 * Stand-in for the mail client's native CD record describing a picture: its type (1 gif, 2 jpeg, 3 bmp,
 * 4 png), size, data size and number of segments.
 */
package com.ibm.domino.napi.c.struct;

import stubs.host.mail.Cd;

public class CDIMAGEHEADER extends CD {
    public CDIMAGEHEADER(int imageType, int width, int height, int imageDataSize, int segmentCount, int flags, int reserved) {
        super(Cd.IMAGEHEADER, body("wwwdwdd", imageType, width, height, imageDataSize, segmentCount, flags, reserved));
    }
}
