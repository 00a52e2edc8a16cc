package com.ibm.notes.client.ccm.selection;

import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.client.ccm.Messages;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.notes.java.api.data.NotesDatabaseData;
import com.ibm.notes.java.api.data.NotesDocumentData;
import com.ibm.notes.java.api.data.NotesViewData;
import com.ibm.rcp.csiviews.util.NavigatorNode;
import com.ibm.rcp.csiviews.viewpart.CSINavViewPart;
import com.ibm.rcp.csiviews.viewpart.CSIViewPart;
import com.ibm.workplace.noteswc.NotesEMLCommunication;
import com.ibm.workplace.noteswc.NotesViewContext;
import com.ibm.workplace.noteswc.menus.NotesMenuHandler;
import com.ibm.workplace.noteswc.selection.NotesApplicationInfo;
import com.ibm.workplace.noteswc.selection.NotesCaretSelection;
import com.ibm.workplace.noteswc.selection.NotesDocumentSummary;
import com.ibm.workplace.noteswc.selection.NotesFieldSelection;
import com.ibm.workplace.noteswc.selection.NotesFileCaretAttachment;
import com.ibm.workplace.noteswc.selection.NotesLiveNameSelection;
import com.ibm.workplace.noteswc.selection.NotesOpenDocumentSummary;
import com.ibm.workplace.noteswc.selection.NotesTextCaretSelection;
import com.ibm.workplace.noteswc.selection.api.INotesAttachment;
import com.ibm.workplace.noteswc.selection.api.INotesCaretSelection;
import com.ibm.workplace.noteswc.selection.api.INotesOpenDocument;
import com.ibm.workplace.noteswc.views.NotesViewPart;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Representation of a Notes document selection that can be saved as an EML file.
 *  
 * @see com.ibm.workplace.noteswc.selection.api.INotesAttachment
 */

public class NotesEmlSelection implements INotesAttachment {
	private static final String CLASS_NAME = NotesEmlSelection.class.getName();
	private static final Logger logger = CCMLogger.getLogger();

	private NotesDocumentData	documentData;
	private String			itemName;	// Note ID (hex)
	private String			name;
	private int 			saveError = 0;

	private static final char[] badChars = { '\\', '/', ':', '*', '?', '"', '<', '>', '|', '.'};
	private static final char[] badCharsToSpc = {'\n', '\r', '\t'};


	private static final String[] titleItems = {"Subject", "Topic", "Comment", "Description", "Title"};
	private static final String defaultEmlSubject = "(email)";
	private static final String defaultEmlType = ".eml";
	/**
	 * Both preferences are read once when the class loads, so later changes are not seen here. All
	 * the static state below is shared by every selection.
	 */
	private static boolean emlIncludeDateInSubject = Preferences.getEmlDate();
	private static int emlSubjectLength = Preferences.getEmlSubjectMax();
	private static boolean emlMailDb = false;
	private static String emlMailReplId = null;
	private static boolean newDocument = false;
	
	public static boolean isNewDocument() {
		return newDocument;
	}
	
	public static void setNewDocument(boolean newDoc) {
			newDocument = newDoc;
	}

	/**
	 * When non-null, we have a valid EML mail replica ID.
	 * Will be used as a quick test in NotesEmlSelection.
	 *  
	 * @return	True if emlMailReplId is non-null
	 */
	public static boolean haveEmlMailReplId(){
		return (emlMailReplId != null) ? true : false;
	}
	
	/**
	 * emlMailReplId get method
	 * @return
	 */
	public static String getEmlMailReplId(){
		return emlMailReplId;
	}

	/**
	 * emlMailReplId set method
	 * 
	 * @param replId
	 */
	public static void setEmlMailReplId(final String replId){
		emlMailReplId = replId;
	}

	/**
	 * Get method for emlMailDb
	 */
	public static boolean isEmlMailDb() {
		return emlMailDb;
	}

