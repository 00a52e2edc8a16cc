/*
 * Stand-in for the mail client's attachment of an open document: its file name, saved to a file from the
 * document's attachment of that name (through the mail store's back-end API).
 */
package com.ibm.workplace.noteswc.selection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.ibm.workplace.noteswc.selection.api.INotesAttachment;
import com.ibm.workplace.noteswc.selection.api.INotesOpenDocument;

import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.RichTextItem;

public class NotesFileAttachment implements INotesAttachment {
    private final NotesOpenDocumentSummary document;
    private final String name;

    public NotesFileAttachment(NotesOpenDocumentSummary document, String name) {
        this.document = document;
        this.name = name;
    }

    public NotesOpenDocumentSummary getOpenDocument() {
        return document;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getTempFile() {
        try {
            return File.createTempFile("notesatt", null);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public File saveFile(String path) {
        try {
            Document doc = document.getDocumentData().open(NotesFactory.createSession());
            List<Object> objects = new ArrayList<Object>(doc.getEmbeddedObjects());
            for (Object item : doc.getItems()) {
                if (item instanceof RichTextItem) objects.addAll(((RichTextItem) item).getEmbeddedObjects());
            }
            for (Object o : objects) {
                EmbeddedObject object = (EmbeddedObject) o;
                if (name.equals(object.getSource())) {
                    object.extractFile(path);
                    return new File(path);
                }
            }
        } catch (NotesException e) {
            // not found
        }
        return null;
    }

    @Override
    public INotesOpenDocument getDocument() {
        return document;
    }

    @Override
    public boolean testAttribute(Object target, String name, String value) {
        return false;
    }
}
