/*
 * Stand-in for the mail client's back-end API (lotus.domino): a file attachment of a document, its bytes
 * held by the $FILE item of its internal name.
 */
package lotus.domino;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import stubs.host.mail.MailStore;

public class EmbeddedObject implements Base {
    public static final int EMBED_ATTACHMENT = 1454;
    private final RichTextItem parent;
    private final String name, source;

    EmbeddedObject(RichTextItem parent, String name, String source) {
        this.parent = parent;
        this.name = name;
        this.source = source;
    }

    public int getType() throws NotesException {
        return EMBED_ATTACHMENT;
    }

    /** The internal ($FILE) name. */
    public String getName() throws NotesException {
        return name;
    }

    /** The original file name. */
    public String getSource() throws NotesException {
        return source;
    }

    public RichTextItem getParent() throws NotesException {
        return parent;
    }

    public void extractFile(String path) throws NotesException {
        MailStore.Item i = parent.document.note.attachment(name);
        if (i == null) throw new NotesException("Attachment " + name + " is missing");
        try {
            Files.write(Paths.get(path), i.file);
        } catch (IOException e) {
            throw new NotesException("File " + path + " can't be written: " + e.getMessage());
        }
    }

    @Override
    public void recycle() throws NotesException {
    }
}
