package com.ibm.notes.embeddedexperiences.internal;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.notes.java.ui.NotesUIElement;
import com.ibm.notes.java.ui.NotesUIWorkspace;
import com.ibm.notes.java.ui.documents.NotesUIDocument;
import com.ibm.notes.java.ui.views.NotesUIView;
import com.ibm.rcp.browser.service.DocumentCompleteEvent;
import com.ibm.rcp.browser.service.DocumentCompleteListener;
import com.ibm.rcp.browser.service.StatusTextEvent;
import com.ibm.rcp.browser.service.StatusTextListener;
import com.ibm.rcp.csiviews.viewpart.CSIViewPart;
import com.ibm.rcp.opensocial.container.CommonContainer;
import com.ibm.rcp.opensocial.container.NewWindowBrowserPreference;
import com.ibm.workplace.noteswc.views.NotesView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLDocument;

/**
 * Wraps an embedded experience container inside an EEEmailBrowser, wiring status text, key and DOM
 * focus listeners and reload handlers. Subclasses supply the layout, the container, the focus
 * event names and the handlers.
 */
public abstract class AbstractEEContainerWrapper {

	private static final String FILE = "file"; //$NON-NLS-1$

	private static final String KEYPRESS = "keypress"; //$NON-NLS-1$
	private static final String KEYUP = "keyup"; //$NON-NLS-1$

	private static final String COPY = "copy"; //$NON-NLS-1$
	private static final String SELECT_ALL = "selectall"; //$NON-NLS-1$
	private static final String FIND = "find"; //$NON-NLS-1$
	private static final String UNSELECT = "unselect"; //$NON-NLS-1$

	private EEEmailBrowser browser;

	// Keep track of the targets so we can remove the listeners in the dispose
	private List<EventTarget> targets;

	private CommonContainer container;

	private static Logger logger = EEPlugin.getLogger();

	// Update the status text
	protected StatusTextListener statusTextListener = new StatusTextListener() {
		public void changed(StatusTextEvent event) {
			String statusText = event.getText();
			if (statusText == null || statusText.length() == 0) {
				return;
			}

			try {
				// Check if the scheme is file
				URI uri = new URI(event.getText());
				if (FILE.equals(uri.getScheme())) {
					// Set the status text to null so the user does not see the
					// file URI.
					browser.setStatusText(null);
				} else {
					browser.setStatusText(statusText);
				}
			} catch (URISyntaxException e) {
				// Text that does not parse as a URI is cleared too, so only parseable URIs with a
				// scheme other than file are shown.
				browser.setStatusText(null);
			}
		}
	};

	// Add the required listeners to the DOM after the page has loaded
	private DocumentCompleteListener docCompleteListener = new DocumentCompleteListener() {
		// Fires after each page load; the target is recorded before listeners are attached so
		// removeListeners can later detach them all.
		public void changed(DocumentCompleteEvent event) {
			HTMLDocument doc = event.getDocument();
			if (doc instanceof EventTarget) {
				EventTarget target = (EventTarget) doc;
				targets.add(target);
				addEventListeners(target);
			}
		}
	};

	public AbstractEEContainerWrapper(EEEmailBrowser browser) {
		this.browser = browser;
		this.targets = new ArrayList<EventTarget>();
	}

	public EEEmailBrowser getBrowser() {
		return browser;
	}

	public void dispose() {
		// Listeners are removed first because removeListeners only detaches container listeners
		// while the container is not yet disposed.
		removeListeners();
		if ((container != null) && (!container.isDisposed())) {
			container.dispose();
		}
	}

	protected void reloadEE() {

		NotesUIElement elem = new NotesUIWorkspace().getCurrentElement();
		// If the element is an NotesUIDocument
		// First check to see if it is a document in the preview pane
		// or is a doc opened in an editor window.
		if (elem != null && elem instanceof NotesUIDocument) {
			NotesUIDocument nuiDoc = (NotesUIDocument) elem;
			// If we are in the preview pane, use CSI to refresh the preview
			// pane.
			if (nuiDoc.isInPreviewPane()) {
				reloadInPreview();
			}
			// If we are in a editor window, we need to ask the NotesView to
			// reload it.
			else {
				NotesView.getNotesView(getBrowser().getControl().getHandleNative()).reloadControl();
			}
		}
		// If we are in the preview pane, but the preview-ee for that
		// doc has an Open button and so the selected element is an
		// NotesUIView instead of an NotesUIDocument.
		else if ((elem != null) && (elem instanceof NotesUIView)) {
			reloadInPreview();
		}
	}

