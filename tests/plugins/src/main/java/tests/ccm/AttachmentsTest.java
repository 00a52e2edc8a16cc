/*
 * Exercises the attachment side of the library plug-in against the stub mail store: it lists and
 * extracts attachments, offers a loose attachment in the picker, and replaces attachments with
 * links in the stored body. It also edits rich text through the document API and checks the file
 * icon lookup. Mails, entries, commands and the picker all come from the shared Library helpers.
 * After each test, every dialog except the main window is closed so that a failure does not block
 * the next test.
 */
package tests.ccm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.ImageLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.notes.client.ccm.Activator;
import com.ibm.notes.client.ccm.nsf.Database;
import com.ibm.notes.client.ccm.nsf.Document;
import com.ibm.notes.client.ccm.nsf.Item;
import com.ibm.notes.client.ccm.nsf.RichTextItem;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.notes.client.ccm.selection.NotesViewFileAttachment;
import com.ibm.notes.client.ccm.util.FileIconUtils;
import com.ibm.workplace.noteswc.selection.NotesFileAttachment;

import stubs.host.mail.Cd;
import stubs.host.mail.MailStore;
import tests.Ui;

/** Reading the attachments of selected mails, and replacing them with links in the stored mail. */
class AttachmentsTest {
    @AfterEach
    void closeDialogs() {
        // A test that fails while a picker or message is open would otherwise leave a modal shell
        // behind for the next test.
        Library.closeDialogs();
    }

    @Test
    void listsAndExtractsTheAttachmentsOfASelectedMail() throws Exception {
        // Attachments are given as name and bytes pairs; the umlaut name and the -1 byte check
        // that names and binary content survive.
        MailStore.Note mail = Library.mail("Two files", "plän.txt", "the plan".getBytes(), "data.bin", new byte[] { 0, 1, 2, -1 });
        // The array follows the order in which the attachments were added to the mail.
        NotesViewFileAttachment[] attachments = NotesViewFileAttachment.create(Library.entry(mail));
        assertEquals(2, attachments.length);
        assertEquals("plän.txt", attachments[0].getName());
        assertEquals("Body", attachments[1].getItemName());
        File file = attachments[1].getTempFile();
        // Saving to the temp file's own path must return that same file.
        assertEquals(file, attachments[1].saveFile(file.getPath()));
        assertArrayEquals(new byte[] { 0, 1, 2, -1 }, Files.readAllBytes(file.toPath()));
        file.delete();
    }

    @Test
    void anAttachmentWithoutAnOpenDocumentIsOfferedInThePicker() throws Exception {
        Library.start();
        // A file attachment with a null document has no open mail, yet it must still appear as the
        // picker's first row.
        Library.runCommand(LibraryTest.SAVE, new StructuredSelection(new NotesFileAttachment(null, "loose.txt")));
        Browser picker = Library.picker();
        // evaluate must run on the UI thread; rename0 is the name field of the first row.
        assertEquals("loose.txt", Ui.ui(() -> picker.evaluate("return document.getElementById('rename0').value")));
        // Cancel closes the picker so that nothing is uploaded.
        Library.click(picker, "document.getElementById('cancel').click()");
    }

