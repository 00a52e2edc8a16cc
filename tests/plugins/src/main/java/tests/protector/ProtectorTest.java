/*
 * Starts the protection service on a free port with a user file holding one login, then drives the
 * plug-in's jobs, its block menu action and its web view against that service. Before each test
 * the cached token, the test account and the offline list file are cleared. Helpers put mails into
 * the host's mail store, select them and pick the menu action, answer dialogs found by title, and
 * read the offline list file back. Results arrive on other threads, so each check polls the
 * service's block list, the mail store or the file within a time limit.
 */
package tests.protector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.w3c.dom.NodeList;

import com.ibm.notes.protector.ProtectorPlugin;
import com.ibm.notes.protector.util.BlockSenderJob;
import com.ibm.notes.protector.util.BlockSenderOfflineJob;
import com.ibm.notes.protector.util.ProtectorAccountManager;
import com.ibm.notes.protector.util.ProtectorJob;
import com.ibm.notes.protector.util.ProtectorLocalStoreManager;
import com.ibm.notes.protector.util.RESTUtil;
import com.ibm.notes.protector.viewer.AltProtectorViewer;
import com.ibm.csi.types.DocumentSummary;
import com.ibm.rcp.accounts.AccountsException;
import com.ibm.rcp.csiviews.viewpart.CSIViewPart;
import com.ibm.rcp.offline.api.manager.OfflineManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.host.AltViewerView;
import stubs.host.mail.MailStore;
import stubs.servers.ProtectionService;
import tests.Ui;

/**
 * The protector plug-in's jobs against the protection service stand-in, started here on a free port. No field
 * or method signature here names a class of the plug-in: the plug-in must first be loaded on the UI thread,
 * where the host starts it.
 */
class ProtectorTest {
    /**
     * The account name that account() creates the credentials under and reset() deletes; the login
     * test reads the saved password back by this name.
     */
    static final String ACCOUNT = "PROTECTOR_ACCOUNT_NAME";
    /**
     * The service's user file, holding one user alice with password secret; one test moves it away
     * so that the service fails at login.
     */
    static Path users;
    static ProtectionService service;
    static String location;

    @BeforeAll
    static void startService() throws Exception {
        users = Files.createTempFile("protector-users", ".properties");
        Files.writeString(users, "alice=secret\n");
        // Port 0 lets the service bind any free port; getPort then gives the port it got, which
        // goes into location as host:port.
        service = new ProtectionService(0, users);
        location = "127.0.0.1:" + service.getPort();
        // Set before the plug-in is started below; the start-up tests rely on the plug-in reaching
        // this service.
        System.setProperty("$PROTECTOR_LOCATION", location);
        // Started on the UI thread, as the host does it, and without stopping the bundle first.
        Ui.run(() -> startPlugin(false));
    }

    @AfterAll
    static void stopService() {
        service.stop();
    }

    @BeforeEach
    void reset() throws Exception {
        // The token lives in a static field that outlasts each test, so it is cleared to make
        // every test log in afresh unless the test sets a token itself.
        AltProtectorViewer.AUTHORIZATION_TOKEN = null;
        try {
            // Fails with AccountsException when no account exists, as before the first test or
            // after a test that created none.
            ProtectorAccountManager.getInstance().deleteAccount(ACCOUNT);
        } catch (AccountsException e) {
            // none yet
        }
        // Removes the offline list so that stored() starts from no entries.
        Files.deleteIfExists(store());
    }

    @Test
    void pluginStartSendsThePendingListWhenOnline() throws Exception {
        account("secret");
        // Puts an address into the pending offline list before the restart, whose start-up is
        // expected to send it.
        ProtectorLocalStoreManager.getInstance().saveEmailIdListInLocalStore(list("start@pending.example"));
        // true stops the running bundle first, so its start-up code runs again.
        Ui.run(() -> startPlugin(true));
        assertTrue(Ui.waitFor(() -> service.blockList("alice").contains("start@pending.example"), 20000));
        // Once the list is sent, its file is removed.
        assertFalse(Files.exists(store()));
    }

    @Test
    void pluginStartOffTheUiThreadSendsThePendingList() throws Exception {
        account("secret");
        ProtectorLocalStoreManager.getInstance().saveEmailIdListInLocalStore(list("thread@pending.example"));
        startPlugin(true); // here, on the test's thread, no window is active
        assertTrue(Ui.waitFor(() -> service.blockList("alice").contains("thread@pending.example"), 20000));
        assertFalse(Files.exists(store()));
    }

