/*
 * Stand-in for the mail client's selection at the caret of an open document.
 */
package com.ibm.workplace.noteswc.selection.api;

public interface INotesCaretSelection {
}
