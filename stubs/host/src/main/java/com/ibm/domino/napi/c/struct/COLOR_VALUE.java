/*
 * Stand-in for the mail client's native colour value: flags and four one-byte components.
 */
package com.ibm.domino.napi.c.struct;

public class COLOR_VALUE {
    private final int flags, component1, component2, component3, component4;

    public COLOR_VALUE(int flags, int component1, int component2, int component3, int component4) {
        this.flags = flags;
        this.component1 = component1;
        this.component2 = component2;
        this.component3 = component3;
        this.component4 = component4;
    }

    byte[] toBytes() {
        return new byte[] { (byte) flags, (byte) (flags >> 8), (byte) component1, (byte) component2, (byte) component3,
                (byte) component4 };
    }
}
