/*
 * Stand-in for the mail client's Edit menu: each command (id stubs.host.edit.<action>) runs its action in the
 * e-mail browser that last had the focus.
 */
package stubs.host;

import com.ibm.workplace.noteswc.browser.EmailBrowser;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

public class EditCommandHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) {
        String id = event.getCommand().getId();
        EmailBrowser browser = EmailBrowser.getActive();
        if (browser != null && !browser.isDisposed()) browser.executeCommand(id.substring(id.lastIndexOf('.') + 1));
        return null;
    }
}
