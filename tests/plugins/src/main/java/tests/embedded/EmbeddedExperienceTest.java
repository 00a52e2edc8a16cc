/*
 * Tests how the host's mail preview shows embedded experiences. One GadgetServer on a free port
 * serves the gadget and page under '/ee/' for the whole class. Each test calls show(), which
 * stores a mail whose EmbeddedExperience item names an attachment holding the data model, selects
 * it in the mail view and returns the active EmailBrowser. Tests then run JavaScript in the
 * container's Browser through js() and poll its text with shows(). They send host commands through
 * command() and read dialogs with closeDialog(). After each test the mails it made are deleted and
 * the command listener is removed.
 */
package tests.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tests.Ui.all;
import static tests.Ui.display;
import static tests.Ui.run;
import static tests.Ui.shell;
import static tests.Ui.ui;
import static tests.Ui.waitFor;

import com.ibm.notes.embeddedexperiences.internal.EEEmailBrowser;
import com.ibm.notes.embeddedexperiences.internal.EEEmailBrowserFactory;
import com.ibm.notes.embeddedexperiences.internal.MessageKeys;
import com.ibm.notes.java.ui.views.NotesUIDocumentEntry;
import com.ibm.rcp.csiviews.viewpart.CSIViewPart;
import com.ibm.rcp.opensocial.container.CommonContainer;
import com.ibm.workplace.noteswc.browser.EmailBrowser;
import com.ibm.workplace.noteswc.browser.NotesEmailBrowserURL;
import com.ibm.workplace.noteswc.menus.NotesMenus;
import com.ibm.workplace.noteswc.swt.AbstractNotesControl;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.host.mail.MailStore;
import stubs.servers.GadgetServer;
import tests.Ui;

/** The embedded experiences of mails, as the host's mail preview shows them (gadget and page from a local server). */
class EmbeddedExperienceTest {
    /**
     * Created on port 0, and base is built from the port the server then reports, so the class
     * never depends on a fixed port.
     */
    private static GadgetServer server;
    private static String base;
    /**
     * Mails each test created, deleted after it.
     */
    private final List<MailStore.Note> mails = new ArrayList<>();
    /**
     * Host command ids seen while the listener is registered; only the keyboard test registers it.
     */
    private final List<Integer> commands = new CopyOnWriteArrayList<>();
    /**
     * Held in a field so the same reference can be removed after each test.
     */
    private final IntConsumer commandListener = commands::add;

