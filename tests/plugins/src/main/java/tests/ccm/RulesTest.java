/*
 * Checks the plugin's rules on their own, without driving the UI. The rules cover how a mail
 * subject becomes an EML file name, how out-of-range settings are pulled back into bounds when
 * loaded, how dialog data with null values is written as JSON, and which links are taken from the
 * library's answer to an upload in Atom and in HTML form.
 */
package tests.ccm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.json.JSON;

import org.junit.jupiter.api.Test;

import com.ibm.notes.client.ccm.Activator;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.notes.client.ccm.selection.NotesEmlSelection;
import com.ibm.notes.client.ccm.util.IOUtils;

/** The rules the library jobs rest on: EML names, bounded settings, links from the library's answers. */
class RulesTest {
    @Test
    void emlNamesAreCutAtAWordCleanedOfPathCharactersAndNeverEmpty() {
        // A subject of only whitespace gives the name '(email).eml'.
        assertEquals("(email).eml", NotesEmlSelection.validateSubject(" \t", null));
        // Slash and colon become underscores, and an existing '.eml' is kept rather than doubled.
        assertEquals("a_b_c.eml", NotesEmlSelection.validateSubject("a/b:c.eml", null));
        // The second argument is appended after a space, with its colon cleaned the same way.
        assertEquals("Minutes 2024-05-02 10_30.eml", NotesEmlSelection.validateSubject("Minutes", "2024-05-02 10:30"));
        String subject = "The quarterly budget review of the whole engineering department and its many teams";
        // indexOf(' ', 60) is 63 here, the space after 'department', so the name is 'The quarterly
        // budget review of the whole engineering department.eml'. The cut falls at the first word
        // end at or after 60 characters.
        assertEquals(subject.substring(0, subject.indexOf(' ', 60)) + ".eml", NotesEmlSelection.validateSubject(subject, null));
    }

    @Test
    void settingsAreKeptInBounds() {
        org.eclipse.core.runtime.Preferences store = Activator.getDefault().getPluginPreferences();
        try {
            store.setValue(Preferences.subjectMaxEml, 150);
            store.setValue(Preferences.MAX_LINKS, 9);
            store.setValue(Preferences.NETWORK_TIMEOUT, -5);
            // Preferences.load reads the store values just set, so the getters below show the
            // bounds applied.
            Preferences.load();
            // 150 is lowered to the 60 maximum, 9 links to 4, and a timeout of -5 becomes 60000.
            assertEquals(60, Preferences.getEmlSubjectMax());
            assertEquals(4, Preferences.maxLinks());
            assertEquals(60000, Preferences.getNetworkTimeout());
            store.setValue(Preferences.subjectMaxEml, 10);
            Preferences.load();
            // 10 is raised to the 20 minimum.
            assertEquals(20, Preferences.getEmlSubjectMax());
        } finally {
            // Restores the store even when an assertion fails, since these settings are shared
            // with other tests.
            store.setValue(Preferences.subjectMaxEml, 60);
            store.setValue(Preferences.MAX_LINKS, 3);
            store.setToDefault(Preferences.NETWORK_TIMEOUT);
            Preferences.load();
            store.setToDefault(Preferences.subjectMaxEml);
            store.setToDefault(Preferences.MAX_LINKS);
        }
    }

    @Test
    void dialogDataWithoutAValueIsWrittenAsJsonNull() throws Exception {
        Map<String, Object> data = new HashMap<>();
        // A key with a null value must still appear in the JSON with the value null, not be
        // dropped.
        data.put("communityName", null);
        data.put("width", 490);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.toJson(data, out);
        Map<?, ?> json = (Map<?, ?>) JSON.parse(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(json.containsKey("communityName"));
        assertEquals(null, json.get("communityName"));
        assertEquals(490, json.get("width"));
    }

    @Test
    void uploadAnswersGiveTheDownloadViewOpenAndEditLinks() throws Exception {
        // Starts from an empty settings map before the links are built.
        Preferences.update(new HashMap<String, Object>());
        String atom = "<entry xmlns:td=\"urn:td\"><td:uuid>{u-1}</td:uuid><link rel=\"enclosure\" href=\"d\"/><link rel=\"via\" href=\"v1\"/>"
                + "<link rel=\"alternate\" href=\"v2\"/><link rel=\"edit\" href=\"e\"/></entry>";
        String[] links = IOUtils.getLinkFromUploadResponse(new ByteArrayInputStream(atom.getBytes()), "application/atom+xml");
        // The open link is built from the td:uuid with its braces removed, here 'u-1', plus the
        // server URL.
        String open = "ibmscp://com.ibm.connections/files?uid=u-1&action=Open&accountserver=" + Preferences.getServerUrl();
        // Atom answer: enclosure first, then alternate (v2) rather than via, then the open link,
        // then edit.
        assertArrayEquals(new String[] { "d", "v2", open, "e" }, links);
        String html = "<html><body>{&quot;links&quot;:[{&quot;rel&quot;:&quot;via&quot;,&quot;href&quot;:&quot;v1&quot;},"
                + "{&quot;rel&quot;:&quot;alternate&quot;,&quot;href&quot;:&quot;v2&quot;},{&quot;rel&quot;:&quot;enclosure&quot;,"
                + "&quot;href&quot;:&quot;d&quot;}],&quot;extensions&quot;:[{&quot;name&quot;:&quot;td:uuid&quot;,"
                + "&quot;children&quot;:[&quot;u-1&quot;]}]}</body></html>";
        links = IOUtils.getLinkFromUploadResponse(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), "text/html");
        // In the HTML answer the via link (v1) is taken instead of alternate, and with no edit
        // link the last entry is null.
        assertArrayEquals(new String[] { "d", "v1", open, null }, links);
    }
}
