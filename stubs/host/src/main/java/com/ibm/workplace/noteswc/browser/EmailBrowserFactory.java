/*
 * Stand-in for the mail client's e-mail browser factories: a plug-in's factory of browsers for one kind of
 * mail part, registered with the extension point stubs.host.emailBrowserFactories.
 */
package com.ibm.workplace.noteswc.browser;

import com.ibm.workplace.noteswc.swt.AbstractNotesControl;
import org.eclipse.swt.widgets.Composite;

public interface EmailBrowserFactory {
    EmailBrowser getBrowser(NotesEmailBrowserURL browserUrl, Composite parent, AbstractNotesControl parentNotesControl);
}
