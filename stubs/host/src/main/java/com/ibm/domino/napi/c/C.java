/*
 * Stand-in for the mail client's native C memory access: a simulated memory of blocks (zeroed when
 * allocated, never reused) at addresses between 64K and 2^31, little-endian. An address outside every
 * block is a fault (IllegalArgumentException).
 */
package com.ibm.domino.napi.c;

import java.util.Map;
import java.util.TreeMap;

public final class C {
    private static final TreeMap<Long, byte[]> BLOCKS = new TreeMap<>();
    private static long next = 0x10000;

    private C() {
    }

    /** Allocates size zeroed bytes; their address. */
    public static synchronized long malloc(int size) {
        long address = next;
        BLOCKS.put(address, new byte[Math.max(size, 1)]);
        next += (size + 31) & ~15;
        if (next >= 1L << 31) throw new IllegalStateException("simulated memory is full");
        return address;
    }

    /** The block holding address..address+length, and the offset of address in it. */
    private static Map.Entry<Long, byte[]> block(long address, int length) {
        Map.Entry<Long, byte[]> e = BLOCKS.floorEntry(address);
        if (address <= 0 || length < 0 || e == null || address - e.getKey() + length > e.getValue().length) {
            throw new IllegalArgumentException("no memory at " + address + " for " + length + " bytes");
        }
        return e;
    }

    public static synchronized void memset(int address, int offset, byte value, int count) {
        Map.Entry<Long, byte[]> e = block(address + (long) offset, count);
        int from = (int) (address + (long) offset - e.getKey());
        java.util.Arrays.fill(e.getValue(), from, from + count, value);
    }

    public static synchronized void readByteArray(byte[] dest, int destOffset, long source, int sourceOffset, int length) {
        Map.Entry<Long, byte[]> e = block(source + sourceOffset, length);
        System.arraycopy(e.getValue(), (int) (source + sourceOffset - e.getKey()), dest, destOffset, length);
    }

    public static byte[] read(long address, int length) {
        byte[] bytes = new byte[length];
        readByteArray(bytes, 0, address, 0, length);
        return bytes;
    }

    public static synchronized void write(long address, byte[] bytes) {
        Map.Entry<Long, byte[]> e = block(address, bytes.length);
        System.arraycopy(bytes, 0, e.getValue(), (int) (address - e.getKey()), bytes.length);
    }

    public static int getWord(long address) {
        byte[] b = read(address, 2);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
    }

    public static long getDWord(long address) {
        return getWord(address) | (long) getWord(address + 2) << 16;
    }

    public static void putWord(long address, int value) {
        write(address, new byte[] { (byte) value, (byte) (value >> 8) });
    }

    public static void putDWord(long address, long value) {
        putWord(address, (int) value);
        putWord(address + 2, (int) (value >> 16));
    }
}
