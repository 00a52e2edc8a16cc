/*
 * Drives the library plugin end to end in the running workbench. Before each test Library.start()
 * sets up the library stub server, and after each test any dialog still open is closed, so a
 * failed test cannot leave one blocking the next. The tests run plugin commands with a mail
 * selection or an empty one. They script the picker's Browser page through JavaScript to choose
 * files and press its buttons. They then check the outcome through Library's file helpers and
 * plain HTTP requests to the stub server's feed. Tests that point the plugin at another server or
 * change the network timeout put both back before they end.
 */
package tests.ccm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.json.JSON;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.notes.client.ccm.Activator;
import com.ibm.notes.client.ccm.dialogs.LibraryPickerDlg;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.rcp.csiviews.viewpart.CSIViewPart;
import com.ibm.workplace.noteswc.views.NotesView;

import stubs.host.mail.MailStore;
import tests.Ui;

/** The library picker, the local web server, the upload to the library server, the settings. */
class LibraryTest {
    @AfterEach
    void closeDialogs() {
        // Runs after every test, pass or fail, so a picker or message box left open cannot swallow
        // the next test's clicks.
        Library.closeDialogs();
    }

    /**
     * Command id of the attachment-saving action, which both save tests run.
     */
    static final String SAVE = "com.ibm.notes.client.ccm.saveAttachments";

    @BeforeEach
    void library() throws Exception {
        Library.start();
    }

