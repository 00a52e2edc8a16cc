/*
 * Stand-in for the mail client's back-end API (lotus.domino): an item of a document.
 */
package lotus.domino;

import stubs.host.mail.Cd;
import stubs.host.mail.MailStore;

public class Item implements Base {
    final Document document;
    final MailStore.Item item;

    Item(Document document, MailStore.Item item) {
        this.document = document;
        this.item = item;
    }

    public String getName() throws NotesException {
        return item.name;
    }

    /** The value as text (texts joined, rich text as plain text). */
    public String getValueString() throws NotesException {
        return item.type() == MailStore.RICH_TEXT ? Cd.render(item.value, false) : String.join(";", item.texts());
    }

    @Override
    public void recycle() throws NotesException {
    }
}
