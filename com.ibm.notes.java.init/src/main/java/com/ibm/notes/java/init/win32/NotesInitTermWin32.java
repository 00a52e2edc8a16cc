package com.ibm.notes.java.init.win32;

import com.ibm.notes.java.init.NotesInitTerm;

/**
 * Windows start-up support of the client core: loads its library, and names the client's program directory,
 * given by the system property notes.path (default: the working directory).
 */
public class NotesInitTermWin32 extends NotesInitTerm
{
    public NotesInitTermWin32()
    {
        loadLibrary();
    }

    @Override
    public String getNotesPath()
    {
        return System.getProperty("notes.path", System.getProperty("user.dir"));
    }
}
