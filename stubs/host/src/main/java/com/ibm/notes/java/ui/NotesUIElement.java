/*
 * Stand-in for the mail client's UI API: what the user works in (a document or a view).
 */
package com.ibm.notes.java.ui;

public interface NotesUIElement {
}
