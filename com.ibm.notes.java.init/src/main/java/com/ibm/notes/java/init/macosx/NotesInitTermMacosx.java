package com.ibm.notes.java.init.macosx;

import com.ibm.notes.java.init.NotesInitTerm;

/**
 * macOS start-up support of the client core: loads its library, and names the client's program directory,
 * given by the system property notes.path (default: the working directory).
 */
public class NotesInitTermMacosx extends NotesInitTerm
{
    public NotesInitTermMacosx()
    {
        loadLibrary();
    }

    @Override
    public String getNotesPath()
    {
        return System.getProperty("notes.path", System.getProperty("user.dir"));
    }
}