    @Test
    void replacingWithLinksWritesIconNameAndLinksIntoTheStoredBodyAndRemovesTheFiles() throws Exception {
        Library.start();
        Activator.getDefault().getPluginPreferences().setValue(Preferences.enableReplaceWithLink, "true");
        // Preferences.load rereads the plug-in preferences, so the option is in effect only from
        // here on.
        Preferences.load();
        // Real icon PNG bytes stand as the first attachment, so the image records counted below
        // come from the replacement.
        byte[] png = FileIconUtils.getFileIcon("x.png");
        MailStore.Note mail = Library.mail("Replace", "chärt.png", png, "notes.txt", "n".getBytes());
        Library.runCommand(LibraryTest.SAVE, new StructuredSelection(Library.entry(mail)));
        // The script picks library value '1', ticks replace and presses OK; the files are then
        // expected in the team folder.
        Library.click(Library.picker(), "document.getElementById('library').value = '1';"
                + "document.getElementById('replace').click(); document.getElementById('ok').click()");
        // The stored mail loses its $FILE items only after the upload and rewrite finish, so this
        // waits up to 30 s.
        assertTrue(Ui.waitFor(() -> Library.attachments(mail).isEmpty(), 30000), "the $FILE items are gone");
        assertTrue(Library.files("team").containsAll(List.of("chärt.png", "notes.txt")));

        List<String> texts = new ArrayList<>(), links = new ArrayList<>();
        int images = 0;
        // Walks the composite records of the rewritten Body item in stored order.
        for (Cd.Record r : Cd.records(mail.item("Body").value)) {
            assertFalse(r.isHotspotBegin() && r.word(0) == Cd.HOTSPOT_FILE, "no attachment hotspot is left");
            // Only text records with bit 0x100 of their first dword set are kept; their text
            // starts after an 8-byte header and is decoded from LMBCS.
            if (r.sig == Cd.TEXT && (r.dword(0) & 0x100) != 0) texts.add(Cd.fromLmbcs(r.bytes, 8, r.bytes.length - 8));
            if (r.isHotspotBegin() && r.word(0) == Cd.HOTSPOT_URL) links.add(r.hotspotStrings()[0]);
            if (r.sig == Cd.IMAGEHEADER) images++;
        }
        // Each file name is written with two leading spaces, in attachment order.
        assertEquals(List.of("  chärt.png", "  notes.txt"), texts);
        assertEquals(2, images);
        // The two files yield six URL hotspots; only the first and third are checked, against the
        // server's library URL and the client link scheme.
        assertEquals(6, links.size());
        assertTrue(links.get(0).startsWith(Library.server.getBaseUrl() + "/dm/atom/library/team/document/"), links.get(0));
        assertTrue(links.get(2).startsWith("ibmscp://com.ibm.connections/files?uid="), links.get(2));
        // The original body text must remain around the inserted links.
        assertTrue(mail.text("Body").contains("Here are the files."));
        Activator.getDefault().getPluginPreferences().setValue(Preferences.enableReplaceWithLink, "");
        // The option is reset to empty and reloaded so that later tests do not replace
        // attachments.
        Preferences.load();
    }

    @Test
    void theStoredMailsItemsAreStillListedAfterARichTextItemIsCreated() throws Exception {
        MailStore.Note mail = Library.mail("Created", "created.txt", "c".getBytes());
        // The stored database is opened with an empty server, and the document is looked up by the
        // note id in lower-case hex.
        Database db = new Database("", mail.db.path);
        Document doc = db.getDocumentByID(Integer.toHexString(mail.id));
        try {
            // Adding a new rich text item must not hide the items the mail already has.
            doc.createRichTextItem("Comments");
            List<String> names = new ArrayList<>();
            for (Item item : doc.getItems()) names.add(item.getName());
            assertTrue(names.containsAll(List.of("Subject", "Body", "$FILE", "Comments")), names.toString());
        } finally {
            // Both handles are disposed even when the assertion fails.
            doc.dispose();
            db.dispose();
        }
    }

    @Test
    void textAppendedToTheStoredBodyWithoutAnInsertionPointIsSavedAtItsEnd() throws Exception {
        MailStore.Note mail = Library.mail("Appended", "kept.txt", "k".getBytes());
        Database db = new Database("", mail.db.path);
        Document doc = db.getDocumentByID(Integer.toHexString(mail.id));
        for (Item item : doc.getItems()) {
            // appendText is called with no insertion point set, so the text should go to the end
            // of the body.
            if (item.getName().equals("Body")) ((RichTextItem) item).appendText("Added below");
        }
        // Saving writes the change back into the stub mail that mail.text reads.
        doc.save();
        doc.dispose();
        db.dispose();
        // The appended text follows the bracketed attachment marker directly, with no separator.
        assertEquals("Here are the files.\n[kept.txt]Added below", mail.text("Body"));
    }

    @Test
    void fileIconsFollowTheFileTypeWithThePageIconForUnknownNames() {
        // Different file types get different icons, while an unknown extension and a name without
        // one share the same page icon.
        assertNotEquals(FileIconUtils.getIcon("report.PDF"), FileIconUtils.getIcon("report.txt"));
        assertEquals(FileIconUtils.getIcon("archive.unknown"), FileIconUtils.getIcon("README"));
        assertTrue(FileIconUtils.getIcon("report.pdf").startsWith("data:image/png;base64,"));
        // getFileIcon returns image bytes that decode to a 16-pixel-wide image.
        assertEquals(16, new ImageLoader().load(new ByteArrayInputStream(FileIconUtils.getFileIcon("a.doc")))[0].width);
    }
}
