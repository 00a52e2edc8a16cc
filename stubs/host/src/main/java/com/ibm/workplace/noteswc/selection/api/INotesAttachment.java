/*
 * Stand-in for the mail client's selected attachment: its name, and its bytes written to a file.
 */
package com.ibm.workplace.noteswc.selection.api;

import java.io.File;

public interface INotesAttachment {
    String getName();

    /** A new empty temporary file to save the attachment into. */
    File getTempFile();

    /** Writes the attachment to that path; the file, or null when it failed. */
    File saveFile(String path);

    INotesOpenDocument getDocument();

    boolean testAttribute(Object target, String name, String value);
}
