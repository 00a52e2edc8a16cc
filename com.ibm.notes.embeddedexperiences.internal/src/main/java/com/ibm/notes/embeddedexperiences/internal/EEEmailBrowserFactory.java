/*
 * Creates the embedded experience email browser for a Notes email browser URL, passing the URL's
 * tab-move and right-double-click flags to the new control.
 */
package com.ibm.notes.embeddedexperiences.internal;

import com.ibm.workplace.noteswc.browser.EmailBrowser;
import com.ibm.workplace.noteswc.browser.EmailBrowserFactory;
import com.ibm.workplace.noteswc.browser.NotesEmailBrowserURL;
import com.ibm.workplace.noteswc.swt.AbstractNotesControl;

import org.eclipse.swt.widgets.Composite;

public class EEEmailBrowserFactory implements EmailBrowserFactory {

    public EmailBrowser getBrowser(NotesEmailBrowserURL browserUrl, Composite parent, AbstractNotesControl parentNotesControl) {
        // The tab-move flag becomes the browser's tabRO setting.
        return new EEEmailBrowser(parent, parentNotesControl, browserUrl.isTabMove(), browserUrl.isRightDoubleClickEnabled());
    }

}