    @Test
    void blockingTheSendersOfSelectedMailsSendsThemAndDeletesTheMails() throws Exception {
        account("secret");
        // The first sender's address sits only in angle brackets in From; the second's is only in
        // INetFrom, its From being a bare name. Both addresses must reach the block list.
        List<Integer> mails = List.of(mail("Carl Spam <carl@spam.example>", null), mail("Dora", "dora@junk.example"));
        blockSelected(mails);
        // Confirms the block-senders dialog that the menu action opens.
        answer(text("str.notes.protector.blocksender.msgdialog.title"), "OK");
        assertTrue(Ui.waitFor(() -> service.blockList("alice").containsAll(List.of("carl@spam.example", "dora@junk.example")), 20000));
        // The blocked mails are deleted from the store as well: note returns null for each of
        // their ids.
        assertTrue(Ui.waitFor(() -> mails.stream().allMatch(id -> MailStore.get().mailDatabase().note(id) == null), 20000));
    }

    @Test
    void domainsBlockedOfflineAreSavedAndSentWhenTheClientGoesOnline() throws Exception {
        account("secret");
        // Takes the host offline, so blocking saves to the offline list instead of sending; the
        // finally block puts the host back online even when a check fails.
        Ui.run(() -> OfflineManager.get().setOnline(false));
        try {
            // The address nobody has no @ and so no domain, and only offline.example ends up
            // stored.
            blockSelected(List.of(mail("Eve <eve@offline.example>", null), mail("No domain <nobody>", null)));
            String title = text("str.notes.protector.blocksender.msgdialog.title");
            String domains = text("str.notes.protector.blocksender.msgdialog.blockdomains");
            Shell dialog = dialog(title);
            // The dialog's domains choice is a label that reacts to a mouse-down, so the test
            // sends one to switch from addresses to domains.
            Ui.run(() -> Ui.all(dialog, Label.class).stream().filter(l -> l.getText().equals(domains)).findFirst()
                    .get().notifyListeners(SWT.MouseDown, new Event()));
            answer(title, "OK");
            assertTrue(Ui.waitFor(() -> stored().equals(List.of("offline.example")), 20000));
            // While the host is offline, nothing reaches the service.
            assertFalse(service.blockList("alice").contains("offline.example"));
        } finally {
            Ui.run(() -> OfflineManager.get().setOnline(true)); // the host's switch
        }
        // Going online sends the saved domains and removes the file.
        assertTrue(Ui.waitFor(() -> service.blockList("alice").contains("offline.example"), 20000));
        assertFalse(Files.exists(store()));
    }

    @Test
    void offlineSaveMergesIntoTheMementoFile() throws Exception {
        // Each job is joined before the next one starts, so the second save merges into the file
        // the first one wrote.
        BlockSenderOfflineJob first = new BlockSenderOfflineJob(list("a@one.example", "b@one.example"));
        first.schedule();
        first.join();
        BlockSenderOfflineJob second = new BlockSenderOfflineJob(list("b@one.example", "two.example"));
        second.schedule();
        second.join();
        assertEquals(List.of("a@one.example", "b@one.example", "two.example"), stored());
    }

