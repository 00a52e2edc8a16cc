package com.ibm.notes.client.ccm.handlers;

import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.client.ccm.Messages;
import com.ibm.notes.client.ccm.dialogs.LibraryPickerDlg;
import com.ibm.notes.client.ccm.dialogs.WebDialog;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.workplace.noteswc.selection.NotesOpenDocumentSummary;
import com.ibm.workplace.noteswc.views.NotesView;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/*
 * Handler that lets the user pick files from a library and inserts links to them into the open document.
 */
public class InsertLinksHandler extends AbstractHandler {
	private static final String CLASS_NAME = InsertLinksHandler.class.getName();
	private static final Logger logger = CCMLogger.getLogger();

	public InsertLinksHandler() {
		super();
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// launch and show the dialog for selecting a link
		Shell eclipseShell = HandlerUtil.getActiveShell(event);
		// The return code selects the path: 0 inserts the selection, 1 returns quietly, 1025 and
		// 1026 show a warning, and any other code is only logged.
		LibraryPickerDlg jsDialog = new LibraryPickerDlg(eclipseShell);
		int jsRc = jsDialog.open();
		if (jsRc == 0) {
			// get the selected links
			String[] links = jsDialog.getSelectedFiles();

			// insert the link into the current document
			NotesView nv = getActiveNotesView(HandlerUtil.getActiveWorkbenchWindow(event));
			NotesOpenDocumentSummary openDoc = nv.getNotesControl().getDocument();
			// Links are inserted one after another at the cursor, in array order. An empty
			// selection inserts nothing.
			for (String link : links) {
				insertLink(openDoc, link);
			}

		} else {
			// Stays null for the cancel and warning cases, so only unexpected return codes reach
			// the log.
			String logMsg = null;
			switch (jsRc) {
			case 1:
				// cancel, just return
				return null;
			// The warnings appear only while the shell exists and is not disposed. Otherwise these
			// cases end without any message.
			case WebDialog.NETWORK_ERROR_ID:
				// connection failed
				if (eclipseShell != null && !eclipseShell.isDisposed()) {
					String errMsg = Messages.getString("err_connectionfailed"); //$NON-NLS-1$
					MessageDialog.openWarning(eclipseShell, Messages.getString("str_err_dialog_title"), errMsg); //$NON-NLS-1$
				}
				break;
			case WebDialog.SERVER_UNCONFIGURED_ERROR_ID:
				// server not configured
				if (eclipseShell != null && !eclipseShell.isDisposed()) {
					String errMsg = Messages.getString("err_serverunconfigured"); //$NON-NLS-1$
					MessageDialog.openWarning(eclipseShell, Messages.getString("str_err_dialog_title"), errMsg); //$NON-NLS-1$
				}
				break;
			default:
				logMsg = "the web dialog returned unhandled result: " + jsRc; //$NON-NLS-1$
			}
			if (logMsg != null && logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, CLASS_NAME, "execute", logMsg); //$NON-NLS-1$
			}
		}
		return null;
	}

	/**
	 * retrieve the active NotesView from the part service of the given window
	 * 
	 * @param activeWindow
	 * @return NotesView
	 */
	private NotesView getActiveNotesView(IWorkbenchWindow activeWindow) {
		IWorkbenchPart part = activeWindow.getPartService().getActivePart();
		if (part instanceof NotesView) {
			return (NotesView) part;
		}

		return null;
	}

	/**
	 * Insert a hyperlink at the document's cursor location, optionally followed by an empty table as line break.
	 * 
	 * @param openDoc
	 *            open Document where to insert the link
	 * @param html
	 *            to insert
	 */
	private void insertLink(NotesOpenDocumentSummary openDoc, String html) {
		// check if a line break has to be inserted after the link
		if (Preferences.isLinebreakAfterLinkEnabled()) {
			// The table is appended once per link, so three selected links give three empty
			// tables, each one breaking the line after its link.
			html += "<table></table>"; //$NON-NLS-1$
		}

		// insert the html
		openDoc.insertHtml(html);

		// When the preference is on, the logged html includes the appended table.
		if (logger.isLoggable(Level.INFO)) {
			logger.logp(Level.INFO, CLASS_NAME, "insertLink", "html:" + html); //$NON-NLS-1$
		}
	}

}
