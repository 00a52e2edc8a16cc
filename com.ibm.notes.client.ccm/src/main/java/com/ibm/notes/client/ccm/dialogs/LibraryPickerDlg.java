/*
 * Builds the address of a locally served picker page, opens it through WebDialog and exposes what
 * the page posts back. init turns the option flags and every non-empty preference value into query
 * parameters, and the page pulls attachment names, EML markers and localized strings through get.
 * Data the page sends reaches postData through WebDialog.handle. It is copied into Preferences
 * when the shell closes and read by the result getters after open returns. Those getters, unlike
 * getJsVar, expect postData to be set, so they belong after a run in which the page posted data.
 */
package com.ibm.notes.client.ccm.dialogs;

import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.client.ccm.Messages;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.notes.client.ccm.selection.NotesEmlSelection;
import com.ibm.notes.client.ccm.util.IOUtils;
import com.ibm.workplace.noteswc.selection.api.INotesAttachment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for selecting connections files
 *
 */
public class LibraryPickerDlg extends WebDialog {
	private static final String CLASS_NAME = LibraryPickerDlg.class.getName();
	private static final Logger logger = CCMLogger.getLogger();
	/**
	 * Filled once at class load; the keys are the names the page uses, and any missing resource
	 * shows up as "!key!".
	 */
	private static final Map<String, String> nls = new HashMap<String, String>();

	String dialogUrl;
	INotesAttachment[] attachments;
	
	/**
	 * Indexes into the options array passed to init; MAXOPTIONS (7) is the length that array
	 * needs.
	 */
	public static final int UPLOAD = 0;
	public static final int EML_ENABLED = 1;
	public static final int EML_ONLY = 2;
	public static final int NONBODY = 3;
	public static final int PREVIEW = 4;
	public static final int EML_EDIT = 5;
	public static final int REPLACE_WITH_LINK_ENABLED = 6;
	public static final int MAXOPTIONS = REPLACE_WITH_LINK_ENABLED + 1;

	static {
		nls.put("selectCommunity", Messages.getString("str_LibraryPickerDlg_selectCommunity"));
		nls.put("downloadTitle", Messages.getString("str_LibraryPickerDlg_downloadTitle"));
		nls.put("viewTitle", Messages.getString("str_LibraryPickerDlg_viewTitle"));
		nls.put("download", Messages.getString("str_LibraryPickerDlg_download"));
		nls.put("view", Messages.getString("str_LibraryPickerDlg_view"));
		nls.put("willSave", Messages.getString("str_LibraryPickerDlg_willSave"));
		nls.put("replaceLabel", Messages.getString("str_LibraryPickerDlg_replaceLabel"));
		nls.put("tags", Messages.getString("str_LibraryPickerDlg_tags"));
		nls.put("next", Messages.getString("str_LibraryPickerDlg_next"));
		nls.put("previous", Messages.getString("str_LibraryPickerDlg_previous"));
		nls.put("nextPage", Messages.getString("str_LibraryPickerDlg_nextPage"));
		nls.put("previousPage", Messages.getString("str_LibraryPickerDlg_previousPage"));
		nls.put("saveFilesTo", Messages.getString("str_LibraryPickerDlg_saveFilesTo"));
		nls.put("attachmentListPageTextShort", Messages.getString("str_LibraryPickerDlg_attachmentListPageTextShort"));
		nls.put("attachmentListPageTextLong", Messages.getString("str_LibraryPickerDlg_attachmentListPageTextLong"));
		nls.put("edit", Messages.getString("str_LibraryPickerDlg_edit"));
		nls.put("editTitle", Messages.getString("str_LibraryPickerDlg_editTitle"));
		nls.put("err_requiredField", Messages.getString("err_requiredField"));
		nls.put("err_invalidNumber", Messages.getString("err_invalidNumber"));
		nls.put("err_invalidDateAndTime", Messages.getString("err_invalidDateAndTime"));
		nls.put("err_invalidDate", Messages.getString("err_invalidDate"));
		nls.put("err_invalidTime", Messages.getString("err_invalidTime"));
		nls.put("err_invalidUrl", Messages.getString("err_invalidUrl"));
		nls.put("err_invalidNumberNotNumber", Messages.getString("err_invalidNumberNotNumber"));
		nls.put("err_invalidNumberOutOfRange", Messages.getString("err_invalidNumberOutOfRange"));
		nls.put("err_invalidDecimalNotNumber", Messages.getString("err_invalidDecimalNotNumber"));
		nls.put("err_invalidDecimalOutOfRange", Messages.getString("err_invalidDecimalOutOfRange"));
		nls.put("err_invalidDateTimeOutOfRangeMaxOnly", Messages.getString("err_invalidDateTimeOutOfRangeMaxOnly"));
		nls.put("err_invalidDateTimeOutOfRangeMinOnly", Messages.getString("err_invalidDateTimeOutOfRangeMinOnly"));
		nls.put("err_invalidDateTimeOutOfRange", Messages.getString("err_invalidDateTimeOutOfRange"));
		nls.put("err_invalidDateTime", Messages.getString("err_invalidDateTime"));
		nls.put("err_tooLongString", Messages.getString("err_tooLongString"));
	}

