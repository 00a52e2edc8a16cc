/*
 * Stand-in for the mail client's native CD record (one record of a rich text value), in the store's layout
 * (stubs.host.mail.Cd): the record's bytes, header included. create() copies a record out of the simulated
 * memory and picks its class by signature; write() copies it back.
 */
package com.ibm.domino.napi.c.struct;

import java.io.ByteArrayOutputStream;

import com.ibm.domino.napi.c.C;

import stubs.host.mail.Cd;

public abstract class CD {
    final byte[] bytes;

    CD(byte[] bytes) {
        this.bytes = bytes;
    }

    CD(int signature, byte[] body) {
        this(Cd.record(signature, body));
    }

    private static final class Raw extends CD {
        Raw(byte[] bytes) {
            super(bytes);
        }
    }

    public static CD create(long recordPointer, int recordType, long recordLength) {
        byte[] b = C.read(recordPointer, (int) recordLength);
        switch (recordType) {
        case Cd.BEGIN:
            return new CDBEGINRECORD(b);
        case Cd.END:
            return new CDENDRECORD(b);
        case Cd.PABDEFINITION:
            return new CDPABDEFINITION(b);
        case 0xFFAD: case 0xFF7E: case 0xFFA9:
            return new CDHOTSPOTBEGIN(b);
        case 0x00AE: case 0x007F: case 0x00AA:
            return new CDHOTSPOTEND(b);
        default:
            return new Raw(b);
        }
    }

    /** Offset of the body: the header's length by the signature WORD (see Cd). */
    int body() {
        int high = bytes[1] & 0xFF;
        return high == 0 ? 6 : high == 0xFF ? 4 : 2;
    }

    int word(int offset) {
        return Cd.word(bytes, body() + offset);
    }

    /** The record's length, header included, pad byte not. */
    public long getLength() {
        return bytes.length;
    }

    public int write(long address) {
        C.write(address, bytes);
        return bytes.length;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    /** Nothing to free: the record's bytes belong to the object (so freeing twice is harmless). */
    public void free() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + Integer.toHexString(Cd.word(bytes, 0)) + ", " + bytes.length + " bytes]";
    }

    /** A body of little-endian WORDs (w) and DWORDs (d), e.g. body("wd", 1, 2). */
    static byte[] body(String layout, long... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < (layout.charAt(i) == 'w' ? 2 : 4); b++) out.write((int) (values[i] >> 8 * b));
        }
        return out.toByteArray();
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
