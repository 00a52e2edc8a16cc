/*
 * Stand-in for the mail client's About box (Help > About): the branding that the start-up sets in the system
 * properties about_title, about_subtitle and wct_version, and, to check the start-up, the enabled activities.
 */
package stubs.host;

import java.util.TreeSet;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

public class AboutAction extends Action {
    private final IWorkbenchWindow window;

    public AboutAction(IWorkbenchWindow window) {
        super("&About");
        this.window = window;
    }

    @Override
    public void run() {
        MessageDialog.openInformation(window.getShell(), "About", "about_title: " + System.getProperty("about_title")
                + "\nabout_subtitle: " + System.getProperty("about_subtitle") + "\nwct_version: "
                + System.getProperty("wct_version") + "\n\nEnabled activities:\n" + String.join("\n", new TreeSet<>(
                        window.getWorkbench().getActivitySupport().getActivityManager().getEnabledActivityIds())));
    }
}
