package com.ibm.notes.client.ccm.handlers;

import com.ibm.domino.napi.NException;
import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.client.ccm.Messages;
import com.ibm.notes.client.ccm.dialogs.LibraryPickerDlg;
import com.ibm.notes.client.ccm.dialogs.WebDialog;
import com.ibm.notes.client.ccm.nsf.EmbeddedObject;
import com.ibm.notes.client.ccm.nsf.RichTextStyle;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.notes.client.ccm.selection.NotesEmlSelection;
import com.ibm.notes.client.ccm.selection.NotesViewFileAttachment;
import com.ibm.notes.client.ccm.service.LibraryDocumentService;
import com.ibm.notes.client.ccm.service.LibraryDocumentServiceException;
import com.ibm.notes.client.ccm.util.FileIconUtils;
import com.ibm.notes.java.api.data.NotesDocumentData;
import com.ibm.notes.java.ui.views.NotesUIDocumentEntry;
import com.ibm.workplace.notes.ipc.common.requests.ExecuteCommandRequest;
import com.ibm.workplace.noteswc.ipc.NotesDispatcherService;
import com.ibm.workplace.noteswc.menus.NotesMenus;
import com.ibm.workplace.noteswc.selection.NotesFileAttachment;
import com.ibm.workplace.noteswc.selection.NotesFileCaretAttachment;
import com.ibm.workplace.noteswc.selection.NotesOpenDocumentSummary;
import com.ibm.workplace.noteswc.selection.api.INotesAttachment;
import com.ibm.workplace.noteswc.selection.api.INotesAttachmentSelection;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.RichTextItem;
import lotus.domino.Session;
import lotus.notes.NotesThread;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Command handler that collects attachments (and optionally EML entries) from the current
 * selection, lets the user pick a library folder in LibraryPickerDlg, then uploads in a background
 * Job. It can also replace each uploaded attachment with links to the library copy.
 */
public class SaveAttachmentsHandler extends AbstractHandler {

	private static final String CLASS_NAME = SaveAttachmentsHandler.class.getName();
	private static final Logger logger = CCMLogger.getLogger();

