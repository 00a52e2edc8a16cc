/*
 * Stand-in for the mail client's selection of the attachments of a mail in the reader pane.
 */
package com.ibm.workplace.noteswc.selection.api;

public interface INotesAttachmentSelection {
    INotesAttachment[] getAttachments();
}
