/*
 * Stand-in for the mail client's UI API: a view (list of documents) the user works in.
 */
package com.ibm.notes.java.ui.views;

import com.ibm.notes.java.ui.NotesUIElement;

public class NotesUIView implements NotesUIElement {
}
