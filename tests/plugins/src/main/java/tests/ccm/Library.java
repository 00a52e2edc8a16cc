package tests.ccm;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

import com.ibm.notes.client.ccm.Activator;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.notes.java.ui.views.NotesUIDocumentEntry;
import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsManager;
import com.ibm.rcp.accounts.AccountsManagerFactory;

import stubs.host.mail.Cd;
import stubs.host.mail.MailStore;
import stubs.servers.LibraryServer;
import tests.Ui;

/** The library tests' shared setting: the library server stand-in, the account, mails, the picker. */
final class Library {
    static LibraryServer server;
    static File root;

    private Library() {
    }

    /** Starts the library server (once) and points the "Connections" account and the script server at it. */
    static synchronized void start() throws Exception {
        if (server == null) {
            root = new File(Platform.getInstanceLocation().getURL().getFile(), "library");
            server = new LibraryServer(0, root);
        }
        useServer(server.getBaseUrl() + "/files");
    }

    /** Sets the account's server (null: no server) and the plug-in's script server, and reloads the settings. */
    static void useServer(String url) throws Exception {
        AccountsManager accounts = AccountsManagerFactory.getAccountsManager();
        Account account = accounts.getAccountByName("Connections");
        if (account == null) {
            account = new Account();
            account.setName("Connections");
            account.setProperty("server", url == null ? "" : url);
            accounts.addAccount(account);
        } else {
            account.setProperty("server", url == null ? "" : url);
            accounts.updateAccount(account);
        }
        Activator.getDefault().getPluginPreferences().setValue("scriptServerUrl", url == null ? "" : url.replace("/files", ""));
        Preferences.load();
    }

    /** A new mail in the user's mail database, with a body showing each attachment (name, bytes). */
    static MailStore.Note mail(String subject, Object... attachments) {
        MailStore.Note note = MailStore.get().mailDatabase().create(null);
        note.append("Form", 0, Cd.value(MailStore.TEXT, List.of("Memo".getBytes(StandardCharsets.UTF_8))), null);
        note.append("Subject", 0, Cd.value(MailStore.TEXT, List.of(subject.getBytes(StandardCharsets.UTF_8))), null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < attachments.length; i += 2) names.add((String) attachments[i]);
        note.append("Body", 0, MailStore.richText("Here are the files.", names), null);
        for (int i = 0; i < attachments.length; i += 2) note.attach((String) attachments[i], (byte[]) attachments[i + 1]);
        MailStore.get().changed(MailStore.get().mailDatabase());
        return note;
    }

    static NotesUIDocumentEntry entry(MailStore.Note note) {
        return new NotesUIDocumentEntry(note.db, Integer.toHexString(note.id).toUpperCase());
    }

    /** The names of the note's $FILE attachments. */
    static List<String> attachments(MailStore.Note note) {
        List<String> names = new ArrayList<>();
        for (MailStore.Item i : note.items()) if (i.type() == MailStore.ATTACHMENT) names.add(Cd.fileObjectName(i.value));
        return names;
    }

    /** Runs the command on the UI thread later (its dialogs block it), with this selection. */
    static void runCommand(String id, ISelection selection) {
        Ui.display().asyncExec(() -> {
            IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
            ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
            IEvaluationContext context = handlers.createContextSnapshot(false);
            context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
            context.addVariable(ISources.ACTIVE_SHELL_NAME, PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
            try {
                handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(id), null), null, context);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The browser of the open picker, once its page is ready (its OK button exists). */
    static Browser picker() {
        Browser[] browser = new Browser[1];
        assertNotNull(Ui.shell(shell -> (browser[0] = find(shell, Browser.class)) != null
                && Boolean.TRUE.equals(browser[0].evaluate("return !!document.getElementById('ok')")), 30000), "the picker shows");
        return browser[0];
    }

    /** Closes the dialogs a failed test left open (every shell but the main window's). */
    static void closeDialogs() {
        Ui.run(() -> {
            for (Shell shell : Ui.display().getShells()) {
                if (shell != PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell()) shell.close();
            }
        });
    }

    /** Runs a script in the picker's page, as a user's clicks and typing. */
    static void click(Browser picker, String script) {
        Ui.run(() -> picker.execute(script));
    }

    /** The open message dialog whose text matches, or fails. */
    static Shell message(Predicate<String> text) {
        Shell found = Ui.shell(shell -> Ui.all(shell, Label.class).stream().anyMatch(label -> text.test(label.getText())), 30000);
        assertNotNull(found, "a message shows");
        return found;
    }

    static <T extends Control> T find(Control control, Class<T> type) {
        List<T> found = Ui.all(control, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The files of a library folder of the server ("personal" or "team"). */
    static List<String> files(String library) {
        String[] names = new File(root, library).list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    static boolean waitForFiles(String library, String... names) {
        return Ui.waitFor(() -> files(library).containsAll(Arrays.asList(names)), 30000);
    }

    static byte[] read(String library, String name) throws IOException {
        return Files.readAllBytes(new File(new File(root, library), name).toPath());
    }
}
