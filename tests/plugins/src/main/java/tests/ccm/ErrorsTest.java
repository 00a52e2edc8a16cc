/*
 * Checks the messages shown when saving to the library can't go ahead: a server that stops after
 * the picker has loaded, and mails that are not from the user's mail database. It also checks that
 * a name with quotes and a backslash reaches the picker's page unchanged. Every test starts the
 * shared library server first, and it closes leftover dialogs afterwards.
 */
package tests.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.workplace.noteswc.views.NotesView;

import stubs.host.mail.Cd;
import stubs.host.mail.MailStore;
import stubs.servers.LibraryServer;
import tests.Ui;

/** What the user is told when saving to the library can't be done. */
class ErrorsTest {
    @AfterEach
    void closeDialogs() {
        // Leftover dialogs would block the next test's command.
        Library.closeDialogs();
    }

    @BeforeEach
    void library() throws Exception {
        // Points the account back at the shared server in case a previous test changed it.
        Library.start();
    }

    @Test
    void aLibraryGoneAfterThePickerShowedGivesTheSaveFailedWarning() throws Exception {
        // Port 0 picks a free port; the server shares the same root folder.
        LibraryServer gone = new LibraryServer(0, Library.root);
        try {
            Library.useServer(gone.getBaseUrl() + "/files");
            MailStore.Note mail = Library.mail("Lost", "lost.txt", "x".getBytes());
            Library.runCommand(LibraryTest.SAVE, new StructuredSelection(Library.entry(mail)));
            Browser picker = Library.picker();
            // The server stops only after the picker has loaded from it, so the failure comes
            // during the save.
            gone.stop();
            Library.click(picker, "document.getElementById('ok').click()");
            // The message text must match exactly.
            Ui.press(Library.message(t -> t.equals("Saving to the library failed.")), "OK");
        } finally {
            // Points the account back at the shared server even if the test fails.
            Library.start();
        }
    }

    @Test
    void namesWithQuotesReachThePickerIntact() {
        // Quotes and a backslash must reach the page's field unescaped.
        MailStore.Note mail = Library.mail("Quotes", "say \"hi\" \\ bye.txt", "hi".getBytes());
        Library.runCommand(LibraryTest.SAVE, new StructuredSelection(Library.entry(mail)));
        Browser picker = Library.picker();
        assertEquals("say \"hi\" \\ bye.txt", Ui.ui(() -> picker.evaluate("return document.getElementById('rename0').value")));
        Library.click(picker, "document.getElementById('cancel').click()");
    }

    @Test
    void mailsOfAnotherDatabaseAreNotSavedAsEml() throws Exception {
        // the mail view is not the active part (it tells that the selection is from mail)
        IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
        // Runs on the UI thread because showing a view must happen there.
        IViewPart composer = Ui.ui(() -> page.showView(NotesView.ID));
        // A note in a database other than the user's mail database, with only a subject.
        MailStore.Note other = MailStore.get().database("archive/old.nsf", true).create(null);
        other.append("Subject", 0, Cd.value(MailStore.TEXT, List.of("Old".getBytes(StandardCharsets.UTF_8))), null);
        Library.runCommand(EmlTest.SAVE_EML, new StructuredSelection(Library.entry(other)));
        Ui.press(Library.message(t -> t.startsWith("Only documents of your mail database")), "OK");
        // The view is hidden again so later tests find the page as before.
        Ui.run(() -> page.hideView(composer));
    }
}
