/*
 * Calls the init helper and its native bridge directly: starting and stopping the client core,
 * fetching its IdP settings into the shared response buffer, copying an ID file to and from a
 * server directory, and the dispatcher round trip in which a listener receives the core's settings
 * and posts a location reply. The BeforeAll sets the program directory and federated-login
 * properties once. notes.idp.url is set only when nothing earlier in the run set it, and the first
 * test compares the echoed IDPurl with whatever value is in force.
 */
package tests.init;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.notes.java.init.NotesInitTerm;
import com.ibm.notes.java.init.NotesInitTermDispatcherService;
import com.ibm.notes.java.init.NotesInitTermEvent;
import com.ibm.notes.java.init.NotesInitTermHelper;
import com.ibm.notes.java.init.NotesInitTermListener;

/** The init bundle's own calls into the client core (the native stand-in notesroamsvc), as the host and the federated login make them. */
class InitTermTest {
    /**
     * The core resolves the file names given to fileServerReplicate against this directory,
     * through notes.path.
     */
    private static Path programDir;

    @BeforeAll
    static void settings() throws Exception {
        programDir = Files.createTempDirectory("notes");
        System.setProperty("notes.path", programDir.toString());
        System.setProperty("notes.federatedlogin", "true");
        System.setProperty("notes.locations", "Office=office.id,Home=home.id");
        if (System.getProperty("notes.idp.url") == null) System.setProperty("notes.idp.url", "https://127.0.0.1:1/idp/sso");
    }

    private static String response() {
        // Slot 0 of the shared array holds the core's last settings reply as UTF-8 bytes.
        return new String((byte[]) NotesInitTermHelper.getNFLResponse()[0], StandardCharsets.UTF_8);
    }

    @Test
    void initializeAndTerminateStartAndStopTheCore() {
        NotesInitTermHelper helper = new NotesInitTermHelper();
        // Cleared first so the check below proves initializeNotes filled the buffer again.
        NotesInitTermHelper.getNFLResponse()[0] = null;
        helper.initializeNotes();
        assertTrue(response().contains("IDPurl=\"" + System.getProperty("notes.idp.url") + "\""), response());
        assertEquals(0, helper.getIDPInformation());

        helper.terminateNotes();
        // After terminateNotes the fetch must fail with a non-zero code, and a fresh
        // initializeNotes must make it succeed again.
        assertNotEquals(0, helper.getIDPInformation(), "a stopped core has no settings to give");
        helper.initializeNotes();
        assertEquals(0, helper.getIDPInformation());
    }

    @Test
    void fileServerReplicateCopiesToTheServerAndBack() throws Exception {
        Path server = Files.createTempDirectory("server");
        byte[] id = {1, 2, 3, 4};
        Files.write(programDir.resolve("user.id"), id);
        // Direction 0 copies from the program directory to the server directory; direction 1
        // copies back, as the lines below check after the local copy is deleted.
        assertTrue(NotesInitTerm.fileServerReplicate("user.id", server.toString(), 0));
        assertArrayEquals(id, Files.readAllBytes(server.resolve("user.id")));

        Files.delete(programDir.resolve("user.id"));
        assertTrue(NotesInitTerm.fileServerReplicate("user.id", server.toString(), 1));
        assertArrayEquals(id, Files.readAllBytes(programDir.resolve("user.id")));

        // Direction 1 returns false when the server directory lacks the file.
        assertFalse(NotesInitTerm.fileServerReplicate("other.id", server.toString(), 1), "no such file on the server");
    }

    @Test
    void dispatcherCarriesTheCoresRequestAndTheReplyBack() {
        List<String> events = new ArrayList<>();
        NotesInitTermListener ui = new NotesInitTermListener() {
            @Override
            public void handleEvent(NotesInitTermEvent event) {
                // data holds the core's message; refData identifies the pending request and must
                // be passed back so the core matches the reply to it.
                String data = new String((byte[]) event.data, StandardCharsets.UTF_8);
                events.add(data);
                if (data.contains("IDPurl=")) {
                    // An empty token with Location Home, so the last check can find Home as the
                    // current location.
                    byte[] reply = "<request><NFLRequest SamlToken=\"\" Location=\"Home\"/></request>".getBytes(StandardCharsets.UTF_8);
                    assertEquals(0, NotesInitTermDispatcherService.getInstance().postSynchMessage((byte[]) event.refData, reply));
                }
            }
        };
        NotesInitTermDispatcherService dispatcher = NotesInitTermDispatcherService.getInstance();
        dispatcher.addListener(NotesInitTermDispatcherService.NOTES_FEDERATED_LOGIN_INFO, ui);
        try {
            NotesInitTermHelper helper = new NotesInitTermHelper();
            helper.setActiveShellHandle(1);
            helper.initializeNotes();
        } finally {
            // Removed in finally so later initializeNotes calls in the run do not reach this
            // listener.
            dispatcher.removeListener(NotesInitTermDispatcherService.NOTES_FEDERATED_LOGIN_INFO, ui);
        }
        // Exactly two messages are expected: the settings carrying IDPurl, then one confirming the
        // location switch.
        assertEquals(2, events.size(), events.toString());
        assertTrue(events.get(0).contains("IDPurl="), events.get(0));
        assertTrue(events.get(1).contains("SwitchLocation=\"true\""), "the core took the reply: " + events.get(1));
        assertEquals(0, new NotesInitTermHelper().getIDPInformation());
        assertTrue(response().contains("CurrentLocation=\"Home\""), response());
    }
}
