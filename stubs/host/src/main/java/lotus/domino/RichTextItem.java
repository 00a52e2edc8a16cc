/*
 * Stand-in for the mail client's back-end API (lotus.domino): a rich text item (CD records, see
 * stubs.host.mail.Cd) and the attachments its file hotspots show.
 */
package lotus.domino;

import java.util.Vector;
import stubs.host.mail.Cd;
import stubs.host.mail.MailStore;

public class RichTextItem extends Item {
    RichTextItem(Document document, MailStore.Item item) {
        super(document, item);
    }

    public Vector getEmbeddedObjects() throws NotesException {
        Vector<EmbeddedObject> objects = new Vector<>();
        if (item.type() != MailStore.RICH_TEXT) return objects;
        for (Cd.Record r : Cd.records(item.value)) {
            if (r.isHotspotBegin() && r.word(0) == Cd.HOTSPOT_FILE) {
                String[] names = r.hotspotStrings();
                objects.add(new EmbeddedObject(this, names[0], names.length > 1 ? names[1] : names[0]));
            }
        }
        return objects;
    }

    /** The attachment of that internal name, or null. */
    public EmbeddedObject getEmbeddedObject(String name) throws NotesException {
        for (Object o : getEmbeddedObjects()) {
            if (((EmbeddedObject) o).getName().equals(name)) return (EmbeddedObject) o;
        }
        return null;
    }
}