	/**
	 * Reload the ee in the preview pane.
	 */
	private void reloadInPreview() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Reloading the embedded experience in the preview pane."); //$NON-NLS-1$
		}
		// The active part is null when there is no active window or part service; null fails the
		// CSIViewPart check and nothing is reloaded.
		IWorkbenchPart part = getActivePart();

		if (!(part instanceof CSIViewPart)) {
			return;
		}
		CSIViewPart csiView = (CSIViewPart) part;

		// get current selected row
		ISelection selection = csiView.getActiveViewer().getSelection();
		if (!(selection instanceof IStructuredSelection)) {
			return;
		}
		// Only the first element of a multiple selection is refreshed.
		Object element = ((IStructuredSelection) selection).getFirstElement();
		if (!(element instanceof DocumentSummary)) {
			return;
		}
		DocumentSummary summary = (DocumentSummary) element;

		// refresh the preview for the selected document
		csiView.getController().refreshPreview(summary);
		// flag that the preview needs refreshing
		csiView.getController().setNeedRefreshPreview(true);
	}

	private IWorkbenchPart getActivePart() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return null;
		}
		IPartService ps = window.getPartService();
		if (ps == null) {
			return null;
		}
		return ps.getActivePart();
	}

	public void buildContainer() {
		getBrowser().setLayout(createLayout());
		// The layout is set on the browser before the container is created, and the container must
		// exist before any handler or listener is added.
		container = createContainer();
		// If the container is disposed, we need to remove the handlers
		container.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				removeReloadHandler();
				removeShowOriginalEmailHandler();
			}
		});
		addReloadHandler();
		addShowOriginalEmailHandler();
		addContainerListeners();
	}

	protected void removeListeners() {

		for (EventTarget target : targets) {
			// Removal must repeat the event type, listener and capture flag used in
			// addEventListeners, or the DOM keeps the listener attached.
			target.removeEventListener(getFocusInEventName(), getBrowser().getFocusListener(), true);
			target.removeEventListener(getFocusOutEventName(), getBrowser().getBlurListener(), true);
			target.removeEventListener(KEYPRESS, getBrowser().getKeyPressedListener(), true);
			target.removeEventListener(KEYUP, getBrowser().getKeyUpListener(), true);
		}

		if (container != null && !container.isDisposed()) {
			container.removeStatusTextListener(statusTextListener);
			container.removeKeyListener(getBrowser().getKeyListener());
			container.removeDocumentCompleteListener(docCompleteListener);
		}

	}

	protected void addContainerListeners() {
		container.addStatusTextListener(statusTextListener);
		container.addKeyListener(getBrowser().getKeyListener());
		container.addDocumentCompleteListener(docCompleteListener);
	}

	public CommonContainer getContainer() {
		return container;
	}

	protected void addEventListeners(EventTarget target) {
		// Listeners are registered in the capture phase (true), so removeListeners must pass true
		// as well.
		target.addEventListener(getFocusInEventName(), getBrowser().getFocusListener(), true);
		target.addEventListener(getFocusOutEventName(), getBrowser().getBlurListener(), true);
		target.addEventListener(KEYPRESS, getBrowser().getKeyPressedListener(), true);
		target.addEventListener(KEYUP, getBrowser().getKeyUpListener(), true);
	}

	protected List<EventTarget> getEventTargets() {
		return targets;
	}

	public void copy() {
		executeCommand(COPY, false, null);
	}

	public boolean doesSelectionExists() {
		if (container != null) {
			return container.doesSelectionExist();
		}
		return false;
	}

	/**
	 * Returns false without running anything when no container has been built.
	 */
	public boolean executeCommand(String commandName, boolean showUI, String value) {
		if (container != null) {
			return container.executeCommand(commandName, showUI, value);
		}
		return false;
	}

	public void executeDeselect() {
		executeCommand(UNSELECT, false, null);
	}

	public void executeFind() {
		// Find is the only command run with showUI set to true, so a find UI can be shown.
		executeCommand(FIND, true, null);
	}

	public void executePrint() {
		if (container != null) {
			container.print();
		}
	}

	public void executePrintPreview() {
		if (container != null) {
			container.printPreview();
		}
	}

	public void executeRefresh() {
		if (container != null) {
			container.refresh();
		}
	}

	public void executeSelectAll() {
		executeCommand(SELECT_ALL, false, null);
	}

	public Composite getComposite() {
		// Null until buildContainer has run.
		return container;
	}

	public String getSelectedText() {
		if (container != null) {
			return container.getSelectedText();
		}
		// Returns an empty string rather than null when no container has been built.
		return ""; //$NON-NLS-1$
	}

	public void setNewWindowBrowserPreference(NewWindowBrowserPreference.Preference pref) {
		if (container != null) {
			container.setNewWindowBrowserPreference(pref);
		}
	}

	public void showContainerError(Exception e) {
		if (container != null) {
			container.showContainerError(e);
		}
	}

	public boolean setFocus() {
		// Call only after buildContainer has created the container.
		return container.setFocus();
	}

	protected abstract Layout createLayout();

	protected abstract String getFocusInEventName();

	protected abstract String getFocusOutEventName();

	protected abstract CommonContainer createContainer();

	protected abstract void addReloadHandler();

	protected abstract void removeReloadHandler();

	protected abstract void addShowOriginalEmailHandler();

	protected abstract void removeShowOriginalEmailHandler();

}
