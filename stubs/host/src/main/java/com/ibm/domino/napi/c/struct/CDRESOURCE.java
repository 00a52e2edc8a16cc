/*
 * Stand-in for the mail client's native CD record of a resource a hotspot points at (e.g. a URL): flags,
 * type, class, the lengths of its parts, and its data.
 */
package com.ibm.domino.napi.c.struct;

public class CDRESOURCE extends CD {
    public CDRESOURCE(int signature, int flags, int type, int resourceClass, int length1, int serverHintLength,
            int fileHintLength, byte[] data) {
        super(signature, join(body("dwwwww", flags, type, resourceClass, length1, serverHintLength, fileHintLength), data));
    }
}