	/**
	 * Set method for emlMailDb
	 * 
	 * @param aBool
	 */
	public static void setEmlMailDb(final boolean aBool) {
		emlMailDb = aBool;
	}

	/**
	 * When synchronous, the caller is blocked until the dialog is dismissed; otherwise this
	 * returns at once. No message is shown when there is no active workbench window.
	 */
	private static void displayMsg(final String msg, final boolean synchronous) {
		if (synchronous == true) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					IWorkbenchWindow window = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow();
					Shell shell = (window != null) ? window.getShell() : null;
					if (shell != null) {
						MessageDialog.openWarning(shell, Messages
								.getString("str_err_dialog_title"), msg);
					}
				}
			});
		}
		else {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					IWorkbenchWindow window = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow();
					Shell shell = (window != null) ? window.getShell() : null;
					if (shell != null) {
						MessageDialog.openWarning(shell, Messages
								.getString("str_err_dialog_title"), msg);
					}
				}
			});
		}
	}
	
	/**
	 * Exact case-insensitive item names are tried first. Only when that yields nothing does a
	 * second pass run with scan set, matching any item whose name contains a title name,
	 * case-sensitively. Items are visited in document order and the first non-empty value wins;
	 * null if none.
	 */
	private static String findTitle(final lotus.domino.Document doc, final boolean scan) {
		String title = null;
		
		try{
			@SuppressWarnings("rawtypes")
			Vector itemVec = doc.getItems();
			
			for(int ii=0;ii<itemVec.size();ii++){
				Item item = (Item)itemVec.get(ii);
				String name = item.getName();

				for(int jj=0;jj<titleItems.length;jj++){
					boolean match = scan ? name.contains(titleItems[jj]) : (0==name.compareToIgnoreCase(titleItems[jj])) ;
					if (match) {
						try{
							title = doc.getItemValueString(name);
							if ((null != title) && !title.isEmpty()){
								break;
							}
						} catch (NotesException e){
						}
					}
				}
				if ((null != title) && !title.isEmpty()){
					break;
				}
			}

		} catch (NotesException e){
		}
		
		// Recursion goes one level only, because the scan pass never recurses again.
		if (!scan && ((null == title) || title.isEmpty())){
			title = findTitle(doc, true);
		}
		
		return title;
	}
	
	/**
	 * Check EML save namem to fit within the bounds of the configured length.
	 * 
	 * @param subject
	 *         	Subject to be truncated
	 * @param date	
	 *  		Date string to append (optional) 
	 * @return
	 *			Formatted string
	 */
	public static String validateSubject(final String subject, final String date){
		// subject must not be null, since endsWith is called on it. date may be null to leave the
		// name undated.
		String tmpName = subject;
		
		// The extension is stripped first because '.' is in badChars and would otherwise become
		// '_'. It is appended again as the last step, so the result always ends in ".eml".
		if  (tmpName.endsWith(defaultEmlType)){
			tmpName = tmpName.substring(0, tmpName.length() - defaultEmlType.length());
		}

		// Truncation example: with a limit of 10, "Quarterly budget review" has its next space at
		// index 16, which is under 10 + 20, so the cut moves there and gives "Quarterly budget".
		// With no space or no-break space within 20 characters of the limit, the cut stays at the
		// limit.
		int cutOff = emlSubjectLength;
		if (cutOff < tmpName.length()){
			int spIndex = tmpName.indexOf(' ', cutOff);
			if (spIndex < 0){
				spIndex = tmpName.indexOf(0x00a0, cutOff);
			}
			if ((spIndex > 0) && (spIndex < (cutOff + 20))){
				cutOff = spIndex;
			}
			tmpName = tmpName.substring(0, cutOff);
		}

		for(int ii=0;ii<badCharsToSpc.length;ii++){
			tmpName = tmpName.replace(badCharsToSpc[ii], ' ');
		}
		tmpName = tmpName.trim();

		// The date is appended before the bad-character pass, so any '/', ':' or '.' in the local
		// time string becomes '_'.
		if (null != date){
			tmpName += " " + date;
		}

		for(int ii=0;ii<badChars.length;ii++){
			tmpName = tmpName.replace(badChars[ii], '_');
		}

		// The underscore clean-up runs only when an underscore sits past index 0. Each replaceAll
		// makes one left-to-right pass.
		if (tmpName.indexOf("_") > 0){
			tmpName = tmpName.replaceAll("__", "_");
			tmpName = tmpName.replaceAll("  ", " ");
			tmpName = tmpName.replaceAll("_ ", "_");
			tmpName = tmpName.replaceAll(" _", " ");
		} else { // get rid of the other white space in the subject
			tmpName = tmpName.replaceAll("  ", " ");
		}
		
		if  (tmpName.endsWith("_")){
			tmpName = tmpName.substring(0, tmpName.length() - "_".length());
		}
		
		// An empty or all-whitespace subject falls back to "(email)", so the name is never just
		// the extension.
		if (tmpName.isEmpty()){
			tmpName = defaultEmlSubject;
		}
		
		tmpName += defaultEmlType;

		return tmpName;
	}
	
	/**
	 * Determine if selection is from mail.
	 * 
	 * @return	true is mail, calendar or To do.
	 */
	public static boolean mailDb(final String path, final String filterReplId, final lotus.domino.Session pSess) {
		lotus.domino.Session session = pSess;
		boolean hasSession = true;

		// Once emlMailDb is true, or any database is allowed, no check runs and the cached answer
		// is returned. Nothing in this class sets it back to false.
		if (!(emlMailDb || Preferences.getEmlAllowAnyDb())){
			// A stored replica ID takes precedence: when one exists the path is never examined,
			// and a mismatch leaves the answer unchanged.
			if (emlMailReplId != null){
				if (0 == emlMailReplId.compareTo(filterReplId)){
					emlMailDb = true;
				}
			} else if (null != path){
				// go looking for an answer when there is no replica ID to compare
				try {
					if (session == null) {
						hasSession = false;
						session = lotus.domino.NotesFactory.createSession();
					}
					
					if (null != session) {
						// Reduces the path to its file name, e.g. "mail/abc.nsf" gives "abc.nsf".
						// '/' is tried before '\\'.
						int index = path.lastIndexOf("/");
						if (-1 != index) {
							index += "/".length();
						} else {
							index = path.lastIndexOf("\\");
							if (-1 != index) {
								index += "\\".length();
							}
						}

						String testName = path;
						if (-1 != index){
							testName = testName.substring(index);
						}

						String matchName = session.getEnvironmentString("MailFile", true);
						// Matches the MailFile setting ignoring case, or as a case-sensitive
						// suffix after a path separator, so a setting of "mail/abc.nsf" matches
						// "abc.nsf" but not "c.nsf". Storing the replica ID lets later calls skip
						// this path lookup.
						if ((0 == matchName.compareToIgnoreCase(testName)) || matchName.endsWith("/" + testName)
								|| matchName.endsWith("\\" + testName)){
							emlMailDb = true;
							emlMailReplId = filterReplId;
						}
					}
				} catch (lotus.domino.NotesException e) {
					logger.logp(Level.WARNING,
							CLASS_NAME, "EML mail replica", e.getMessage(), e);
				} finally { //  Attempt to recycle domino session
					// Only a session created here is recycled. A session supplied by the caller
					// stays open.
					if (!hasSession && (session != null)) {
						try {
							session.recycle();
							session = null;
						} catch (NotesException e) {
							logger.log(Level.SEVERE,
								"Exception in recycle session", e);
						}
						
					}
				}
			}
		}
		
		return emlMailDb;
	}
	
	/**
	 * Creates an EML selection for the given document.
	 * 
	 * @param documentData
	 * 				The document to be saved as EML.
	 * @return The selection, or null if the document is not eligible.
	 */
	public static NotesEmlSelection create(final NotesDocumentData documentData) {
		NotesEmlSelection selection = null;

		lotus.domino.Session session = null;
		// newDocument records whether document data was absent.
		newDocument = (null == documentData) ? true : false;

		try {
			session = lotus.domino.NotesFactory.createSession();

			if (null != session){				
				lotus.domino.Document notesDoc = null;
				// MIME conversion is switched on before the document is opened through this
				// session.
				session.setConvertMime(true);
				notesDoc = documentData.open(session);

				boolean go = false;
				
				if (Preferences.getEmlAllowAnyDb()){
					go = true;
				} else {
					// check for mailedness
					Database db = notesDoc.getParentDatabase();
					go = mailDb(db.getFileName(), db.getReplicaID(), session);
				}
				
				if(go){	
					
					String emlName = "";


					try {
						emlName = notesDoc.getItemValueString("Subject");
					} catch (NotesException e1) {
					}
					if ((null == emlName) || emlName.isEmpty()){
						emlName = findTitle(notesDoc, false);
						
						if ((null == emlName) || emlName.isEmpty()){
							emlName = defaultEmlSubject;
						}
					}
					
					String keepPrivate = "";
					try {
						keepPrivate = notesDoc.getItemValueString("$KeepPrivate");
					} catch (NotesException e) {
					}
					// A document whose $KeepPrivate is "1" only produces a blocking warning, and
					// no selection is created.
					if (0 == keepPrivate.compareTo("1")) {
						String msg = String.format(Messages.getString("err_privateDocument"), emlName);
						
						displayMsg(msg, true);
					} else {
					
						String date = null;
						if (emlIncludeDateInSubject) {
							// The creation date is the fallback. The first DeliveredDate value
							// replaces it when that item can be read and holds a value.
							DateTime notesDate = notesDoc.getCreated();
							try {
								@SuppressWarnings("rawtypes")
								Vector vec = notesDoc.getItemValueDateTimeArray("DeliveredDate");
								if (vec != null && !vec.isEmpty())
									notesDate = (DateTime) vec.elementAt(0);
							} catch (NotesException e) {
							}
							date = notesDate.getLocalTime();
						}
						
						emlName = validateSubject(emlName, date);
						
						// Only the note ID is kept, because the session and the document opened
						// through it are recycled in finally before this method returns.
						String itemName = notesDoc.getNoteID();
						
						selection = new NotesEmlSelection(documentData, itemName, emlName);
					}
				}
				
			}
		} catch (NotesException e1) {
			logger.logp(Level.WARNING,
					CLASS_NAME, "EML setup", e1.getMessage(), e1);
		} finally {
			// Attempt to recycle domino session
			if (session != null) {
				try {
					session.recycle();
					session = null;
				} catch (NotesException e) {
					logger.log(Level.SEVERE,
						"Exception in recycle session", e);
				}
				
			}
		}
		
		return selection;
	}

	/**
	 * @param documentData
	 * 				The document which contains the clip.
	 * @param itemName
	 * 				Note ID of the document.
	 * @param name
	 * 				Name of the clip.
	 */
	public NotesEmlSelection(final NotesDocumentData documentData, final String itemName,
			final String name) {
		this.documentData = documentData;
		this.itemName = itemName;
		this.name = name;
	}

	/**
	 * @return The document from which data is selected.
	 */
	public NotesDocumentData getDocumentData() {
		return documentData;
	}

	/**
	 * @return The note ID of the document.
	 */
	public String getItemName() {
		return itemName;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return internal name (i.e. filename) of the attachment
	 */
	public String getInternalName() {
		return name;
	}

	@Override
	public File getTempFile() {
		File file = null;
		try {
			// A null suffix makes Java use ".tmp". Null is returned when creation fails.
			file = File.createTempFile("notesccm", null);
		} catch (IOException e) {
			logger.logp(Level.WARNING,
					CLASS_NAME, "getTempFile", e.getMessage(), e);
		}
		return file;
	}

	/**
	 * Pick fictitious dbId we can use here; we do NOT have a proper one. So we
	 * just use a "topmost" visible SWT control id instead of a dbId; we hope
	 * they will know what to do with this id after receiving it.
	 */
	private String getHeadlessDbId() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow activeWindow = workbench != null ? workbench
				.getActiveWorkbenchWindow() : null;
		if (activeWindow == null && workbench != null) {
			// Try to find one, in case there are no "current" ones
			IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
			if (windows != null && windows.length > 0)
				activeWindow = windows[0];
		}
		IWorkbenchPage activePage = activeWindow != null ? activeWindow
				.getActivePage() : null;
		if (activePage == null && activeWindow != null) {
			// Try to find one, in case there are no "current" ones
			IWorkbenchPage[] pages = activeWindow.getPages();
			if (pages != null && pages.length > 0)
				activePage = pages[0];
		}
		// -1 means no control id was found, and the result is then an empty string.
		long lControlId = -1;
		IWorkbenchPart part = activePage != null ? activePage
				.getActivePart() : null;
		// Must get control id of an IViewPart, not generic IWorkbenchPart
		if (part != null && part instanceof IViewPart) {
			lControlId = NotesMenuHandler.getInstance().getControlIdForPart(
					((IViewPart) part));
			// If got nothing for active view part, just iterate thru other
			// known view parts, to find one that returns a control id
			if (-1 == lControlId) {
				Object[] parts = NotesMenuHandler.getInstance()
						.getAllJavaViewParts();
				if (parts != null) {
					for (int i = 0; i < parts.length; i++) {
						// Go with the first one that works out w/ control id
						if (parts[i] instanceof IViewPart) {
							lControlId = NotesMenuHandler
									.getInstance()
									.getControlIdForPart((IViewPart) parts[i]);
							if (-1 != lControlId)
								break;
						}
					}
				}
			}
		}
		String controlId = "";
		if (-1 != lControlId)
			controlId = String.format("%d", lControlId); // force signed
															// conversion
		return controlId;
	}

	@Override
	public File saveFile(final String file) {
		File tmpFile = null;
		
		try {
			// The error code is reset to -1 first. It stays -1 if any link in the document, view,
			// database chain is missing or the save throws.
			error(-1);
			NotesDocumentData documentData = getDocumentData();
			if (documentData != null) {
				NotesViewData viewData = documentData.getViewData();
				if (viewData != null) {
					NotesDatabaseData databaseData = viewData.getDatabaseData();
					if (databaseData != null) {
						String myFilePath = databaseData.getFilePath();
						if (myFilePath != null) {
							String server = databaseData.getServer();
							if (server == null)
								server = "";
							// Remote databases are addressed as "server!!path", local ones as the
							// bare path.
							if (!server.isEmpty()) // Only append if not
													// empty
								server += "!!";
							String noteUrl = server + myFilePath;

							// convert item name (hex note ID) to a number
							int attId = Integer.parseInt((getItemName()), 16);

							// pick fictitious dbId we can use here; we do NOT
							// have a proper one
							// so we just use a "topmost" visible SWT control
							// id instead of a dbId;
							// we hope they will know what to do with this id
							// after receiving it
							String dbId = getHeadlessDbId();
							// Any exception from the save is logged here, leaving the error code
							// at -1.
							try {
								int errorCode = NotesEMLCommunication
										.getInstance().saveAsEmlFile(noteUrl, attId,
												file, this.getClass(), dbId,
												dbId);
								error(errorCode);
							} catch (Exception ex) {
								logger.logp(Level.WARNING, CLASS_NAME, "saveFile", ex
										.getMessage(), ex);
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			// We caught general exception here
			logger.logp(Level.WARNING, CLASS_NAME, "saveFile", ex
					.getMessage(), ex);
		}
		
		// This method returns null on every path. The outcome is recorded only through error().
		return tmpFile;
	}

	/**
	 * Stores the save error code.
	 * 
	 * @param errorCode
	 *            - The new error code.
	 * @return The previous error code.
	 */
	public int error(int errorCode) {
		// Stores the new code and hands back the previous one.
		int oldVal = saveError;
		saveError = errorCode;
		return oldVal;
	}

	/**
	 *  As yet unimplemented.
	 */
	public INotesOpenDocument getDocument() {
		return null;
	}

	/**
	 * Attempt at dispatcher-like test.
	 * 
	 * @return false always
	 */
	public boolean testAttribute(Object o, String p, String a) {
		return false;
	}

	/**
	 * Check for equality between two NotesEmlSelection objects.<br>
	 * <ul>
	 * <li>If the other object is not also a NotesEmlSelection, the default
	 * object equality applies</li>
	 * <li>The two objects must have equal underlying attachment (clip) names.</li>
	 * </ul>
	 * 
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality depends only on the file name, so two documents that sanitize to the same name
		// compare equal.
		if (o instanceof NotesEmlSelection) {
			NotesEmlSelection other = (NotesEmlSelection) o;
			return this.name.equals(other.getInternalName());
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * <dl>Determine if mailed or calendar.
	 * <dd>Typically this was just for first time initialization, and does not reflect any attachment.</dd>
	 * </dl>
	 */
	public static void handleDefaultEmlSelection(){
		// Resets newDocument, since none of the cases below carries a document.
		newDocument = false;
		
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow activeWindow = workbench != null ? workbench
				.getActiveWorkbenchWindow() : null;
		IWorkbenchPage activePage = activeWindow != null ? activeWindow
				.getActivePage() : null;
		IWorkbenchPart part = activePage != null ? activePage
				.getActivePart() : null;

		if (part instanceof NotesViewPart) {
			NotesViewContext context = ((NotesViewPart) part)
					.getContext();
			if (context != null) {
				// With a null path, mailDb can only match by the stored replica ID.
				mailDb(null, context.getReplicaID(), null);
			}
		} else if (part instanceof CSIViewPart) {
			CSIViewPart j2dpart = (CSIViewPart) part;
			String docStoreUrl = j2dpart.getDocStoreUrl();

			boolean isMail = j2dpart.isMailUrl(docStoreUrl);
			boolean isCalendar = j2dpart.isCalendarUrl(docStoreUrl);

			if (isMail || isCalendar) {
				setEmlMailDb(true);
			}
		} else if (part instanceof CSINavViewPart) {
			CSINavViewPart navpart = (CSINavViewPart) part;
			String dbUrl = navpart.getDBUrl().toLowerCase();
			// Case-insensitive match of the stored replica ID inside the navigator URL.
			if (haveEmlMailReplId()
					&& dbUrl.contains(getEmlMailReplId().toLowerCase())) {
				setEmlMailDb(true);
			}
			if (!isEmlMailDb()) { // only need to get here
								// once
				boolean isMail = dbUrl.contains("mailfs");
				boolean isCalendar = dbUrl
						.contains("todofs");
				boolean isCalendarView = navpart
						.isCalendarView();
				if (isMail || isCalendarView
						|| isCalendar) {
					setEmlMailDb(true);
				}
			}
		}
	}

	/**
	 * <dl>Converts real or fake selection into an EML selection.</dl>
	 * <dd>Cases handled:<br>
	 * <ul>
	 * <li>NotesOpenDocumentSummary</li>
	 * <li>NotesTextCaretSelection</li>
	 * <li>NotesCaretSelection<br>
	 * 		NotesFileCaretAttachment is excluded.</li>
	 * <li>NotesFieldSelection</li>
	 * <li>NotesLiveNameSelection</li>
	 * <li>NotesDocumentSummary</li>
	 * <li>NotesApplicationInfo</li>
	 * </ul>
	 *
	 * The default for other signatures is, Are we in the Mail folder?
	 * 
	 * @param selectedObject
	 * 			The selection to examine.
	 * 
	 * @return	Any discovered document, or NULL
	 */
	public static NotesEmlSelection handleEmlSelection(final Object selectedObject){
		// Branches are tested in order and the first match wins. Document-bearing selections are
		// converted through create. Summaries, application info, navigator nodes and anything else
		// yield null and only update the static mail-database state.
		NotesEmlSelection emlSelection = null;
		boolean noDoc = false;
		
		String desiredFilePath = null;
		NotesDocumentData documentData = null;
		NotesViewContext context = null;
		
		// The filter tests for the following classes
		//	NotesOpenDocumentSummary
		//	NotesTextCaretSelection
		//	NotesCaretSelection (except NotesFileCaretAttachment)
		//	NotesFieldSelection
		//	NotesLiveNameSelection
		//  NotesDocumentSummary
		//	NotesApplicationInfo
		//	NavigatorNode
		//	<default>
		
		if (selectedObject instanceof NotesOpenDocumentSummary) {
			NotesOpenDocumentSummary caret = (NotesOpenDocumentSummary) selectedObject;
			documentData = caret.getDocumentData();
			context = caret.getViewContext();
			desiredFilePath = caret.getFilePath();
		} else if (selectedObject instanceof NotesTextCaretSelection) {
			// getDocumentData, contextData
			NotesTextCaretSelection caret = (NotesTextCaretSelection) selectedObject;
			documentData = caret.getDocumentData();
			context = caret.getViewContext();
			desiredFilePath = caret.getFilePath();
		} else if (selectedObject instanceof INotesCaretSelection && !(selectedObject instanceof NotesFileCaretAttachment)) {
			NotesCaretSelection caret = (NotesCaretSelection) selectedObject;
			// getDocumentData, getRawDocumentData, contextData
			documentData = caret.getDocumentData();
			context = caret.getViewContext();
			desiredFilePath = caret.getFilePath();
		} else if (selectedObject instanceof NotesFieldSelection) {
			NotesFieldSelection field = (NotesFieldSelection) selectedObject;
			// getDocumentData, getViewData, getName, contextData
			documentData = field.getDocumentData();
			context = field.getViewContext();
			desiredFilePath = field.getFilePath();
		} else if (selectedObject instanceof NotesLiveNameSelection) {
			NotesLiveNameSelection lname = (NotesLiveNameSelection) selectedObject;
			documentData = lname.getDocumentData();
			context = lname.getViewContext();
		} else if (selectedObject instanceof NotesDocumentSummary) {
			NotesDocumentSummary docsum = (NotesDocumentSummary) selectedObject;
			context = docsum.getViewContext();
			desiredFilePath = docsum.getFilePath();
			noDoc = true;
			newDocument = false;
		} else if (selectedObject instanceof NotesApplicationInfo) {
			NotesApplicationInfo appinfo = (NotesApplicationInfo) selectedObject;
			context = appinfo.getViewContext();
			noDoc = true;
			newDocument = false;
		} else if (selectedObject instanceof NavigatorNode){
			
			noDoc = true;
			handleDefaultEmlSelection();
		} else {
			// default is undecided at this point
			noDoc = true;
			handleDefaultEmlSelection();
		}
		
		if (!noDoc){
			if (null != documentData){
				emlSelection = NotesEmlSelection.create(documentData);
				newDocument = false;
			} else {
				// Without document data this is treated as a new document, and only the
				// mail-database state is checked, by path.
				newDocument = true;
				NotesEmlSelection.mailDb(desiredFilePath, context.getReplicaID(), null);
			}
		} 
		
		return emlSelection;
	}
}
