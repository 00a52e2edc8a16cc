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
    final Cd.Record record;

    CD(byte[] bytes) {
        record = new Cd.Record(bytes);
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
        default:
            CD raw = new Raw(b);
            return raw.record.isHotspotBegin() ? new CDHOTSPOTBEGIN(b) : raw.record.isHotspotEnd() ? new CDHOTSPOTEND(b) : raw;
        }
    }

    /** The record's length, header included, pad byte not. */
    public long getLength() {
        return record.bytes.length;
    }

    public int write(long address) {
        C.write(address, record.bytes);
        return record.bytes.length;
    }

    public byte[] getBytes() {
        return record.bytes.clone();
    }

    /** Nothing to free: the record's bytes belong to the object (so freeing twice is harmless). */
    public void free() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + Integer.toHexString(Cd.word(record.bytes, 0)) + ", " + record.bytes.length + " bytes]";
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
