/*
 * Stand-in for the mail client's native block id: a struct in the simulated memory (at pointer) naming a
 * pool (DWORD) and a block in it (WORD). new BLOCKID() allocates a zeroed one; BLOCKID(pointer) is a
 * cursor on an existing one.
 */
package com.ibm.domino.napi.c.struct;

import com.ibm.domino.napi.c.C;

public class BLOCKID {
    public long pointer;

    public BLOCKID() {
        pointer = C.malloc(8);
    }

    public BLOCKID(long pointer) {
        this.pointer = pointer;
    }

    public void setPool(long pool) {
        C.putDWord(pointer, pool);
    }

    public void setBlock(short block) {
        C.putWord(pointer + 4, block);
    }

    /** Nothing to free: the simulated memory is never reused (so freeing twice is harmless). */
    public void free() {
    }

    @Override
    public String toString() {
        return "BLOCKID@" + pointer + "[" + C.getDWord(pointer) + "," + C.getWord(pointer + 4) + "]";
    }
}
