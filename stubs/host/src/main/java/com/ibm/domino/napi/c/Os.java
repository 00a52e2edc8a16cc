/*
 * Stand-in for the mail client's native OS functions: network paths and memory pools. A pool handle is
 * the address of its memory; a block id (BLOCKID) names a pool and an offset in it.
 */
package com.ibm.domino.napi.c;

public final class Os {
    private Os() {
    }

    /** "server!!file", or the file alone for a local database. */
    public static String OSPathNetConstruct(String port, String server, String file) {
        return server == null || server.isEmpty() ? file : server + "!!" + file;
    }

    public static long OSMemAlloc(short type, int size) {
        return C.malloc(size);
    }

    /** The address of the block that the BLOCKID at blockIdPointer names. */
    public static long OSLockBlock(long blockIdPointer) {
        return C.getDWord(blockIdPointer) + C.getWord(blockIdPointer + 4);
    }

    public static void OSUnlockBlock(long blockIdPointer) {
    }
}