	public LibraryPickerDlg(Shell parent, INotesAttachment[] attachments, boolean[] options) {
		this(parent);
		this.attachments = attachments;
		// init assigns dialogUrl from scratch, so this call replaces the all-false URL built by
		// the chained constructor.
		init(options);
	}
	
	public LibraryPickerDlg(Shell parent) {
		super(parent, Preferences.getServerUrl());
		boolean[] options = new boolean[MAXOPTIONS];
		for (int i=0; i<MAXOPTIONS; i++) {
			options[i] = false;
		}
		init(options);
	}
	
	private String encodeUrlText(String urlText) {
		if (urlText == null) return null;
		String encoded = urlText;
		try {
			// Form encoding turns spaces into '+' and escapes '&' and '=', so a value cannot break
			// the query string. UTF-8 support is required on every JVM; on failure the text is
			// returned unencoded.
			encoded = URLEncoder.encode(urlText, "UTF-8");
		} catch (UnsupportedEncodingException ue) {
			logger.logp(Level.INFO, CLASS_NAME, "encodeUrlText", "encoding failed. urlText="+urlText, ue);
		}
		return encoded;
	}
	
	private void init(boolean[] options) {
		String saveLabel = Messages.getString("str_LibraryPickerDlg_saveButton");
		String upTitle = Messages.getString("str_LibraryPickerDlg_saveTitle");

		dialogUrl =
			Preferences.getLocalServer()+
			"/WEB-INF/js/";

		// Flags are appended in a fixed order, not in index order; with UPLOAD and PREVIEW set,
		// the query becomes "?&serverUrl=<url>&uploadBtn=<label>&title=<title>&preview=true".
		dialogUrl += 
			"CommonLibraryPickerLoader_local.html" +
			"?" +
			"&serverUrl=" + Preferences.getServerUrl() +
			(options[UPLOAD]?"&uploadBtn="+encodeUrlText(saveLabel):"") +
			(options[UPLOAD]?"&title="+encodeUrlText(upTitle):"") +
			(options[PREVIEW]?"&preview=true":"") +
			(options[NONBODY]?"&nonbody=true":"") +
			(options[EML_ENABLED]?"&enableEml=true":"") +
			(options[EML_EDIT]?"&editEml=true":"") +
			(options[REPLACE_WITH_LINK_ENABLED]?"&enableRwl=true":"") +
			(options[EML_ONLY]?"&onlyEml=true":"");

		Map data = Preferences.getData();
		// Each preference entry becomes a parameter; values whose string form is empty are
		// skipped.
		for (Iterator i = data.keySet().iterator(); i.hasNext(); ) {
			String key = (String)i.next();
			String val = String.valueOf(data.get(key));
			if (val.length()>0) {
				dialogUrl += "&"+key+"="+encodeUrlText(val);
			}
		}
		if (Preferences.isDebugging()) {
			dialogUrl += "&debug=true";
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.logp(Level.INFO, CLASS_NAME, "init", "dialogUrl:"+dialogUrl);
		}
	}

