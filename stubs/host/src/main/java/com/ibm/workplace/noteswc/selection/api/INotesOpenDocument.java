/*
 * Stand-in for the mail client's open document (a mail shown in the reader pane or its own window).
 */
package com.ibm.workplace.noteswc.selection.api;

public interface INotesOpenDocument {
}
