/*
 * Stand-in for the mail client's native CD record opening a hotspot: its type (4 file, 11 URL), flags and
 * data (a file's "internal name\0original name\0", a URL's "url\0").
 */
package com.ibm.domino.napi.c.struct;

public class CDHOTSPOTBEGIN extends CD {
    public CDHOTSPOTBEGIN(int signature, int type, int flags, byte[] data) {
        super(signature, join(body("wdw", type, flags, data == null ? 0 : data.length), data == null ? new byte[0] : data));
    }

    CDHOTSPOTBEGIN(byte[] bytes) {
        super(bytes);
    }

    public int getType() {
        return record.word(0);
    }

    public byte[] getData() {
        return record.data(8, record.word(6));
    }
}