	protected String getDlgUrl() {
		return dialogUrl;
	}

	protected Point getInitialSize() {
		return new Point (
                ((Integer)Preferences.get (Preferences.width)).intValue (),
                ((Integer)Preferences.get (Preferences.height)).intValue ());
	}

	/**
	 * Falls back to the default when nothing was posted, the key is missing or its value is empty.
	 */
	String getJsVar(String var, String defaultValue) {
		if (postData == null) {
			return defaultValue;
		}
		String value = (String) postData.get(var);
		if (value == null || value.length() <= 0) {
			return defaultValue;
		}
		return value;
	}

	protected Control createDialogArea(Composite parent) {
		Control control = super.createDialogArea(parent);
		// Posted values are written back into Preferences when the shell closes, but only if the
		// page sent something.
		parent.addListener(SWT.Close, new Listener() {
			public void handleEvent (Event event) {
				if (postData!=null) {
					Preferences.update(postData);
				}
			}
		});
		return control;
	}	

	public String[] getSelectedFiles() {
		return IOUtils.toStringArray (postData.get("selectedFiles"));
	}
	public String getSelectFolderUrl() {
		return (String)postData.get("selectedFolderUrl");
	}
	public String getFolderHistory() {
		return (String)postData.get("folderHistory");
	}

	public boolean getReplaceWithLink() {
		return ((Boolean)postData.get("replaceWithLink")).booleanValue();
	}

	public String getTags() {
		return (String)postData.get("tags");
	}
	public ArrayList getProperties() {
		ArrayList propertiesAL = null;
		Object obj = postData.get("properties");
		logger.logp(Level.INFO, CLASS_NAME, "getProperties", "obj: "+obj);
		if (obj instanceof ArrayList) {
			propertiesAL = (ArrayList)obj;
		}
		
		return propertiesAL;
	}
	
	/**
	 * Names are sent in the same order as the attachments array, so the indexes the page returns
	 * point back into it.
	 */
	private Object[] getAttachments() {
		// Requires the attachments constructor; the single-argument constructor leaves attachments
		// null.
		String[] values = new String[attachments.length];
		for (int i=0; i<values.length; i++) {
			values[i] = attachments[i].getName();
		}
		return values;
	}
	private Object[] getEmls() {
		String[] values = new String[attachments.length];
		for (int i=0; i<values.length; i++) {
			// A parallel array: "true" for an EML selection, empty text for anything else.
			values[i] = (attachments[i] instanceof NotesEmlSelection) ? "true" : "";
		}
		return values;
	}

	public String[] getRenamedAttachments() {
		return IOUtils.toStringArray(postData.get("renames"));
	}

	/**
	 * isRenamed must have at least as many slots as the posted "attachments" list has indexes.
	 */
	public INotesAttachment[] getSelectedAttachments(boolean[] isRenamed) {
		int[] indexes = IOUtils.toArray(postData.get("attachments"));
		INotesAttachment[] selectedAttachments = new INotesAttachment[indexes.length];
		int previous = -1;
		for (int i=0; i<indexes.length; i++) {
			// Each posted index selects an entry of the array given to the page, so the indexes
			// must fall within its length.
			selectedAttachments[i] = attachments[indexes[i]];
			if (indexes[i]!=previous) {
				isRenamed[i] = true;
			} else {
				isRenamed[i] = false;
			}
			previous = indexes[i] + 1;
		}
		return selectedAttachments;
	}

	/**
	 * Answers the page's data requests; keys not handled here go to WebDialog, which answers
	 * "preference".
	 */
	public Object get(String key) {
		if (key.equals("attachments")) {
			return getAttachments();
		} else if (key.equals("emls")) {
			return getEmls();
		} else if (key.equals("nls")) {
			return nls;
		}
		return super.get(key);
	}
	
	public int getLibraryType() {
		Integer integer = (Integer) postData.get("libraryType");
		// Reports 0 when the page posted no libraryType.
		return integer != null ? integer : 0;
	}
}
