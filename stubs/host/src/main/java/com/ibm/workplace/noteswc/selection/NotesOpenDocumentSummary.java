/*
 * Stand-in for the mail client's summary of an open document: its address, its edit mode and the insertion
 * of HTML at its caret. The host's open documents are mails being written (the composer), in edit mode, and
 * the mail shown read-only in the mail view's preview (the reader pane); both are without a view context.
 */
package com.ibm.workplace.noteswc.selection;

import com.ibm.notes.java.api.data.NotesDocumentData;
import com.ibm.workplace.noteswc.NotesViewContext;
import com.ibm.workplace.noteswc.selection.api.INotesOpenDocument;
import java.util.function.Consumer;

public class NotesOpenDocumentSummary implements INotesOpenDocument {
    private final NotesDocumentData documentData;
    private final Consumer<String> htmlInserter;
    private final boolean inPreviewPane;
    private boolean editMode;

    public NotesOpenDocumentSummary(NotesDocumentData documentData, Consumer<String> htmlInserter) {
        this(documentData, htmlInserter, false);
    }

    public NotesOpenDocumentSummary(NotesDocumentData documentData, Consumer<String> htmlInserter, boolean inPreviewPane) {
        this.documentData = documentData;
        this.htmlInserter = htmlInserter;
        this.inPreviewPane = inPreviewPane;
        editMode = !inPreviewPane;
    }

    /** The stored document, null for a new one. */
    public NotesDocumentData getDocumentData() {
        return documentData;
    }

    public NotesViewContext getViewContext() {
        return null;
    }

    /** The file path of the document's database, null for a new document. */
    public String getFilePath() {
        return documentData == null ? null : documentData.getViewData().getDatabaseData().getFilePath();
    }

    public boolean isInPreviewPane() {
        return inPreviewPane;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /** Makes a document shown read-only writable. */
    public void setReadWrite(boolean readWrite) {
        editMode = readWrite;
    }

    /** Inserts the HTML at the caret (from any thread). */
    public void insertHtml(String html) {
        htmlInserter.accept(html);
    }

    /** Runs a client-core command in the document's window; the stand-in has no client core to run it. */
    public boolean runCommand(int command, boolean sync, boolean focus) {
        return false;
    }

    /** The client-core handle of the document's window; the stand-in's windows have none. */
    public long getFocusHandle() {
        return 0;
    }
}
