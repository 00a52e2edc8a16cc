package com.ibm.notes.java.init.linux;

import com.ibm.notes.java.init.NotesInitTerm;

/**
 * Linux start-up support of the client core: loads its library, and names the client's program directory,
 * given by the system property notes.path (default: the working directory).
 */
public class NotesInitTermGTK extends NotesInitTerm
{
    public NotesInitTermGTK()
    {
        loadLibrary();
    }

    @Override
    public String getNotesPath()
    {
        return System.getProperty("notes.path", System.getProperty("user.dir"));
    }
}
