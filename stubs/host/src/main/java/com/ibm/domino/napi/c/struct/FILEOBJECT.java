/*
 * Stand-in for the mail client's native file object, the value of a $FILE item after its type WORD: name
 * length WORD, file size DWORD, the (internal) file name (stubs.host.mail.Cd).
 */
package com.ibm.domino.napi.c.struct;

import com.ibm.domino.napi.c.C;

import stubs.host.mail.Cd;

public class FILEOBJECT {
    private final long address;

    public FILEOBJECT(long address) {
        this.address = address;
    }

    public String getFilename() {
        return Cd.fromLmbcs(C.read(address + 6, C.getWord(address)), 0, C.getWord(address));
    }
}