	private static final String[] linkTitles = { Messages.getString("str_LibraryPickerDlg_download"), Messages.getString("str_LibraryPickerDlg_view"), Messages.getString("str_LibraryPickerDlg_edit"), "Debug Link" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private boolean emlEnabled = false;
	private boolean emlOnly = false;
	private boolean emlEdit = false;
	private boolean extendedLinkInfo = false;
	private int maxLinks = 3;
	private boolean replaceWithLinkEnabled = false;
	private boolean emlDialog = false;

	public SaveAttachmentsHandler() {
		this.emlDialog = false;
	}
	
	public void setEmlDialog() {
		this.emlDialog = true;
	}

	/**
	 * Runs on every execute, so preference changes apply to the next command without recreating
	 * the handler. With eml true, all three EML flags are forced on and the EML preferences are
	 * ignored. Otherwise "EML only" and "EML edit" are read only when EML is enabled and stay
	 * false if not.
	 */
	private void init(boolean eml) {
		if (eml) {
			this.emlEnabled = true;
			this.emlOnly = true;
			this.emlEdit = true;
		} else {
			// load eml specific preferences
			this.emlEnabled = Preferences.getEmlEnabledInAttachDlg();
			if (this.emlEnabled) {
				this.emlOnly = Preferences.getEmlOnlyInAttachDlg();
				this.emlEdit = Preferences.getEmlEditInAttachDlg();
			} else {
				this.emlOnly = false;
				this.emlEdit = false;
			}
		}

		// load preferences
		this.replaceWithLinkEnabled = Preferences.getReplaceWithLinkEnabled();
		this.extendedLinkInfo = Preferences.getExtendedLinkInfo();
		this.maxLinks = Preferences.maxLinks();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// setup
		init(emlDialog);

		// Resets the static selection flags before getAttachments, so the empty-selection message
		// below reflects this run and not an earlier one.
		if( emlDialog ) {
			NotesEmlSelection.setEmlMailDb(false);
			NotesEmlSelection.setNewDocument(false);
		}
		
		final Shell shell = HandlerUtil.getActiveShell(event);
		final INotesAttachment[] attachments = getAttachments(HandlerUtil.getCurrentSelection(event));
		final int attachmentCount = attachments.length;
		if (attachmentCount == 0) {
			// nothing in the selection to save
			String msg = null;
			// With EmlAllowAnyDb set, the mail-database check is skipped and only a new, unsaved
			// document changes the message. Otherwise the not-from-mail message takes precedence
			// over the new-document one.
			if( emlDialog ) {
				msg = "err_noDocumentsToSave";
				if( Preferences.getEmlAllowAnyDb() ) {
					if( NotesEmlSelection.isNewDocument() ) {
						msg = "err_cantSaveNewDocument";
					} 					
				}
				else if( !NotesEmlSelection.isEmlMailDb() ) {
					msg = "err_noDocumentsFromMail";
				} else if( NotesEmlSelection.isNewDocument() ) {
					msg = "err_cantSaveNewDocument";
				}
			} else {
				msg = "err_noAttachmentsToSave";
			}
			
			displayMsg(Messages.getString(msg), false);
			return null;
		}

		// get dialog options for the selected attachments
		final boolean[] options = getOptions(attachments);

		// display dialog to user, so that she/he can choose what files
		// to save and what libraries etc to use
		final LibraryPickerDlg dlg = new LibraryPickerDlg(shell, attachments, options);
		final int ret = dlg.open();
		switch (ret) {
		case Window.OK: {
			// upload the selected files to the selected folder of the library
			new Job("") { //$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {
					final LibraryDocumentService library = new LibraryDocumentService();
					// attachmentCount is the size of the whole selection. It sizes the
					// break-before flag array that the dialog fills for the chosen subset.
					handleFileTransfer(library, dlg, attachmentCount, monitor);
					return Status.OK_STATUS;
				}
			}.schedule();
		} break;

		case Window.CANCEL: {
			// user canceled the dialog!
			// nothing more to do
		} break;

		case WebDialog.NETWORK_ERROR_ID: {
			// connection failed
			// show warning to user, and continue
			if (shell != null && !shell.isDisposed()) {
				MessageDialog.openWarning(shell, Messages.getString("str_err_dialog_title"), Messages.getString("err_connectionfailed")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
		} break;

		case WebDialog.SERVER_UNCONFIGURED_ERROR_ID: {
			// server is not configured
			// show warning to user, and continue
			if (shell != null && !shell.isDisposed()) {
				MessageDialog.openWarning(shell, Messages.getString("str_err_dialog_title"), Messages.getString("err_serverunconfigured")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
		} break;

		default: {
			logger.logp(Level.INFO, CLASS_NAME, "execute", "the web dialog returned unhandled result: " + ret); //$NON-NLS-1$ //$NON-NLS-2$
			// nothing more to do
		}
		}
		return null;
	}

	/**
	 * returns the dialog options.
	 * 
	 * @param attachments attachments to get info for
	 * @return boolean array {
	 * 0: CCM
	 * 1: EML
	 * 2: EML only
	 * 3: include regular documents
	 * 4: preview pane
	 * 5: EML edit
	 * 6: replace with link
	 * }
	 */
	private boolean[] getOptions(INotesAttachment[] attachments) {
		// Index layout as in the javadoc. Only 3 and the "EML only" promotion in 2 depend on the
		// attachments. Preview pane (4) is taken from the first element alone.
		final boolean[] ret = new boolean[LibraryPickerDlg.MAXOPTIONS];
		ret[LibraryPickerDlg.UPLOAD] = true;
		ret[LibraryPickerDlg.PREVIEW] = false;
		ret[LibraryPickerDlg.NONBODY] = false; //do not include regular documents
		ret[LibraryPickerDlg.EML_ENABLED] = this.emlEnabled;
		ret[LibraryPickerDlg.EML_ONLY] = this.emlOnly;
		ret[LibraryPickerDlg.EML_EDIT] = this.emlEdit;
		ret[LibraryPickerDlg.REPLACE_WITH_LINK_ENABLED] = this.replaceWithLinkEnabled;

		if( attachments.length > 0) {
			if (attachments[0] instanceof NotesFileAttachment) {
				NotesOpenDocumentSummary nod = ((NotesFileAttachment)attachments[0]).getOpenDocument();
				ret[LibraryPickerDlg.PREVIEW] = (nod != null) && nod.isInPreviewPane();
			}

			// Counts EML entries and skips caret attachments. Any other kind sets "include regular
			// documents" and stops the loop, so "EML only" can no longer be promoted. Example:
			// [EML, EML] gives num 2 of 2, so index 2 becomes true. [EML, caret] gives num 1 of 2,
			// so both 2 and 3 stay false.
			if( ret[LibraryPickerDlg.EML_ONLY] == false ) {
				int num = 0;
				for (int i=0; i<attachments.length; i++) {
					if (attachments[i] instanceof NotesEmlSelection) {					
						num++;
					} else if (attachments[i] instanceof NotesFileCaretAttachment) {
					} else {
						ret[LibraryPickerDlg.NONBODY] = true;
						break;
					}
				}
				if( num==attachments.length ) {
					ret[LibraryPickerDlg.EML_ONLY] = true; //make "EML only" be selected
				}
			}
			
		}
		return ret;
	}

	/**
	 * returns attachments from current selection.
	 * 
	 * @param currentSelection
	 * @return array of attachments found in selection 
	 */
	private INotesAttachment[] getAttachments(ISelection currentSelection) {
		NotesEmlSelection emlSelection = null;
		final List<INotesAttachment> ret = new ArrayList<INotesAttachment>();
		// get attachments and list them in attachments table
		try {
			// Notes back-end calls on this thread need sinitThread. It is paired with stermThread
			// in the finally block so every exit path terminates it.
			NotesThread.sinitThread();

			if (currentSelection instanceof IStructuredSelection) {
				IStructuredSelection sel = (IStructuredSelection) currentSelection;
				Object item = sel.getFirstElement();
				// Reader pane. At most one EML entry is created, from the first attachment with an
				// open document, because emlSelection stays non-null afterwards. It is added before the
				// attachments. With "EML only", the EML entry is the only thing returned.
				if (item instanceof INotesAttachmentSelection) {
					// handle reader pane selection
					INotesAttachment[] attachments = ((INotesAttachmentSelection)item).getAttachments();
					for (int i=0; i<attachments.length; i++) {
						if (this.emlEnabled && emlSelection==null ) {
							if( attachments[i] instanceof NotesFileAttachment ) {								
								NotesOpenDocumentSummary nod = ((NotesFileAttachment)attachments[i]).getOpenDocument();
								if (nod != null) {
									emlSelection = NotesEmlSelection.create(nod.getDocumentData());
									if( emlSelection != null ) {
										ret.add(emlSelection);
									}
								}
							}
						}
						if (this.emlOnly == false) {
							ret.add(attachments[i]);
						}
					}
				}
				else if( item == null ) {
					if (this.emlEnabled) {
						NotesEmlSelection.handleDefaultEmlSelection();
					}
				}
				else {
					// handle view selections
					Object[] selections = sel.toArray();
					for (int i=0; i<selections.length; i++) {
						// emlSelection is reassigned for every selected element while EML is enabled. The
						// null checks below therefore only fall back to building an EML entry from
						// the document data when handleEmlSelection found none for this element.
						if (this.emlEnabled) {
							// test mail format
							emlSelection = NotesEmlSelection.handleEmlSelection(selections[i]);							
							if( emlSelection != null ) {
								ret.add(emlSelection);
							}
						}
						if (selections[i] instanceof INotesAttachment) {
							if (this.emlEnabled && emlSelection==null ) {
								NotesOpenDocumentSummary nod = null;
								if( selections[i] instanceof NotesFileAttachment ) {								
									nod = ((NotesFileAttachment)selections[i]).getOpenDocument();
								}
								if (nod != null) {
									emlSelection = NotesEmlSelection.create(nod.getDocumentData());
									if( emlSelection != null ) {
										ret.add(emlSelection);
									}
								}
							}
							if (this.emlOnly == false) {
								ret.add((INotesAttachment)selections[i]);
							}
						}
						else if( selections[i] instanceof NotesUIDocumentEntry ) {							
							NotesUIDocumentEntry nde = (NotesUIDocumentEntry)selections[i];							
							if (this.emlEnabled && emlSelection == null) {
								emlSelection = NotesEmlSelection.create(nde.getDocumentData());
								if( emlSelection != null ) {
									ret.add(emlSelection);
									// Cleared so the next view entry gets its own EML entry rather
									// than being skipped by the emlSelection==null test.
									emlSelection = null;
								}
							}
							if (this.emlOnly == false) {
								NotesViewFileAttachment[] atts = NotesViewFileAttachment.create(nde);
								for (int j=0; j<atts.length; j++) {
									ret.add(atts[j]);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and whatever was collected so far is returned. A failure
			// before the first add looks like an empty selection to the caller.
			logger.logp(Level.WARNING, CLASS_NAME, "start", e.getMessage(), e); //$NON-NLS-1$ 
		} finally {
			NotesThread.stermThread();
		}
		return ret.toArray(new INotesAttachment[0]);
	}

	/**
	 * this method is used to replace a given attachment with a link to the saved
	 * file in the library
	 * @param attachment the attachment to be replaced
	 * @param links the links array returned by the upload
	 * @param breakBefore isBreakBegin set
	 * @param historyText history text String for links
	 * @return String in case of a reader pane attachment the html link is returned
	 * @throws NotesException
	 */
	private String replaceWithLink(INotesAttachment attachment, String[] links, boolean breakBefore, String historyText) throws NotesException {
		// Three paths. View attachments are edited in the stored document. Caret attachments get
		// HTML inserted at the caret when the open document can go into edit mode, and fall back
		// to the stored document otherwise. Reader-pane attachments return HTML, which
		// handleFileTransfer inserts later. Only that last path returns non-null.
		String ret = null;
		boolean breakAfter = Preferences.isLinebreakAfterLinkEnabled();

		if( attachment instanceof NotesViewFileAttachment ) {
			addLinkToDocument(attachment, links, breakAfter, breakBefore, historyText);
		} else if( attachment instanceof NotesFileCaretAttachment ) {	
			NotesFileCaretAttachment caretAttachment = (NotesFileCaretAttachment)attachment;
			NotesOpenDocumentSummary nod = caretAttachment.getOpenDocument();
			if( nod.isEditMode() == false ) {
				nod.setEditMode(true); //switch to edit mode
			}
			if( nod.isEditMode() ) {
				caretAttachment.insert(getLink(attachment, links, breakAfter, breakBefore, historyText));
			} else {
				// fallback if edit mode change was not possible 
				addLinkToDocument(attachment, links, breakAfter, breakBefore, historyText);
			}
		} else if( attachment instanceof NotesFileAttachment ) {
			// in case of a reader pane attachment, the HTML link needs to be returned
			ret = getLink(attachment, links, true, breakBefore, historyText);
		}

		return ret;
	}

	/**
	 * Instance fields rather than locals because the syncExec Runnable must assign them.
	 * skippedAnUpload is reset once per transfer, not per file, so one declined overwrite affects
	 * the link-insertion branch for the whole batch.
	 */
	private boolean skippedAnUpload = false;
	
	private boolean createNewVersion = false;
	
	/**
	 * This method takes the attachments in the table. One at a time, the following
	 * actions are performed:
	 * - get a temporary file
	 * - save the attachment in this temporary file
	 * - upload the file into the library and folder given by URL
	 * - (optionally) replace the file with a link to the file in the library
	 * - remove the temporary file
	 * @param library the library document service
	 * @param dlg dialog object which includes the parameters
	 * @param attachmentCount number of selected attachments to be saved
	 * @param monitor Progress Monitor
	 */
	private void handleFileTransfer(LibraryDocumentService library, LibraryPickerDlg dlg, int attachmentCount, IProgressMonitor monitor) {
		String url = dlg.getSelectFolderUrl();
		int libraryType = dlg.getLibraryType();

		// prepare for transfer
		boolean[] isBreakBeforeFlagList = new boolean[attachmentCount];
		INotesAttachment[] attachments = dlg.getSelectedAttachments(isBreakBeforeFlagList);
		String[] renames = dlg.getRenamedAttachments();
		boolean replaceWithLink = dlg.getReplaceWithLink();
		String historyText = dlg.getFolderHistory();
		String tags = dlg.getTags();
		ArrayList properties = dlg.getProperties();

		// Empty tags give an empty array. Tags are split on single spaces, so "a  b" yields {"a",
		// "", "b"}.
		String tag_array[] = new String[0];
		if (tags.length() > 0) {
			tag_array = tags.split(" "); //$NON-NLS-1$
		}

		monitor.beginTask(Messages.getString("str_saving_attachments_to_files"), attachments.length);

		INotesAttachment currentTransferAttachment = null;
		// Parallel to attachments by index. An entry stays null unless that file was uploaded and
		// replaced through the reader-pane path.
		String[] replacedLinks = new String[attachments.length];
		boolean transferSucceeded = true;
		skippedAnUpload=false;
		try {
			NotesThread.sinitThread();

			for (int i=0; i<attachments.length; i++) {
				currentTransferAttachment = attachments[i];
				// save the file into a temporary location
				File tempFile = currentTransferAttachment.getTempFile();
				currentTransferAttachment.saveFile(tempFile.getAbsolutePath());

				if( currentTransferAttachment instanceof NotesEmlSelection ) {
					NotesEmlSelection emlSelection = (NotesEmlSelection)currentTransferAttachment;
					// A non-zero EML error skips the upload of this entry, its temporary file is
					// deleted, and the loop moves on to the next one.
					int result = emlSelection.error(0);
					if(  result != 0 ) {
						String msg = String.format(Messages.getString("str_uploading_file_failed"), emlSelection.getName());
						setStatusMessage(msg);
						displayMsg(msg + "\n\t( " + result + " )", true);
						tempFile.delete();
						continue;
					}
					// renames is indexed like attachments. Only EML entries are rebuilt under a
					// new name, with the subject passed through validateSubject first.
					if( renames[i].compareTo(emlSelection.getName()) != 0 ) {
						String subject = NotesEmlSelection.validateSubject(renames[i], null);
						currentTransferAttachment = new NotesEmlSelection(emlSelection.getDocumentData(), emlSelection.getItemName(), subject);
					}
				}
				
				monitor.subTask(String.format(Messages.getString("str_uploading_file_started"), currentTransferAttachment.getName())); //$NON-NLS-1$
				setStatusMessage(String.format(Messages.getString("str_uploading_file_started"), currentTransferAttachment.getName())); //$NON-NLS-1$
				if (logger.isLoggable(Level.INFO)) {
					logger.logp(Level.INFO, CLASS_NAME, "handleFileTransfer", "tags:"+tags); //$NON-NLS-1$ //$NON-NLS-2$
					for (int j = 0; j < tag_array.length; j++) {
						logger.logp(Level.INFO, CLASS_NAME, "handleFileTransfer", "tag_array[" + j + "]=" + tag_array[j]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					logger.logp(Level.INFO, CLASS_NAME, "handleFileTransfer", "libraryType:"+libraryType); //$NON-NLS-1$ //$NON-NLS-2$
				}
				Exception uploadException = null;
				String[] linkUrls = null;
				try {
					// uploadMultipart is used only for library type 2, and only when there are tags or
					// properties. In every other case properties are not sent.
					if ((tag_array.length > 0 || (properties != null && properties.size() > 0)) && (libraryType == 2)) {
						// only upload tag properties settings to library type 2
						linkUrls = library.uploadMultipart(url, currentTransferAttachment.getName(), tempFile, tag_array, properties, false, monitor);
					} else {
						linkUrls = library.upload(url, currentTransferAttachment.getName(), tempFile, tag_array, false, monitor);
					}
				} catch (Exception e) {
					uploadException = e;
					final String fileName = (currentTransferAttachment != null)? currentTransferAttachment.getName() : ""; //$NON-NLS-1$
					if (e instanceof LibraryDocumentServiceException) {
						int status = (((LibraryDocumentServiceException) e).getStatus());
						// 409: file already exists
						if (HttpURLConnection.HTTP_CONFLICT == status) {
							uploadException = null;
							createNewVersion = false;
							final String questionMsg = String.format(Messages.getString("err_filecreatenewversion"), fileName);
							Display.getDefault().syncExec(new Runnable() {
								public void run()
								{
									IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
									Shell shell = (window != null) ? window.getShell() : null;
									if (shell != null)
										if (MessageDialog.openQuestion(shell, Messages.getString("str_err_dialog_title"), questionMsg))
											createNewVersion = true;
										else
											skippedAnUpload = true;
								}
							});
							if (createNewVersion) {
								try {
									if ((tag_array.length > 0 || (properties != null && properties.size() > 0)) && (libraryType == 2)) {
										// only upload tag properties settings to library type 2
										linkUrls = library.uploadMultipart(url, currentTransferAttachment.getName(), tempFile, tag_array, properties, true, monitor);
									} else {
										linkUrls = library.upload(url, currentTransferAttachment.getName(), tempFile, tag_array, true, monitor);
									}
								} catch (Exception e1) {
									uploadException=e1;
								}
							}
						}
					}
				}
				// Reached for any non-409 failure or a failed retry. The dialog is synchronous, so
				// the next file waits until the user closes it. The loop then continues.
				if (uploadException != null) {
					// there was any kind of error
					// first: mark the transfer as failed
					transferSucceeded = false;
					// log problem
					logger.logp(Level.WARNING, CLASS_NAME, "handleFileTransfer", uploadException.getMessage(), uploadException); //$NON-NLS-1$
					// create and display error to user
					if (currentTransferAttachment != null) {
						setStatusMessage(String.format(Messages.getString("str_uploading_file_failed"), currentTransferAttachment.getName())); //$NON-NLS-1$
					}
					displayErrorDialog(currentTransferAttachment, uploadException, true); // display error synchronously
				} else if (linkUrls != null) {
					// check if the user wishes to replace the file with a link
					if (replaceWithLink && !(currentTransferAttachment instanceof NotesEmlSelection) ) {
						monitor.subTask(String.format(Messages.getString("str_replaceing_file_with_link"), currentTransferAttachment.getName())); //$NON-NLS-1$
						replacedLinks[i] = replaceWithLink(currentTransferAttachment, linkUrls, isBreakBeforeFlagList[i], historyText);
					}
					if (logger.isLoggable(Level.INFO)) {
						for (int j=0; j<linkUrls.length; j++) {
							logger.logp(Level.INFO, CLASS_NAME, "handleFileTransfer", "linkUrls "+i+" "+linkUrls[j]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					}
					setStatusMessage(String.format(Messages.getString("str_uploading_file_completed"), currentTransferAttachment.getName())); //$NON-NLS-1$
				} else {
					// Upload neither failed nor returned links: the 409 question was declined or
					// could not be shown.
					String msgContent = String.format(Messages.getString("err_filealreadyexists"), currentTransferAttachment.getName()); //$NON-NLS-1$
					setStatusMessage(msgContent);
				}
				monitor.worked(1);
				tempFile.delete();
			}
		} catch (Exception e) {
			// An exception outside the per-file upload try ends the whole loop; remaining files
			// are not attempted. The dialog is shown asynchronously.
			transferSucceeded = false;
			logger.logp(Level.WARNING, CLASS_NAME, "handleFileTransfer", e.getMessage(), e); //$NON-NLS-1$
			if (currentTransferAttachment != null) {
				setStatusMessage(String.format(Messages.getString("str_uploading_file_failed"), currentTransferAttachment.getName())); //$NON-NLS-1$
			}
			displayErrorDialog(currentTransferAttachment, e, false);
		} finally {
			// Runs even after a failure, so links for files that did upload are still inserted.
			// The one-time document preparation runs only before the first insertion, guarded by
			// rtiUpdated.
			if (replaceWithLink) {
				// insert the collected HTML links into their open documents
				boolean rtiUpdated = true;
				for (int i=0; i<attachments.length; i++) {
					if (replacedLinks[i] != null) {
						// The cast holds because only the reader-pane path stores a non-null link,
						// and that path requires NotesFileAttachment.
						NotesFileAttachment na = (NotesFileAttachment)attachments[i];
						NotesOpenDocumentSummary nod = na.getOpenDocument();
						if (rtiUpdated) {
							rtiUpdated = false;
							// The command sequence depends on the transfer succeeding and on
							// whether any overwrite was declined. The menu command also differs
							// for one versus several selected attachments.
							if (transferSucceeded) {
								if (skippedAnUpload) {
									nod.setReadWrite(true);
									nod.runCommand(1610612743, true, true);
									nod.runCommand(1610612842, true, true);
								} else {
									if (1 < attachments.length) {
										NotesMenus.executeMenuCommand(1079246853);
									} else {
										NotesMenus.executeMenuCommand(1075314699);
									}

									nod.setReadWrite(true);
									nod.runCommand(1610612743, true, true);
								}
								long focusHandle = nod.getFocusHandle();
								ExecuteCommandRequest req = new ExecuteCommandRequest(256);
								req.addParameter("mp1", "117"); //$NON-NLS-1$ //$NON-NLS-2$
								req.addParameter("sync", "true"); //$NON-NLS-1$ //$NON-NLS-2$
								req.addParameter("windowmsg", "params"); //$NON-NLS-1$ //$NON-NLS-2$
								req.setTargetHandle(focusHandle, true);
								String requestXml = req.toXmlString();
								byte bytes[][] = new byte[2][];
								NotesDispatcherService s = NotesDispatcherService.getInstance();
								s.sendMessageFromUIThread(requestXml, bytes);
							} else {
								// an error occurred
								nod.setReadWrite(true);
								nod.runCommand(1610612743, true, true);
								nod.runCommand(1610612842, true, true);
							}
						}
						nod.insertHtml(replacedLinks[i]);
					}
				}
			}
			// Terminated only after the HTML inserts, which still use the Notes thread.
			NotesThread.stermThread();
		}
		monitor.done();
	}

	/**
	 * Utility method to display a message. Displays the message either
	 * synchronously or asynchonously
	 * 
	 * @param message the message content
	 * @param sync should the message be displayed synchronously?
	 */
	private void displayMsg(final String message, boolean sync ) {
		// Synchronous display blocks the caller until dismissed; from the job thread it pauses the
		// transfer. With no active window the message is dropped.
		if( sync ) {		
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					Shell shell = (window != null) ? window.getShell() : null;
					if (shell != null) {
						MessageDialog.openWarning(
								shell
								, Messages.getString("str_err_dialog_title") //$NON-NLS-1$
								, message
								);
					}
				}
			});
		} else {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					Shell shell = (window != null) ? window.getShell() : null;
					if (shell != null) {
						MessageDialog.openWarning(
								shell
								, Messages.getString("str_err_dialog_title") //$NON-NLS-1$
								, message
								);
					}
				}
			});
		}
	}
	
	/**
	 * This method creates a useful error message, given the library service exception.
	 * Depending on the http status code, a more useful message is given. The message
	 * contains the file name, so that the user can track down what transfer of what
	 * file was unsuccessful.
	 * 
	 * @param attachment the attachment which was not transferred successfully
	 * @param e the exception which has occurred
	 * @param sync should the message be displayed synchronously?
	 */
	private void displayErrorDialog(INotesAttachment attachment, Exception e, boolean sync) {
		// An empty name is used when no attachment is known, such as a failure before the first
		// file.
		final String name = (attachment != null) ? attachment.getName() : ""; //$NON-NLS-1$
		String msgContent;
		logger.logp(Level.WARNING, CLASS_NAME, "displayErrorDialog", "exception "+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		e.printStackTrace();
		if (e instanceof LibraryDocumentServiceException) {
			LibraryDocumentServiceException ldse = (LibraryDocumentServiceException)e;
			int status = ldse.getStatus();
			switch (status) {
			case HttpURLConnection.HTTP_BAD_REQUEST : // bad request
				msgContent = String.format(Messages.getString("err_badrequest"), name); //$NON-NLS-1$
				break;

			case HttpURLConnection.HTTP_CONFLICT: // conflict
				msgContent = String.format(Messages.getString("err_filealreadyexists"), name); //$NON-NLS-1$
				break;

			case HttpURLConnection.HTTP_FORBIDDEN : // forbidden
				// 403 is reported to the user as the file being too large.
				msgContent = String.format(Messages.getString("err_toobigfilesize"), name); //$NON-NLS-1$
				break;

			default:
				msgContent = String.format(Messages.getString("err_serverreturnederror"), name, status, ldse.getMessage()); //$NON-NLS-1$
				break;
			}
		} else {
			msgContent = Messages.getString("err_savetofilesfailed"); //$NON-NLS-1$
		}
		displayMsg(msgContent, sync);
	}

	/**
	 * This method takes the information returned by the server as result of successfully uploading the document, and creates an HTML
	 * link from it.
	 * 
	 * @param attachment the attachment which should be replaced
	 * @param links the file locations in the library
	 * @param useTable append an empty table after the links
	 * @param breakBefore 
	 * @param historyText history text String for links
	 * @return
	 */
	private String getLink(INotesAttachment attachment, String[] links, boolean useTable, boolean breakBefore, String historyText) throws NotesException {
		// The file name, the links and the history text are HTML-escaped before use.
		final String fileName = escapeHtml(attachment.getName());
		final String icon = FileIconUtils.getIcon(attachment.getName());

		String html = "<!doctype html>" + "<html>"; //$NON-NLS-1$ //$NON-NLS-2$ // <html>
		html += "<head>"; //$NON-NLS-1$ <head> 
		html += "<p>"; //$NON-NLS-1$ // <p>
		if (extendedLinkInfo) {
			html += "<DL><DT>"; //$NON-NLS-1$ // Definition-List
		}
		if (breakBefore) html += "<br>"; //Break line before link //$NON-NLS-1$ // <br> 
		html += "&nbsp;&nbsp;"; //insert character escape for space before image //$NON-NLS-1$
		html += "<img border=\"0\" src=\"" + icon + "\" alt=\""+fileName+"\"/>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ // icon
		html += "\t&nbsp;"; //insert character escape for space after image //$NON-NLS-1$
		html += "<span style=\"font-family:sans-serif,Arial,Helvetica; font-size:0.8em; font-weight:bold;\">";
		html += fileName;
		html += "</span>";

		// Reads links[0..maxLinks-1] and linkTitles[0..maxLinks-1]. maxLinks must not exceed
		// links.length or the four titles. With maxLinks 3, this gives Download | View | Edit; the
		// fourth title appears only with maxLinks 4.
		for (int i=0; i<maxLinks; i++) {
			if (links[i]!=null && linkTitles[i] != null) {
				html += "\t&nbsp;|\t&nbsp;"; //$NON-NLS-1$
				html += "<a href=\"" + escapeHtml(links[i]) + "\" title=\"" + linkTitles[i] + "\" style=\"font-family:sans-serif,Arial,Helvetica; font-size:0.8em; text-decoration: none;\" class=\"fileName downloadURL\">" + linkTitles[i] + "</a>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			}
		}
		if (extendedLinkInfo) {
			html += "<DD><span style=\"font-family:sans-serif,Arial,Helvetica; font-size:0.6em; color:gray;\">";
			html += escapeHtml(historyText);
			html += "</span><DT>&nbsp;</DL>"; //$NON-NLS-1$
		}
		if( useTable ) {
			html += "<table></table>"; //$NON-NLS-1$ // <table>
		}
		html += "</p></body></html>"; //$NON-NLS-1$ // </html>
		return html;
	}

	/**
	 * escapes the HTML special characters of a text
	 */
	private static String escapeHtml(String text) {
		// Null in, null out. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break; //$NON-NLS-1$
			case '<': sb.append("&lt;"); break; //$NON-NLS-1$
			case '>': sb.append("&gt;"); break; //$NON-NLS-1$
			case '"': sb.append("&quot;"); break; //$NON-NLS-1$
			case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the icon, name and links into the stored document just before the matching file
	 * attachment, then removes that attachment. The document is reopened through the nsf wrapper
	 * by server, file path and note ID. NException is logged, not thrown; NotesException reaches
	 * the caller.
	 */
	private void addLinkToDocument(INotesAttachment attachment, String[] links, boolean breakAfter, boolean breakBefore, String historyText) throws NotesException {
		String noteID;
		String server;
		String filePath;
		Session session = null;

		String downloadUrl = links[0];
		String viewUrl = links[1];
		String editUrl = links[2];

		session = NotesFactory.createSession();
		try {
		// MIME content is converted so the items can be read as rich text.
		session.setConvertMime(true);
		if (session != null) {
			String internalName = null;
			NotesDocumentData documentData = null;
			if (attachment instanceof NotesViewFileAttachment) {
				NotesViewFileAttachment av = (NotesViewFileAttachment)attachment;
				documentData = av.getDocumentData();
				internalName = av.getInternalName();
			} else if (attachment instanceof NotesFileCaretAttachment) {
				NotesFileCaretAttachment ca = (NotesFileCaretAttachment)attachment;
				NotesOpenDocumentSummary nod = ca.getOpenDocument();
				documentData = nod.getDocumentData();
				internalName = ca.getName();
			} else if (attachment instanceof NotesFileAttachment) {
				NotesFileAttachment na = (NotesFileAttachment)attachment;
				NotesOpenDocumentSummary nod = na.getOpenDocument();
				documentData = nod.getDocumentData();
				internalName = na.getName();
			}
			Document document = documentData.open(session);
			noteID = document.getNoteID();
			if (logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, CLASS_NAME, "replaceWithLink", "opened a document with noteID "+noteID); //$NON-NLS-1$ //$NON-NLS-2$
			}
			@SuppressWarnings("unchecked") Vector<Item> domItems = document.getItems();
			if (logger.isLoggable(Level.INFO)) {
				for( int i=0; i<domItems.size(); i++ ) {
					Item item = domItems.get(i);
					if( item instanceof RichTextItem ) {
						logger.logp(Level.INFO, CLASS_NAME, "replaceWithLink", "RichTextItem name="+item.getName()+", value="+item.getValueString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
			}
			Database db = document.getParentDatabase();
			server = db.getServer();
			filePath = db.getFilePath();
			if (logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, CLASS_NAME, "replaceWithLink", "server "+server); //$NON-NLS-1$ //$NON-NLS-2$
				logger.logp(Level.INFO, CLASS_NAME, "replaceWithLink", "filePath"+filePath); //$NON-NLS-1$ //$NON-NLS-2$
			}

			com.ibm.notes.client.ccm.nsf.Database database = null;
			com.ibm.notes.client.ccm.nsf.Document doc = null;
			try {
				database = new com.ibm.notes.client.ccm.nsf.Database(server, filePath);
				doc = database.getDocumentByID(noteID);
				com.ibm.notes.client.ccm.nsf.Item[] items = doc.getItems();
				for( int k=0; k<items.length; k++ ) {
					com.ibm.notes.client.ccm.nsf.Item item = items[k];
					if( item instanceof com.ibm.notes.client.ccm.nsf.RichTextItem ) {
						com.ibm.notes.client.ccm.nsf.RichTextItem richTextItem = (com.ibm.notes.client.ccm.nsf.RichTextItem)item;
						if (logger.isLoggable(Level.INFO)) {
							logger.logp(Level.INFO, CLASS_NAME, "replaceWithLink", "richTextItem:"+richTextItem.getName()); //$NON-NLS-1$ //$NON-NLS-2$
						}
						EmbeddedObject[] embeddedObjects = richTextItem.getEmbeddedObjects();
						for( int i=0; i<embeddedObjects.length; i++ ) {
							EmbeddedObject embeddedObject = embeddedObjects[i];
							// 1454: file attachment
							if( embeddedObject.getType() == EmbeddedObject.EMBED_ATTACHMENT ) {
								String source = embeddedObject.getSource();
								if (logger.isLoggable(Level.INFO)) {
									logger.logp(Level.INFO, CLASS_NAME, "replaceWithLink", "source:"+source+"  attachment.getInternalName():"+internalName+"  embeddedObject.getName():"+embeddedObject.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								}
								// Matches on the attachment's source name. View attachments use
								// their internal name; caret and reader-pane attachments use their
								// display name. Only the first match in each rich text item is
								// replaced.
								if( source != null && source.equals(internalName) ) {
									if (logger.isLoggable(Level.INFO)) {
										logger.logp(Level.INFO, CLASS_NAME, "replaceWithLink", "calling richTextItem.beginInsert(embeddedObject);"); //$NON-NLS-1$ //$NON-NLS-2$
									}
									// Everything appended until endInsert goes in before the
									// embedded object.
									richTextItem.beginInsert(embeddedObject);
									if (breakBefore) richTextItem.appendNewLine();
									richTextItem.appendText("  "); //insert space before image //$NON-NLS-1$
									{
										richTextItem.appendImage(FileIconUtils.getFileIcon(attachment.getName()));
									}
									RichTextStyle styleNormal = RichTextStyle.create();
									RichTextStyle styleBold = RichTextStyle.create();
									styleBold.setBold(1);
									RichTextStyle styleLink = RichTextStyle.create();
									styleLink.setColor(4);
									richTextItem.appendStyle(styleBold);
									{
										richTextItem.appendText("  "+attachment.getName()); //$NON-NLS-1$
									}
									for (int j=0; j<maxLinks; j++) {
										if (links[j]!=null && linkTitles[j] != null) {
											richTextItem.appendStyle(styleNormal); 
											{
												richTextItem.appendText("  |  "); //$NON-NLS-1$
											}
											richTextItem.appendStyle(styleLink);
											{
												// e.g. Download, View, Edit
												richTextItem.appendUrlLink(linkTitles[j], links[j]);  
											}
										}
									}
									if (extendedLinkInfo) {
										richTextItem.appendNewLine();
										RichTextStyle styleHistory = RichTextStyle.create();
										styleHistory.setColor(14);
										styleHistory.setFontSize(7);
										richTextItem.appendStyle(styleHistory);
										{
											richTextItem.appendText("\t"+historyText); //$NON-NLS-1$
										}
									}
									richTextItem.appendText("  "); //$NON-NLS-1$
									if (breakAfter) richTextItem.appendNewLine();
									richTextItem.appendStyle(null);
									richTextItem.endInsert();
									if (logger.isLoggable(Level.INFO)) {
										logger.logp(Level.INFO, CLASS_NAME, "replaceWithLink", "done: richTextItem.endInsert();"); //$NON-NLS-1$ //$NON-NLS-2$
									}
									// Removed only after endInsert, because the object is the
									// insertion anchor until then.
									embeddedObject.remove();
									break;
								}
							}
						}
					}
				}
				// Saved after all items are scanned, whether or not any attachment matched.
				doc.save();
			} catch (NException e) {
				logger.logp(Level.WARNING, CLASS_NAME, "replaceWithLink", e.getMessage(), e); //$NON-NLS-1$
			} finally {
				// Freed also when a step above throws, so no native handle stays open.
				try {
					if (doc != null) doc.dispose();
				} catch (NException e) {
					logger.logp(Level.WARNING, CLASS_NAME, "replaceWithLink", e.getMessage(), e); //$NON-NLS-1$
				}
				if (database != null) database.dispose();
			}
		}
		} finally {
		// Recycled also when a step above throws, so the native session is always freed.
		if (session != null) {
			try {
				// Frees the native session; a failure here is only logged.
				session.recycle();
				session = null;
			} catch (NotesException e) {
				logger.log(Level.SEVERE, "Exception in recycle session processing view attachments", e); //$NON-NLS-1$
			}
		}
		}
	}

	/**
	 * utility method to update the statusbar message
	 * @param msg 
	 */
	private void setStatusMessage(final String msg) {
		// Falls back to the first window and first page when none is active, because this runs
		// from the job thread, when the window may not be active.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				IWorkbench wb = PlatformUI.getWorkbench();
				IWorkbenchWindow window = (wb!=null) ? wb.getActiveWorkbenchWindow() : null;
				if( window == null && wb!=null ) {
					IWorkbenchWindow[] windows = wb.getWorkbenchWindows();
					if( windows != null && windows.length>0 ) {
						window = windows[0];
					}
				}
				IWorkbenchPage page = (window != null) ? window.getActivePage() : null;
				if( page == null && window != null ) {
					IWorkbenchPage pages[] = window.getPages();
					if( pages != null && pages.length>0 ) {
						page = pages[0];
					}
				}
				IWorkbenchPart part = (page != null) ? page.getActivePart() : null;
				IWorkbenchPartSite s = (part != null) ? part.getSite() : null;
				IActionBars actionBars = null;
				if( s instanceof IViewSite ) {
					IViewSite vs = (IViewSite)s;
					actionBars = vs.getActionBars();
				} else if( s instanceof IEditorSite ) {
					IEditorSite es = (IEditorSite)s;
					actionBars = es.getActionBars();
				}
				if( actionBars != null ) {
					actionBars.getStatusLineManager().setMessage( (msg!=null)? msg : "" ); //$NON-NLS-1$
				}
			}
		};
		Display d = Display.getDefault();
		// Runs at once on the UI thread; from any other thread it is queued and returns without
		// waiting.
		if( Thread.currentThread().equals(d.getThread()) ) {
			r.run();
		} else {
			d.asyncExec(r);
		}
	}
}