    @Test
    void anOfflineSaveReplacesAStoreFileCutShort() throws Exception {
        Files.createDirectories(store().getParent());
        // An XML file cut off inside an element, which no parser can read.
        Files.writeString(store(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PROTECTOR_BLOCK_SENDER_LIST>\n<emailId>cut@o");
        BlockSenderOfflineJob save = new BlockSenderOfflineJob(list("new@three.example"));
        save.schedule();
        save.join();
        // The unreadable file is replaced, not merged, so its cut-off entry is lost.
        assertEquals(List.of("new@three.example"), stored());
    }

    @Test
    void loginAsksAgainOnAWrongPasswordAndThenReusesTheToken() throws Exception {
        account("wrong");
        // A login job against the service's https address, using the active window's shell for its
        // dialogs.
        ProtectorJob login = new ProtectorJob("login", "https://" + location + "/", shell());
        login.schedule();
        // The wrong password first brings up the login problem dialog, whose text ends with the
        // wrong-password message.
        String error = answer(text("str.notes.protector.authtoken.problem.msgdialog.title"), "OK");
        assertTrue(error.endsWith(text("str.notes.protector.authtoken.problem.wrongpassword")), error);
        // The credentials dialog then asks again; its text fields take the user name and the
        // password in that order.
        answer(text("str.notes.protector.creddialog.title"), text("str.notes.protector.creddialog.ok.button"),
                "alice", "secret");
        // join with a timeout returns true only if the job ends within 20000 ms.
        assertTrue(login.join(20000, null));
        assertEquals(Status.OK_STATUS, login.getResult());
        String token = AltProtectorViewer.AUTHORIZATION_TOKEN;
        assertNotNull(token);
        // The password typed into the dialog replaces the wrong one in the stored account.
        assertEquals("secret", new String(ProtectorAccountManager.getInstance().getAccountByName(ACCOUNT).getAccountPassword()));

        ProtectorJob again = new ProtectorJob("login", "https://" + location + "/", shell());
        again.schedule();
        assertTrue(again.join(20000, null));
        assertEquals(Status.OK_STATUS, again.getResult());
        // A second login while the token is cached keeps the same token.
        assertEquals(token, AltProtectorViewer.AUTHORIZATION_TOKEN);
    }

    @Test
    void blockListPutIsSentOrElseSavedWithAWarning() throws Exception {
        account("secret");
        BlockSenderJob send = new BlockSenderJob("https://" + location + "/", shell(), list("put@six.example"));
        send.schedule();
        assertTrue(send.join(20000, null));
        assertTrue(Ui.waitFor(() -> service.blockList("alice").contains("put@six.example"), 20000));

        // a PUT that the service refuses (an unknown token) keeps the list for later and warns
        new RESTUtil("127.0.0.1", "" + service.getPort()).blockSenders(list("refused@six.example"), "unknown");
        String warning = answer(text("str.notes.protector.authtoken.problem.msgdialog.title"), "OK");
        // The refused PUT shows the general block problem text under the login problem title.
        assertEquals(text("str.notes.protector.blocksender.problem.general"), warning);
        // The refused address lands in the offline list and not on the service.
        assertTrue(Ui.waitFor(() -> stored().contains("refused@six.example"), 20000));
        assertFalse(service.blockList("alice").contains("refused@six.example"));
    }

    @Test
    void webViewShowsTheServicePageWithTheToken() throws Exception {
        account("secret");
        Control viewer = Ui.ui(() -> {
            AltViewerView view = (AltViewerView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                    .showView(AltViewerView.ID);
            // A protector: address is opened in the host's viewer view, whose viewer then loads
            // the service page over https.
            return view.open("protector://" + location + "/protector/", false).getControl();
        });
        Browser browser = Ui.ui(() -> Ui.all(viewer, Browser.class).get(0));
        // The token stays null until the login ends, so one wait covers both conditions: a token
        // exists, and the browser URL is the https page with auth_token set to that token.
        assertTrue(Ui.waitFor(() -> AltProtectorViewer.AUTHORIZATION_TOKEN != null && Ui.ui(() -> browser.getUrl()
                .equals("https://" + location + "/protector/?auth_token=" + AltProtectorViewer.AUTHORIZATION_TOKEN)), 20000));
        // evaluate runs the script in the page; inner text that names alice shows the service
        // served that user's page.
        assertTrue(Ui.waitFor(() -> Ui.ui(() -> "" + browser.evaluate("return document.body.innerText"))
                .contains("Blocked senders of alice"), 20000));
        // neither address bar nor status bar
        assertEquals(List.of(), Ui.ui(() -> Ui.all(viewer, Label.class).stream().map(Label::getText).toList()));
    }

    @Test
    void aServiceFailureAtLoginEndsTheJobAndKeepsTheList() throws Exception {
        account("secret");
        // With the user file renamed, the service cannot check logins; the finally block moves the
        // file back for the later tests.
        Path moved = Files.move(users, users.resolveSibling(users.getFileName() + ".away"));
        try {
            BlockSenderJob send = new BlockSenderJob("https://" + location + "/", shell(), list("ldap@fault.example"));
            send.schedule();
            assertTrue(send.join(20000, null));
            // A login that fails at the service ends the job as cancelled.
            assertEquals(Status.CANCEL_STATUS, send.getResult());
            String warning = answer(text("str.notes.protector.authtoken.problem.msgdialog.title"), "OK");
            // The warning is the general login problem text filled in with the user name, then a
            // blank line, then the service-problem text.
            assertEquals(ProtectorPlugin.getResourceString("str.notes.protector.authtoken.problem.general", "alice")
                    + "\n\n" + text("str.notes.protector.authtoken.problem.protectorproblem"), warning);
            // The list that was to be sent is kept in the offline file.
            assertTrue(Ui.waitFor(() -> stored().contains("ldap@fault.example"), 20000));
        } finally {
            Files.move(moved, users);
        }
    }

    @Test
    void anUnreachableServiceIsNoLogin() throws Exception {
        account("secret");
        int closed;
        // Opening and closing a socket on port 0 yields a local port with nothing listening on it,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        BlockSenderJob send = new BlockSenderJob("https://127.0.0.1:" + closed + "/", shell(), list("net@fault.example"));
        send.schedule();
        assertTrue(send.join(20000, null));
        assertEquals(Status.CANCEL_STATUS, send.getResult());
        // No token is cached after the failed login.
        assertNull(AltProtectorViewer.AUTHORIZATION_TOKEN);
        String warning = answer(text("str.notes.protector.authtoken.problem.msgdialog.title"), "OK");
        // The same general text as for a service failure, followed this time by the
        // network-problem text.
        assertEquals(ProtectorPlugin.getResourceString("str.notes.protector.authtoken.problem.general", "alice")
                + "\n\n" + text("str.notes.protector.authtoken.problem.network"), warning);
        assertTrue(Ui.waitFor(() -> stored().contains("net@fault.example"), 20000));
    }

    @Test
    void aServiceAnswerWithoutABodyEndsTheJobAndKeepsTheList() throws Exception {
        account("secret");
        // An https server on a free loopback port that answers every request without a body.
        HttpsServer empty = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        empty.createContext("/", exchange -> {
            // Status 204 with length -1 sends the headers only and no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        empty.start();
        try {
            // A cached token is set, and still the job ends cancelled, shows the network warning
            // and keeps the list.
            AltProtectorViewer.AUTHORIZATION_TOKEN = "cached";
            BlockSenderJob send = new BlockSenderJob("https://127.0.0.1:" + empty.getAddress().getPort() + "/", shell(),
                    list("empty@fault.example"));
            send.schedule();
            assertTrue(send.join(20000, null));
            assertEquals(Status.CANCEL_STATUS, send.getResult());
            String warning = answer(text("str.notes.protector.authtoken.problem.msgdialog.title"), "OK");
            assertEquals(ProtectorPlugin.getResourceString("str.notes.protector.authtoken.problem.general", "alice")
                    + "\n\n" + text("str.notes.protector.authtoken.problem.network"), warning);
            assertTrue(Ui.waitFor(() -> stored().contains("empty@fault.example"), 20000));
        } finally {
            empty.stop(0);
        }
    }

    @Test
    void aTokenTheServiceNoLongerKnowsIsReplaced() throws Exception {
        account("secret");
        // A token the service does not know; the login must end with a new token in its place.
        AltProtectorViewer.AUTHORIZATION_TOKEN = "expired";
        ProtectorJob login = new ProtectorJob("login", "https://" + location + "/", shell());
        login.schedule();
        assertTrue(login.join(20000, null));
        assertEquals(Status.OK_STATUS, login.getResult());
        assertNotEquals("expired", AltProtectorViewer.AUTHORIZATION_TOKEN);
        assertNotNull(AltProtectorViewer.AUTHORIZATION_TOKEN);
    }

    /** Starts the plug-in as the host does, on the UI thread; again stops it first. */
    static void startPlugin(boolean again) {
        Bundle bundle = Platform.getBundle("com.ibm.notes.protector");
        try {
            // The transient flags stop and start the bundle without changing its persistent
            // autostart setting; any failure is rethrown unchecked so the helper can run inside
            // Ui.run lambdas.
            if (again) bundle.stop(Bundle.STOP_TRANSIENT);
            bundle.start(Bundle.START_TRANSIENT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new mail in the user's inbox; returns its note id. */
    static int mail(String from, String internetFrom) {
        MailStore.Db db = MailStore.get().mailDatabase();
        MailStore.Note note = db.create("Inbox");
        note.append("From", 0, MailStore.typed(MailStore.TEXT, from), null);
        // INetFrom is added only when given, so a test can leave the address to From alone.
        if (internetFrom != null) note.append("INetFrom", 0, MailStore.typed(MailStore.TEXT, internetFrom), null);
        note.append("Subject", 0, MailStore.typed(MailStore.TEXT, "Offer"), null);
        // Reports the change, so the host's mail view, which blockSelected searches, can list the
        // new note.
        MailStore.get().changed(db);
        return note.id;
    }

    /** Selects the mails in the host's mail view and chooses the block action in the host's menu. */
    static void blockSelected(List<Integer> mails) {
        Ui.ui(() -> {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            CSIViewPart view = (CSIViewPart) window.getActivePage().showView(CSIViewPart.ID);
            StructuredViewer viewer = (StructuredViewer) view.getActiveViewer();
            List<Object> rows = new ArrayList<>();
            for (TableItem item : ((TableViewer) viewer).getTable().getItems()) {
                // Rows are matched by reading the summary's unique id as hex, so note id 26
                // matches the unique id 1a.
                if (mails.contains(Integer.parseInt(((DocumentSummary) item.getData()).getUniqueId(), 16))) rows.add(item.getData());
            }
            // The selection holds the rows' data objects, not the table items.
            viewer.setSelection(new StructuredSelection(rows));
            // Activates the view that holds the selection before the menu is used.
            window.getActivePage().activate(view);
            Menu menu = menuItem(window.getShell().getMenuBar(), "Protector").getMenu();
            // Sends Show, as opening the menu would, so items the menu builds or updates on show
            // are present before the lookup.
            menu.notifyListeners(SWT.Show, new Event());
            menuItem(menu, "Block Senders...").notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }

    static MenuItem menuItem(Menu menu, String text) {
        // Ampersands are dropped before comparing, so a label with a mnemonic such as &Protector
        // matches Protector; the first match wins.
        for (MenuItem item : menu.getItems()) if (item.getText().replace("&", "").equals(text)) return item;
        throw new IllegalStateException("no menu item " + text);
    }

    static void account(String password) throws Exception {
        // Creates the account for user alice under ACCOUNT with the given password.
        ProtectorAccountManager.getInstance().createAccount("", "alice", ACCOUNT, password.toCharArray());
    }

    static ArrayList<String> list(String... items) {
        // Returns a mutable ArrayList, the type the plug-in calls here are given.
        return new ArrayList<>(Arrays.asList(items));
    }

    static String text(String key) {
        return ProtectorPlugin.getResourceString(key);
    }

    static Shell shell() {
        // Read on the UI thread through Ui.ui.
        return Ui.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
    }

    static Path store() {
        // The offline list file in the plug-in's state folder.
        return Platform.getStateLocation(Platform.getBundle("com.ibm.notes.protector"))
                .append("offline_protector_blocklist_memento.xml").toFile().toPath();
    }

    /** The entries of the offline list file (none without the file). */
    static List<String> stored() {
        List<String> entries = new ArrayList<>();
        try {
            // A missing file reads as no entries.
            if (!Files.exists(store())) return entries;
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(store().toFile())
                    .getElementsByTagName("emailId");
            // Takes each emailId element's text, trimmed of the whitespace around it.
            for (int i = 0; i < nodes.getLength(); i++) entries.add(nodes.item(i).getTextContent().trim());
        } catch (Exception e) {
            // being written: read again
        }
        // A parse failure, as on a file still being written, leaves the list empty, so a waiting
        // check polls again.
        return entries;
    }

    /**
     * Waits for the dialog with that title, types the texts into its fields, presses the button and returns the
     * dialog's message (its labels' texts).
     */
    static String answer(String title, String button, String... texts) {
        Shell dialog = dialog(title);
        String message = Ui.ui(() -> {
            List<Text> fields = Ui.all(dialog, Text.class);
            // The texts fill the dialog's text fields in the order Ui.all finds them; more texts
            // than fields fails with an index error.
            for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
            StringBuilder text = new StringBuilder();
            for (Label label : Ui.all(dialog, Label.class)) {
                // Empty labels are skipped and the rest are joined by newlines, so labels A, empty
                // and B give A and B on two lines.
                if (!label.getText().isEmpty()) text.append(text.length() > 0 ? "\n" : "").append(label.getText());
            }
            return text.toString();
        });
        // The message is read before the button is pressed, while the dialog still exists.
        Ui.press(dialog, button);
        return message;
    }

    /** The dialog with that title, once it shows. */
    static Shell dialog(String title) {
        // Polls the open shells for one whose title matches exactly.
        Shell dialog = Ui.shell(s -> title.equals(s.getText()), 20000);
        // Fails the test, naming the title, when no such dialog shows.
        assertNotNull(dialog, "no dialog " + title);
        return dialog;
    }
}