    @BeforeAll
    static void startServer() throws Exception {
        server = new GadgetServer(0);
        base = "http://127.0.0.1:" + server.getPort() + "/ee/";
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @AfterEach
    void removeMails() {
        // Removing a listener that was never added is expected to be harmless, since most tests
        // never add it.
        NotesMenus.removeCommandListener(commandListener);
        MailStore.get().mailDatabase().delete(mails);
    }

    /** Adds a mail whose embedded-experience part (its name, its data model) and selects it in the host's mail view. */
    private EmailBrowser show(String part, String model) {
        MailStore.Db db = MailStore.get().mailDatabase();
        MailStore.Note note = db.create(null);
        // The Subject is only for display; the EmbeddedExperience item names the attachment that
        // holds the data model, and its extension decides how the model is read.
        note.append("Subject", 0, MailStore.typed(MailStore.TEXT, "Embedded experience " + part), null);
        note.append("EmbeddedExperience", 0, MailStore.typed(MailStore.TEXT, part), null);
        note.attach(part, model.getBytes(StandardCharsets.UTF_8));
        mails.add(note);
        // Tells the store the database changed so the view lists the new mail.
        MailStore.get().changed(db);
        return ui(() -> {
            CSIViewPart view = (CSIViewPart) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(CSIViewPart.ID);
            // Entries are keyed by the note id as uppercase hex.
            view.getActiveViewer().setSelection(new StructuredSelection(new NotesUIDocumentEntry(db, Integer.toHexString(note.id).toUpperCase())));
            // Activates the shell so the preview becomes the active EmailBrowser; getActive() can
            // still be null, as the last reload test expects.
            view.getActiveViewer().getControl().getShell().forceActive();
            return EmailBrowser.getActive();
        });
    }

    private static CommonContainer container(EmailBrowser b) {
        return ui(() -> (CommonContainer) b.getComposite());
    }

    private static Object js(EmailBrowser b, String script) {
        return ui(() -> ((CommonContainer) b.getComposite()).getBrowser().evaluate(script));
    }

    private static boolean shows(EmailBrowser b, String text) {
        // Polls for up to 15 seconds. Before the page has a body, it reads an empty string instead
        // of failing.
        return waitFor(() -> String.valueOf(js(b, "return document.body ? document.body.innerText : '';")).contains(text), 15000);
    }

    private static void command(String id) {
        // Commands go through the stub host's edit ids, so 'refresh' becomes
        // 'stubs.host.edit.refresh'.
        Ui.command("stubs.host.edit." + id);
    }

    /** Waits for a dialog of that title and returns its text after closing it with its default button. */
    private static String closeDialog(String title) {
        Shell s = shell(d -> title.equals(d.getText()), 10000);
        return ui(() -> {
            // Reads the labels before pressing the default button, since the dialog is gone
            // afterwards.
            String text = texts(s);
            s.getDefaultButton().notifyListeners(SWT.Selection, null);
            return text;
        });
    }

    /** The texts of the labels under c, a line each. */
    private static String texts(Control c) {
        StringBuilder text = new StringBuilder();
        // Covers both Label and CLabel, as dialogs and the status line may use either.
        for (Control w : all(c, Control.class)) {
            if (w instanceof Label l) text.append(l.getText()).append('\n');
            if (w instanceof CLabel l) text.append(l.getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    void previewShowsTheGadgetWithTheViewerFromTheMailStore() {
        // The JSON model names a gadget, a page and a context. The viewer greeting comes from the
        // mail store, and 'Cafe Rosa' from the context.
        EmailBrowser b = show("embed.json", "{\"gadget\":\"" + base + "gadget.xml\",\"url\":\"" + base + "page.html\",\"context\":{\"place\":\"Cafe Rosa\"}}");
        assertTrue(b instanceof EEEmailBrowser);
        assertTrue(shows(b, "Hello Jane Doe <jane.doe@example.org>"), String.valueOf(js(b, "return document.body.innerText;")));
        assertTrue(shows(b, "Cafe Rosa"));
    }

    @Test
    void previewShowsThePageOfAnXmlDataModel() {
        EmailBrowser b = show("embed.xml", "<embed><url>" + base + "page.html</url><context><place>x</place></context></embed>");
        assertTrue(shows(b, "Lunch on Friday at noon"));
    }

    @Test
    void renderFailuresShowTheContainersError() {
        String error = "The embedded experience can't be shown";
        // Each failing case must show the container's own error text instead of a blank preview.
        assertTrue(shows(show("embed.json", "{\"gadget\":"), error), "malformed data model");
        // 'embed.JSON' is not read as JSON, because the extension check is case-sensitive, so even
        // a valid page model is reported as naming nothing.
        assertTrue(shows(show("embed.JSON", "{\"url\":\"" + base + "page.html\"}"), "names neither a gadget nor a page"), "extension is case-sensitive");
        EmailBrowser b = show("embed.json", "{\"gadget\":\"" + base + "missing.xml\"}");
        assertTrue(shows(b, "FileNotFoundException"), "gadget not served");
        // The marker disappears only if Refresh really reloads the page, which shows that the
        // error page comes back after a reload and not from what was already showing.
        js(b, "window.marker = 1;");
        command("refresh");
        assertTrue(waitFor(() -> js(b, "return window.marker === undefined;") == Boolean.TRUE, 10000));
        assertTrue(shows(b, "FileNotFoundException"), "Refresh shows the error page again");
    }

    @Test
    void focusBeforeTheContentIsSet() {
        run(() -> {
            // An empty anonymous subclass is enough to host the browser for this check.
            AbstractNotesControl control = new AbstractNotesControl(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.NONE) {
            };
            try {
                // setFocus on a browser whose content was never set must not throw; the control is
                // disposed even if it does.
                new EEEmailBrowserFactory().getBrowser(new NotesEmailBrowserURL("embed.json", true, false), control, control).setFocus();
            } finally {
                control.dispose();
            }
        });
    }

    @Test
    void editCommandsFromTheMenuRunInThePage() {
        EmailBrowser b = show("embed.json", "{\"url\":\"" + base + "page.html\"}");
        assertTrue(shows(b, "Lunch on Friday at noon"));
        command("selectall");
        // Select All must reach the page, so the browser's selected text holds the page's
        // sentence.
        assertTrue(waitFor(() -> ui(b::getSelectedText).contains("Lunch on Friday at noon"), 5000));
        command("copy");
        assertTrue(waitFor(() -> ui(() -> {
            // The clipboard is opened on the UI thread and disposed after each poll.
            Clipboard c = new Clipboard(display());
            try {
                return String.valueOf(c.getContents(TextTransfer.getInstance())).contains("Lunch on Friday at noon");
            } finally {
                c.dispose();
            }
        }), 5000));
        command("deselect");
        assertTrue(waitFor(() -> ui(b::getSelectedText).isEmpty(), 5000));
        command("find");
        assertTrue(closeDialog("Find").contains("Find in the page"));
        js(b, "window.marker = 1;");
        command("refresh");
        assertTrue(waitFor(() -> js(b, "return window.marker === undefined && document.readyState == 'complete';") == Boolean.TRUE, 10000));
        // Replaces print with a three-second busy loop that sets a flag when done.
        js(b, "window.print = function() { var t = Date.now(); while (Date.now() - t < 3000); window.printed = 1; };");
        long start = System.currentTimeMillis();
        command("print");
        // The time is read on the UI thread, so a result under 2 seconds shows that the print
        // command neither waits for the page's print nor blocks the UI thread.
        assertTrue(ui(() -> System.currentTimeMillis() - start) < 2000, "print does not wait for the print dialog");
        assertTrue(waitFor(() -> js(b, "return window.printed === 1;") == Boolean.TRUE, 10000));
        command("printpreview");
        // Print preview is not supported and says so in a dialog with the message-key title.
        assertTrue(closeDialog(MessageKeys.PRINT_PREVIEW_TITLE).contains(MessageKeys.PRINT_PREVIEW_NOT_SUPPORTED));
    }

    @Test
    void reloadAndShowOriginalEmailFromThePage() {
        // The query string marks this gadget URL so show_orig_email can name it below.
        String gadget = base + "gadget.xml?mail=original";
        EmailBrowser b = show("embed.json", "{\"gadget\":\"" + gadget + "\"}");
        assertTrue(shows(b, "Jane Doe"));
        js(b, "window.marker = 1;");
        command("refresh");
        assertTrue(waitFor(() -> js(b, "return window.marker === undefined;") == Boolean.TRUE, 10000), "Refresh renders the gadget anew");
        assertTrue(shows(b, "Hello Jane Doe"));
        // The page's reload call replaces the browser: the old one is disposed and a new active
        // one takes its place.
        js(b, "gadgets.rpc.call(null, 'notesdomino_container_reload', null);");
        assertTrue(waitFor(() -> ui(() -> b.isDisposed() && EmailBrowser.getActive() != null), 10000));
        EmailBrowser reloaded = ui(EmailBrowser::getActive);
        assertNotSame(b, reloaded);
        assertTrue(shows(reloaded, "Jane Doe"));
        // Showing the original mail disposes the embedded view and leaves no active EmailBrowser.
        js(reloaded, "notesdomino_container_show_orig_email('" + gadget + "', 1);");
        assertTrue(waitFor(() -> ui(() -> reloaded.isDisposed() && EmailBrowser.getActive() == null), 10000));
        // After that, another mail with the same gadget also shows as the plain mail, so show()
        // returns null.
        assertNull(show("embed.json", "{\"gadget\":\"" + gadget + "\",\"context\":{}}"), "the same gadget in another mail shows that mail too");
    }

    @Test
    void socialRequestsOfAGadgetReachTheRegisteredServices() {
        EmailBrowser b = show("embed.json", "{\"gadget\":\"" + base + "gadget.xml\"}");
        assertTrue(shows(b, "Jane Doe"));
        // Sends 13 requests to the social services through osapi, storing each answer under
        // 'service.method'.
        js(b, "window.answers = {}; function ask(s, m, p) { osapi[s][m](Object.assign({userId: '@viewer'}, p)).execute(function(r) { answers[s + '.' + m] = r; }); }"
                + "ask('people', 'update', {person: {aboutMe: 'x'}}); ask('groups', 'get'); ask('activitystreams', 'get');"
                + "ask('activitystreams', 'create', {activity: {title: 'x'}}); ask('activitystreams', 'update', {activityId: '1', activity: {title: 'x'}});"
                + "ask('activitystreams', 'delete', {activityId: '1'}); ask('appdata', 'get'); ask('appdata', 'update', {data: {k: 'v'}});"
                + "ask('appdata', 'delete', {keys: ['k']}); ask('messages', 'get'); ask('messages', 'create', {entity: {title: 'x'}});"
                + "ask('messages', 'modify', {msgCollId: 'c', entity: {title: 'x'}}); ask('messages', 'delete', {msgCollId: 'c', messageIds: ['m']});");
        // Waits until all 13 answers are in, whatever order they arrive in.
        assertTrue(waitFor(() -> js(b, "return Object.keys(answers).length == 13;") == Boolean.TRUE, 10000));
        String notImplemented = "{\"error\":{\"code\":400,\"message\":\"Not implemented\"}}";
        List<String> expected = new ArrayList<>();
        for (String m : List.of("activitystreams.create", "activitystreams.delete", "activitystreams.get", "activitystreams.update", "appdata.delete",
                "appdata.get", "appdata.update", "groups.get", "messages.create", "messages.delete", "messages.get", "messages.modify", "people.update")) {
            // Every request except groups.get answers with a 400 'Not implemented' error;
            // groups.get answers null.
            expected.add(m + " " + (m.equals("groups.get") ? "null" : notImplemented));
        }
        // Keys are sorted in the page so the comparison does not depend on answer order.
        assertEquals(String.join("\n", expected), js(b, "return Object.keys(answers).sort().map(function(k) { return k + ' ' + JSON.stringify(answers[k]); }).join('\\n');"));
    }

    @Test
    void keysFocusRightClickAndStatusOfThePageGoToTheMailControl() {
        NotesMenus.addCommandListener(commandListener);
        EmailBrowser b = show("embed.json", "{\"url\":\"" + base + "page.html\"}");
        assertTrue(shows(b, "Lunch on Friday at noon"));
        List<Integer> keys = new CopyOnWriteArrayList<>();
        List<Point> menus = new CopyOnWriteArrayList<>();
        run(() -> {
            // Records keys and right-clicks that reach the mail control. doit = false keeps a real
            // menu from opening during the test.
            b.getControl().addListener(SWT.KeyDown, e -> keys.add((int) e.character));
            b.addListener(SWT.MenuDetect, e -> {
                menus.add(new Point(e.x, e.y));
                e.doit = false;
            });
        });
        // Builds and dispatches a bubbling, cancelable KeyboardEvent with the given code and
        // modifiers at an element, or at the body when id is null, and returns it so
        // defaultPrevented can be read.
        String key = "function key(id,type,code,mods){var e=new KeyboardEvent(type,Object.assign({key:{9:'Tab',13:'Enter',27:'Escape',46:'Delete'}[code],"
                + "keyCode:code,bubbles:true,cancelable:true},mods||{}));(id?document.getElementById(id):document.body).dispatchEvent(e);return e;}";
        // Esc on the page becomes host command 0x60020013 and is also handed to the mail control
        // as key 27.
        js(b, key + "document.getElementById('note').dispatchEvent(new FocusEvent('focus'));key(null,'keydown',27);");
        assertEquals(List.of(0x60020013), commands, "Esc");
        assertEquals(List.of(27), keys, "keys handed to the mail control");
        js(b, key + "key(null,'keydown',13); key('again','keydown',13); key('note','keydown',13); key('yes','keydown',13);");
        // Enter on the body adds 0x60000019; Enter on 'again', 'note' and 'yes' adds nothing.
        assertEquals(List.of(0x60020013, 0x60000019), commands, "Enter, not on a link, text area or button");
        js(b, "var n=document.getElementById('note'); n.value='typed'; n.focus(); n.setSelectionRange(2,2);" + key
                + "window.pageDelete=!key('note','keydown',46).defaultPrevented; key('note','keyup',46);");
        assertEquals(Boolean.FALSE, js(b, "return window.pageDelete;"), "Delete is not the page's own");
        // With the caret at 2 in 'typed', Delete removes the 'p' after it, giving 'tyed'.
        assertTrue(waitFor(() -> "tyed".equals(js(b, "return document.getElementById('note').value;")), 5000), "Delete removes the character after the caret");
        js(b, key + "key(null,'keydown',9,{shiftKey:true}); document.getElementById('note').dispatchEvent(new FocusEvent('blur'));");
        // A blur after Shift+Tab moves the focus out of the page and onto the mail control.
        assertTrue(ui(() -> display().getFocusControl() == b.getControl()), "a blur after Shift+Tab activates the mail control");
        js(b, key + "key(null,'keyup',13,{altKey:true});");
        // Alt+Enter on keyup becomes host command 0x60020015.
        assertEquals(0x60020015, commands.get(commands.size() - 1), "Alt+Enter: document properties");
        js(b, "document.body.dispatchEvent(new MouseEvent('contextmenu',{clientX:30,clientY:40,bubbles:true}));");
        // The page's click at 30,40 reaches MenuDetect in display coordinates.
        assertEquals(List.of(ui(() -> b.toDisplay(30, 40))), menus, "right-click menu at the click");
        // A point 3 pixels inside the 'again' link, in page coordinates.
        Object[] link = (Object[]) js(b, "var r=document.getElementById('again').getBoundingClientRect(); return [r.left+3, r.top+3];");
        run(() -> {
            org.eclipse.swt.widgets.Event move = new org.eclipse.swt.widgets.Event();
            move.type = SWT.MouseMove;
            Point p = container(b).getBrowser().toDisplay(((Number) link[0]).intValue(), ((Number) link[1]).intValue());
            move.x = p.x;
            move.y = p.y;
            // Posted as a real mouse move at display coordinates, so the page sees the pointer
            // enter the link.
            display().post(move);
        });
        // The link's URL then appears among the shell's labels, which hold the status line.
        assertTrue(waitFor(() -> ui(() -> texts(b.getShell())).contains(base + "page.html"), 5000), "status text of the link on the status line");
    }
}