    /**
     * Returns the whole response body decoded as UTF-8. The 20-second read timeout makes a stalled
     * server fail the call instead of hanging the test, and an error status surfaces as an
     * IOException from getInputStream.
     */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(20000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Shell of the first workbench window, used as the parent of the picker dialogs these tests
     * open.
     */
    static Shell window() {
        return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
    }

    @Test
    void savesTheSelectedMailsAttachmentsToTheChosenLibraryAndAsksForANewVersionOfAnExistingName() throws Exception {
        // One mail with two attachments, so each later step can treat the two files differently.
        MailStore.Note mail = Library.mail("Figures", "alpha.txt", "alpha".getBytes(), "beta.csv", "1,2".getBytes());
        Library.runCommand(SAVE, new StructuredSelection(Library.entry(mail)));
        // Typing 'q2 report' as tags is expected to reach the server as two separate category
        // terms, which the feed check below relies on.
        Library.click(Library.picker(), "document.getElementById('tags').value = 'q2 report';"
                + "document.getElementById('ok').click()");
        assertTrue(Ui.waitFor(() -> Library.files("personal").containsAll(List.of("alpha.txt", "beta.csv")), 30000));
        assertArrayEquals("alpha".getBytes(), Library.read("personal", "alpha.txt"));
        String feed = get(Library.server.getBaseUrl() + "/files/basic/api/library/personal/feed");
        assertTrue(feed.contains("<category term=\"q2\"/><category term=\"report\"/>"), feed);

        // Saving the same mail again finds both names in the library, so one message per file asks
        // about a new version.
        Library.runCommand(SAVE, new StructuredSelection(Library.entry(mail)));
        Library.click(Library.picker(), "document.getElementById('ok').click()");
        // Yes for alpha.txt should raise its versionLabel to 2, while No for beta.csv leaves it at
        // 1, as the polling check below expects.
        Ui.press(Library.message(t -> t.contains("alpha.txt exists") && t.contains("new version")), "Yes");
        Ui.press(Library.message(t -> t.contains("beta.csv exists") && t.contains("new version")), "No");
        // Polls the feed; a failed request counts as not there yet, so a slow upload does not end
        // the test early.
        assertTrue(Ui.waitFor(() -> {
            try {
                String entries = get(Library.server.getBaseUrl() + "/files/basic/api/library/personal/feed");
                return entries.matches(".*<title>alpha.txt</title>.*?<td:versionLabel>2<.*")
                        && entries.matches(".*<title>beta.csv</title>.*?<td:versionLabel>1<.*");
            } catch (Exception e) {
                return false;
            }
        }, 30000));
    }

    @Test
    void savesTheAttachmentPickedInThePreviewOfTheSelectedMail() throws Exception {
        MailStore.Note mail = Library.mail("Preview", "preview-picked.txt", "picked".getBytes(), "preview-other.txt", "o".getBytes());
        // Opens the host's mail view so the attachment can be picked in its preview Browser rather
        // than passed in the selection directly.
        CSIViewPart view = Ui.ui(() -> (CSIViewPart) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().showView(CSIViewPart.ID));
        Ui.run(() -> view.getActiveViewer().setSelection(new StructuredSelection(Library.entry(mail))));
        Browser preview = Ui.ui(() -> Library.find(view.getActiveViewer().getControl().getParent(), Browser.class));
        // Clicks the list item of preview-picked.txt and returns whether it existed. A false
        // result makes waitFor retry until the preview has rendered its list.
        String pick = "var li = document.querySelector('li[title=\"preview-picked.txt\"]'); if (li) li.click(); return !!li";
        assertTrue(Ui.waitFor(() -> Ui.ui(() -> (Boolean) preview.evaluate(pick)), 10000));
        // Uses the view's own selection, taken after the click. The assertions then require that
        // only the picked attachment is saved and preview-other.txt is not.
        Library.runCommand(SAVE, Ui.ui(() -> view.getSite().getSelectionProvider().getSelection()));
        Library.click(Library.picker(), "document.getElementById('ok').click()");
        assertTrue(Library.waitForFiles("personal", "preview-picked.txt"));
        assertArrayEquals("picked".getBytes(), Library.read("personal", "preview-picked.txt"));
        assertFalse(Library.files("personal").contains("preview-other.txt"));
    }

    @Test
    void insertsLinksToTheChosenLibraryFilesIntoTheMailBeingWritten() throws Exception {
        // Uploads two files straight to the stub server's feed, using the Slug header as the file
        // name, so the picker has something to list. 201 means each was created.
        for (String name : new String[] { "links-a.txt", "links-b.txt" }) {
            HttpURLConnection post = (HttpURLConnection) new URL(Library.server.getBaseUrl()
                    + "/files/basic/api/library/personal/feed").openConnection();
            post.setDoOutput(true);
            post.setRequestProperty("Slug", name);
            post.getOutputStream().write(name.getBytes());
            assertEquals(201, post.getResponseCode());
        }
        // A composer must be open for the insertLinks command to have a mail body to write into.
        NotesView composer = Ui.ui(() -> (NotesView) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
                .showView(NotesView.ID));
        try {
            // An empty selection is enough here, since the links come from the library and not
            // from a mail.
            Library.runCommand("com.ibm.notes.client.ccm.insertLinks", StructuredSelection.EMPTY);
            Browser picker = Library.picker();
            // SWT's Browser.evaluate returns a JavaScript number as a Double, so this only turns
            // true once the page script can count the file rows.
            assertTrue(Ui.waitFor(() -> Ui.ui(() -> picker.evaluate("return document.querySelectorAll('.file').length")
                    instanceof Double), 10000));
            // Ticks the first child of every row whose text starts with 'links-', then confirms.
            Library.click(picker, "document.querySelectorAll('.file').forEach(function (row) {"
                    + " if (row.textContent.indexOf('links-') == 0) row.firstChild.click(); });"
                    + "document.getElementById('ok').click()");
            Browser body = Ui.ui(() -> Library.find(composer.getNotesControl(), Browser.class));
            // Each chosen file is expected as a link into the server's file app, followed by an
            // empty table, in the order the rows were ticked.
            assertTrue(Ui.waitFor(() -> Ui.ui(() -> (String) body.evaluate("return document.body.innerHTML"))
                    .matches(".*<a href=\"[^\"]+/files/app/file/[^\"]+\">links-a.txt</a><table></table>"
                            + "<a href=\"[^\"]+/files/app/file/[^\"]+\">links-b.txt</a><table></table>.*"), 10000));
        } finally {
            // Hides the composer even on failure, so later tests start without it.
            Ui.run(() -> composer.getSite().getPage().hideView(composer));
        }
    }

    @Test
    void pickerShowsWhenItsPageAsksAndClosesByEscOrCancel() {
        // -1 marks that open() has not returned yet.
        AtomicInteger result = new AtomicInteger(-1);
        // open() blocks until the dialog closes, so it runs later on the UI thread while the test
        // thread goes on to script the page.
        Ui.display().asyncExec(() -> result.set(new LibraryPickerDlg(window()).open()));
        Browser picker = Library.picker();
        // 490 matches the width the settings test finds as the default for a server.
        assertEquals(490, Ui.ui(() -> picker.getShell().getSize().x));
        Ui.run(() -> {
            Event esc = new Event();
            // Key code 27 is Esc, delivered as KeyUp to the picker's Browser.
            esc.keyCode = 27;
            picker.notifyListeners(SWT.KeyUp, esc);
        });
        // Both Esc and Cancel close the dialog with the result 1.
        assertTrue(Ui.waitFor(() -> result.get() == 1, 10000));

        result.set(-1);
        Ui.display().asyncExec(() -> result.set(new LibraryPickerDlg(window()).open()));
        Library.click(Library.picker(), "document.getElementById('cancel').click()");
        assertTrue(Ui.waitFor(() -> result.get() == 1, 10000));
    }

    @Test
    void pickerGives1026WithoutAServerAnd1025WhenItsPageNeverShows() throws Exception {
        try {
            Library.useServer(null);
            // With no server set, open() returns 1026 without showing anything.
            assertEquals(1026, (int) Ui.ui(() -> new LibraryPickerDlg(window()).open()));
            Activator.getDefault().getPluginPreferences().setValue(Preferences.NETWORK_TIMEOUT, 2000);
            // Nothing listens on port 1, so with a 2-second timeout the page never shows and
            // open() returns 1025.
            Library.useServer("http://127.0.0.1:1/files");
            assertEquals(1025, (int) Ui.ui(() -> new LibraryPickerDlg(window()).open()));
        } finally {
            // Resets the timeout and the server even when an assertion fails, since both outlive
            // this test.
            Activator.getDefault().getPluginPreferences().setValue(Preferences.NETWORK_TIMEOUT, 0);
            Library.start();
        }
    }

    @Test
    void localServerServesThePageTheDialogsDataTheLibraryThroughItsProxyAndCachesItsScript() throws Exception {
        // Only constructs the dialog, without opening it; the requests below rely on the local
        // server being reachable after that.
        Ui.run(() -> new LibraryPickerDlg(window()));
        String local = Preferences.getLocalServer();
        assertTrue(get(local + "/WEB-INF/js/CommonLibraryPickerLoader_local.html").contains("picker.js"));
        // The dialog's data arrives as JSON; 'disableFiles' is false and 'width' is the default
        // 490.
        Map<?, ?> preference = (Map<?, ?>) JSON.parse(new java.io.ByteArrayInputStream(get(local + "/jsbridge/preference").getBytes(StandardCharsets.UTF_8)));
        assertEquals(Boolean.FALSE, preference.get("disableFiles"));
        assertEquals(490, preference.get("width"));
        // The proxy path passes the server path after it, here '/files/libraries', and returns the
        // server's answer.
        assertTrue(get(local + "/proxy//files/libraries").contains("<title>Team Files</title>"));
        // Fetching a script with lang=de must return it with '/jsbridge/' in it, leave a copy
        // under the cache directory's 'de' folder and record a non-empty etag.
        assertTrue(get(local + "/remote/js/resourceUrl/picker.js?lang=de").contains("/jsbridge/"));
        assertTrue(new File(Preferences.getBrowserCacheDir(), "de/picker.js").isFile());
        assertTrue(((String) Preferences.get(Preferences.etag)).length() > 0);
    }

    @Test
    void aScriptTheLocalServerCannotFetchIsAnsweredWithAnError() throws Exception {
        Ui.run(() -> new LibraryPickerDlg(window()));
        HttpURLConnection c = (HttpURLConnection) new URL(Preferences.getLocalServer() + "/remote/js/no%20such.js").openConnection();
        c.setReadTimeout(20000);
        // A script that cannot be fetched is answered with HTTP 500 rather than an empty body.
        assertEquals(500, c.getResponseCode());
    }

    @Test
    void settingsComeFromTheAccountAndThePluginStoreForEachServer() throws Exception {
        String base = Library.server.getBaseUrl();
        // The server URL comes from the account and is the stub server's base; resourceUrl is
        // derived from it as base + '/files/web'.
        assertEquals(base, Preferences.getServerUrl());
        assertEquals(base + "/files/web", Preferences.get(Preferences.resourceUrl, true));
        Preferences.update(Preferences.width, "600");
        Preferences.save();
        // The saved width is stored in the plugin store under the server URL plus '/width', so
        // each server keeps its own value.
        assertEquals(600, Activator.getDefault().getPluginPreferences().getInt(base + "/width"));
        Library.useServer("http://127.0.0.1:1/files");
        // An unknown server falls back to the default 490, and going back to the stub server
        // brings 600 back.
        assertEquals(490, Preferences.get(Preferences.width));
        Library.start();
        assertEquals(600, Preferences.get(Preferences.width));
        // Puts 490 back so later tests see the default width again.
        Preferences.update(Preferences.width, 490);
        Preferences.save();
    }
}
