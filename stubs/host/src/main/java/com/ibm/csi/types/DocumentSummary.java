/*
 * Stand-in for the mail client's view-framework summary of a document: a row of the mail view, keyed by
 * its store and note id.
 */
package com.ibm.csi.types;

import com.ibm.csi.keys.IDocumentKey;
import com.ibm.notes.runtimemap.types.INotesDocumentStore;
import java.util.Objects;

public class DocumentSummary implements IDocumentKey {
    protected final INotesDocumentStore store;
    protected final String noteId;

    public DocumentSummary(INotesDocumentStore store, String noteId) {
        this.store = store;
        this.noteId = noteId;
    }

    @Override
    public String getUniqueId() {
        return noteId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentSummary && ((DocumentSummary) o).store == store && ((DocumentSummary) o).noteId.equals(noteId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(store, noteId);
    }
}
