/*
 * Drives the save-as-EML command on mails of the user's mail database and checks what lands in the
 * personal library. Each test starts or reuses the library server first and closes leftover
 * dialogs afterwards. The saved file is parsed with mime4j to compare its subject, part types and
 * decoded bodies with the mail. A mail marked private produces a warning and is left out, and the
 * remaining selection is saved.
 */
package tests.ccm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.codec.DecoderUtil;
import org.apache.james.mime4j.stream.EntityState;
import org.apache.james.mime4j.stream.MimeTokenStream;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.rcp.csiviews.viewpart.CSIViewPart;

import stubs.host.mail.Cd;
import stubs.host.mail.MailStore;
import tests.Ui;

/** Saving mails of the user's mail database as .eml files to the library. */
class EmlTest {
    @AfterEach
    void closeDialogs() {
        // Closes any picker or message a failed test left open.
        Library.closeDialogs();
    }

    /**
     * ErrorsTest uses this command id too.
     */
    static final String SAVE_EML = "com.ibm.notes.client.ccm.saveAsEml";

    @BeforeEach
    void library() throws Exception {
        // The server starts only on the first call; later calls just point the account at it
        // again.
        Library.start();
    }

    @Test
    void savesTheSelectedMailsAsEmlFilesThatAMimeParserReadsAsTheMails() throws Exception {
        // The subject "Budget: 2024/Q3" becomes the file name Budget_2024_Q3.eml, so ": " and "/"
        // each turn into one underscore.
        MailStore.Note budget = Library.mail("Budget: 2024/Q3", "sheet.csv", "a,b\n1,2\n".getBytes());
        // A mail with only its body text and no attachment.
        MailStore.Note trip = Library.mail("Trip");
        Library.runCommand(SAVE_EML, new StructuredSelection(new Object[] { Library.entry(budget), Library.entry(trip) }));
        // Pressing OK with the picker's defaults is expected to save both mails into the personal
        // library.
        Library.click(Library.picker(), "document.getElementById('ok').click()");
        assertTrue(Library.waitForFiles("personal", "Budget_2024_Q3.eml", "Trip.eml"));

        // The token stream yields header fields and body parts in document order, so parts are
        // collected in the order of the file.
        MimeTokenStream mime = new MimeTokenStream();
        mime.parse(new ByteArrayInputStream(Library.read("personal", "Budget_2024_Q3.eml")));
        String subject = null;
        List<String> types = new ArrayList<>();
        List<byte[]> bodies = new ArrayList<>();
        for (EntityState s = mime.getState(); s != EntityState.T_END_OF_STREAM; s = mime.next()) {
            if (s == EntityState.T_FIELD && mime.getField().getName().equals("Subject")) {
                // Encoded words are decoded so the subject can be compared as plain text.
                subject = DecoderUtil.decodeEncodedWords(mime.getField().getBody(), DecodeMonitor.SILENT);
            } else if (s == EntityState.T_BODY) {
                types.add(mime.getBodyDescriptor().getMimeType());
                bodies.add(mime.getDecodedInputStream().readAllBytes());
            }
        }
        assertEquals("Budget: 2024/Q3", subject);
        // Two leaf parts are expected: the body text, then the attachment as octet-stream.
        assertEquals(List.of("text/plain", "application/octet-stream"), types);
        assertTrue(new String(bodies.get(0), StandardCharsets.UTF_8).contains("Here are the files."));
        // The decoded attachment must equal the original bytes exactly.
        assertArrayEquals("a,b\n1,2\n".getBytes(), bodies.get(1));
    }

    @Test
    void aPrivateMailIsWarnedOfAndNotOffered() throws Exception {
        MailStore.Note secret = Library.mail("Salaries");
        // A $KeepPrivate text item of "1" marks the mail as private.
        secret.append("$KeepPrivate", 0, Cd.value(MailStore.TEXT, List.of("1".getBytes())), null);
        Library.runCommand(SAVE_EML, new StructuredSelection(Library.entry(secret)));
        Ui.press(Library.message(t -> t.contains("Salaries") && t.contains("private")), "OK");
        // With the only mail left out, a second message says there is nothing to save.
        Ui.press(Library.message(t -> t.contains("no documents to save")), "OK");

        // with another mail selected in the mail view, the picker follows the warning (the active shell of the
        // command, not the closed warning, is its parent) and the other mail is saved
        MailStore.Note menu = Library.mail("Canteen");
        CSIViewPart view = Ui.ui(() -> (CSIViewPart) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
                .showView(CSIViewPart.ID));
        // The selection is set in the mail view itself, so the command run next sees the
        // workbench's own selection, not a snapshot.
        Ui.run(() -> view.getActiveViewer().setSelection(new StructuredSelection(new Object[] { Library.entry(secret),
                Library.entry(menu) })));
        // Ui.command runs the command in the workbench's current context, unlike
        // Library.runCommand, which passes its own selection.
        Ui.command(SAVE_EML);
        Ui.press(Library.message(t -> t.contains("Salaries") && t.contains("private")), "OK");
        Library.click(Library.picker(), "document.getElementById('ok').click()");
        // Only the other mail is saved; the private one never appears in the folder.
        assertTrue(Library.waitForFiles("personal", "Canteen.eml"));
        assertFalse(Library.files("personal").contains("Salaries.eml"));
    }
}
