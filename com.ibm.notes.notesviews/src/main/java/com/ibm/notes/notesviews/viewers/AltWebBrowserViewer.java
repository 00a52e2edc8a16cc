/*
 * Builds a browser pane inside one outer composite, made of an optional address bar, a WebBrowser
 * and a status row with a progress bar. A single BrowserListener handles the address-bar input and
 * the browser's progress, location, status and new-window callbacks. It also keeps the type-1024
 * listeners that the outer composite diverts to it. getActions lazily builds the Back, Forward,
 * Stop and Refresh toolbar items, and BrowserListener enables or disables them by array position
 * as pages load. Pages that open new windows get a new WebBrowser, which is then launched embedded
 * in the active workbench page.
 */
package com.ibm.notes.notesviews.viewers;

import com.ibm.notes.notesviews.Activator;
import com.ibm.notes.notesviews.action.DropDownAction;
import com.ibm.rcp.browser.service.LocationEvent;
import com.ibm.rcp.browser.service.LocationListener;
import com.ibm.rcp.browser.service.OpenWindowListener;
import com.ibm.rcp.browser.service.ProgressEvent;
import com.ibm.rcp.browser.service.ProgressListener;
import com.ibm.rcp.browser.service.StatusTextEvent;
import com.ibm.rcp.browser.service.StatusTextListener;
import com.ibm.rcp.browser.service.TitleEvent;
import com.ibm.rcp.browser.service.TitleListener;
import com.ibm.rcp.browser.service.VisibilityWindowListener;
import com.ibm.rcp.browser.service.WebBrowser;
import com.ibm.rcp.browser.service.WebHistory;
import com.ibm.rcp.browser.service.WebHistoryEntry;
import com.ibm.rcp.browser.service.WindowEvent;
import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;
import com.ibm.rcp.jface.viewers.FindOptions;
import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class AltWebBrowserViewer extends AsyncStructuredViewer {

	/**
	 * Resource keys looked up through Activator.getResourceString for the labels and tooltips
	 * below.
	 */
	private static final String ADDRESS_LABEL = "str.altviewer.addressbar.label";

	private static final String STR_GO = "str.altviewer.addressbar.action.go";

	private static final String STR_READY = "str.altviewer.statusbar.ready";

	private static final String STR_SHOW_ADDRESSBAR = "str.altviewer.action.show.addressbar";

	private static final String STR_BACK = "str.altviewer.action.back";

	private static final String STR_FORWARD = "str.altviewer.action.forward";

	private static final String STR_STOP = "str.altviewer.action.stop";

	private static final String STR_REFRESH = "str.altviewer.action.refresh";

	private Text textLocation;

	private WebBrowser browser;

	private Label labelStatus;

	private ProgressBar progressBar;

	/**
	 * Filled lazily by getActions in the fixed order back, forward, stop, refresh; BrowserListener
	 * enables entries by index 0, 1 and 2, so this order must be kept.
	 */
	private ActionContributionItem[] actionItems;

	/**
	 * Built lazily by getShowActions; it holds the address-bar toggle or nothing.
	 */
	private ActionContributionItem[] showActionItems;

	/**
	 * Set by the field initializer, which runs before the constructor body, so the constructor can
	 * already register it on the widgets and the browser.
	 */
	private BrowserListener listener = new BrowserListener();

	private class BrowserListener implements Listener, ProgressListener,
			LocationListener, TitleListener, StatusTextListener,
			OpenWindowListener {
		private java.util.List _listeners = null;

		public void addListener(Listener listener) {
			if (_listeners == null) {
				_listeners = new ArrayList();
			}
			if (!_listeners.contains(listener)) {
				_listeners.add(listener);
			}
		}

		public void removeListener(Listener listener) {
			if (_listeners != null) {
				_listeners.remove(listener);
			}
		}

		@Override
		public void handleEvent(Event event) {
			// Selection comes from the Go button and KeyDown from the address field; only Enter or
			// keypad Enter navigates to the typed text, and other keys are ignored.
			switch (event.type) {
			case SWT.Selection:
				browser.setUrl(textLocation.getText());
				break;
			case SWT.KeyDown:
				switch (event.keyCode) {
				case SWT.CR:
				case SWT.KEYPAD_CR:
					browser.setUrl(textLocation.getText());
					break;
				}
			}
		}

		@Override
		public void changed(ProgressEvent event) {
			// The bar is scaled to the reported total: total 200 and current 50 fill a quarter.
			// The null check guards events that arrive before the bar exists.
			if (progressBar != null) {
				progressBar.setMaximum(event.getTotal());
				progressBar.setSelection(event.getCurrent());
			}
		}

		@Override
		public void completed(ProgressEvent event) {
			// Tells subscribers with detail 1 that loading finished, then empties the bar.
			fireEvent(1);
			if (progressBar != null) {
				progressBar.setSelection(0);
			}
		}

		@Override
		public void changing(LocationEvent event) {
			// While a page loads, the progress bar shows and Stop is enabled, and Back and Forward
			// follow the history counts; the actions are untouched until getActions has built
			// them.
			if (progressBar != null) {
				progressBar.setVisible(true);
			} // end if - progress bar

			if (actionItems != null) {
				actionItems[2].getAction().setEnabled(true);

				WebHistory webHistory = browser.getWebHistory();
				actionItems[0].getAction().setEnabled(
						webHistory.getBackListCount() != 0);
				actionItems[1].getAction().setEnabled(
						webHistory.getForwardListCount() != 0);
			}
		}

		@Override
		public void changed(LocationEvent event) {
			// Mirrors changing: the address field shows the new location, Stop is disabled, Back
			// and Forward are re-evaluated and the progress bar is hidden.
			if (textLocation != null) {
				textLocation.setText(event.getLocation());
			} // end if - location text box

			if (actionItems != null) {
				actionItems[2].getAction().setEnabled(false);

				WebHistory webHistory = browser.getWebHistory();
				actionItems[0].getAction().setEnabled(
						webHistory.getBackListCount() != 0);
				actionItems[1].getAction().setEnabled(
						webHistory.getForwardListCount() != 0);
			}

			if (progressBar != null) {
				progressBar.setVisible(false);
			}
		}

		@Override
		public void changed(TitleEvent event) {
		}

		@Override
		public void changed(StatusTextEvent event) {
			if (labelStatus != null) {
				labelStatus.setText(event.getText());
			}
		}

		public void fireEvent(int detail) {
			// Sends a type-1024 event with the given detail to a copy of the subscriber list, so
			// handlers may unsubscribe while it runs; with no subscribers no event is built.
			if (_listeners == null || _listeners.isEmpty()) {
				return;
			}

			Event event = new Event();
			event.detail = detail;
			event.type = 1024;

			Iterator iterator;
			iterator = new ArrayList(_listeners).iterator();

			while (iterator.hasNext()) {
				Listener listener = (Listener) iterator.next();
				listener.handleEvent(event);
			}
		}

		/**
		 * @see com.ibm.rcp.browser.service.OpenWindowListener#open(com.ibm.rcp.browser.service.WindowEvent)
		 */
		public void open(WindowEvent event) {
			// Creates the new window's browser in the same browser composite as the source and
			// hands it to the event so the new page loads there; any exception is printed and
			// swallowed.
			try {
				WebBrowser webBrowser = new WebBrowser(((WebBrowser) event
						.getSource()).getBrowserComposite(), SWT.NONE);
				event.setBrowser(webBrowser);
				webBrowser.addVisibilityWindowListener(new VisibilityWindowListener() {
					public void show(WindowEvent event) {
						// Reads the WebBrowser kept as widget data under its class name, then
						// removes this listener so the launch happens only on the first show.
						WebBrowser webBrowser = (WebBrowser) event.widget.getData(WebBrowser.class.getName());
						webBrowser.removeVisibilityWindowListener(this);
						boolean showtoolbar = false;
						boolean showtopbar = false;

						// The toolbar is requested when the page asked for a tool bar or a menu
						// bar, and the non-short-circuit | evaluates both calls; the flags travel
						// as "true" or "false" strings.
						showtoolbar = event.hasToolBar()
								| event.hasMenuBar();
						showtopbar = event.hasAddressBar();
						HashMap params = new HashMap();
						params.put("showURLEntry", new StringBuilder()
								.append(showtopbar).toString());
						params.put("showToolbar", new StringBuilder()
								.append(showtoolbar).toString());
						params.put("webBrowser", webBrowser);
						
						// Opens the new browser's URL embedded in the active page of the active
						// workbench window, passing the browser itself under "webBrowser".
						IWorkbench workbench = PlatformUI.getWorkbench();
						IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
						BrowserLauncher.getLauncher().launchURLasEmbedded(webBrowser.getUrl(),
								page, params);
					};

					public void hide(WindowEvent event) {

					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	public AltWebBrowserViewer(Composite parent) {
		super(parent);

		// This composite is what getControl returns: it diverts type-1024 listener requests to
		// BrowserListener instead of the widget and forwards focus to the embedded browser.
		Composite composite = new Composite(parent, SWT.NONE) {
			@Override
			public void addListener(int eventType, Listener listener) {
				if (eventType == 1024) {
					AltWebBrowserViewer.this.listener.addListener(listener);
				} else {
					super.addListener(eventType, listener);
				}
			}

			@Override
			public void removeListener(int eventType, Listener listener) {
				if (eventType == 1024) {
					AltWebBrowserViewer.this.listener
							.removeListener(listener);
				} else {
					super.removeListener(eventType, listener);
				}
			}

			@Override
			public boolean setFocus() {
				return browser.setFocus();
			}
		};
		composite.setLayout(new GridLayout());

		// Subclasses may override showAddressBar; when it returns false, textLocation stays null
		// and getShowActions offers no toggle.
		boolean showAddressBar = showAddressBar();
		if (showAddressBar) {
			// Checks the RIGHT_TO_LEFT style bit to pick the mirrored Go image.
			boolean rtl = SWT.RIGHT_TO_LEFT == (SWT.RIGHT_TO_LEFT & composite
					.getStyle());
			Composite locationComposite = new Composite(composite, SWT.NONE);
			// Three columns hold the label, the stretching address field and the Go button.
			final GridLayout gridLayout = new GridLayout(3, false);
			gridLayout.marginBottom = 0;
			gridLayout.marginHeight = 0;
			gridLayout.marginLeft = 2;
			gridLayout.marginRight = 0;
			gridLayout.marginTop = 0;
			gridLayout.marginWidth = 0;
			locationComposite.setLayout(gridLayout);
			locationComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			Label label = new Label(locationComposite, SWT.NONE);
			label.setText(Activator.getResourceString(ADDRESS_LABEL));

			textLocation = new Text(locationComposite, SWT.SINGLE | SWT.BORDER);
			textLocation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			textLocation.addListener(SWT.KeyDown, listener);

			Button btnGo = new Button(locationComposite, SWT.NONE);
			btnGo.setText(Activator.getResourceString(STR_GO));
			btnGo
					.setImage(Activator
							.getDefault()
							.getImageRegistry()
							.get(
									rtl ? "com.ibm.notes.notesviews.go.rtl" : "com.ibm.notes.notesviews.go")); //$NON-NLS-1$
			btnGo.addListener(SWT.Selection, listener);
		}

		// The browser takes all remaining space, and BrowserListener receives each of its
		// callbacks.
		browser = new WebBrowser(composite, SWT.BORDER);

		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		browser.addProgressListener(listener);
		browser.addLocationListener(listener);
		browser.addStatusTextListener(listener);
		browser.addTitleListener(listener);
		browser.addOpenWindowListener(listener);

		boolean showStatussBar = showStatussBar();

		Composite statusComposite = new Composite(composite, SWT.NONE);
		statusComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// With the status bar shown, the label and the progress bar share two columns; otherwise a
		// single column holds just the progress bar.
		statusComposite.setLayout(new GridLayout(showStatussBar ? 2 : 1, false));

		if (showStatussBar) {
			labelStatus = new Label(statusComposite, SWT.NONE);
			labelStatus.setText(Activator.getResourceString(STR_READY));
			labelStatus.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}

		progressBar = new ProgressBar(statusComposite, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END
				| GridData.GRAB_HORIZONTAL));
		// Hidden until a location change starts.
		progressBar.setVisible(false);
	}

	/**
	 * These structured-viewer hooks are empty because the browser has no items to map or select.
	 */
	@Override
	protected void updateAllItems(Object[] items, boolean full) {

	}

	@Override
	protected Widget doFindInputItem(Object element) {
		return null;
	}

	@Override
	protected Widget doFindItem(Object element) {
		return null;
	}

	@Override
	protected void doUpdateItem(Widget widget, Object element, boolean full) {

	}

	@Override
	protected List getSelectionFromWidget() {
		return null;
	}

	@Override
	public void reveal(Object element) {

	}

	@Override
	protected void setSelectionToWidget(List list, boolean reveal) {

	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		setURL((String) input);
	}

	protected boolean showAddressBar() {
		return true;
	}

	protected boolean showStatussBar() {
		return true;
	}

	public void setURL(String url) {
		browser.setUrl(url);
	}

	private ImageDescriptor getImage(String id) {
		return Activator.getDefault().getImageRegistry()
				.getDescriptor(id);
	}

	/**
	 * Builds one menu action per history entry, titled with the entry and with its URL as tooltip.
	 * Entry index i navigates i+1 steps, negated for the back list: the second back entry (index
	 * 1) calls navigate(-2).
	 */
	private Action[] getHistory(final boolean forward) {
		final WebHistory history = browser.getWebHistory();

		final WebHistoryEntry[] entries = forward ? history.getForwardList()
				: history.getBackList();

		// create matching Action(s)
		Action[] actions = new Action[entries.length];
		for (int index = 0; index < entries.length; index++) {
			final int i = index;

			actions[index] = new Action(entries[i].getTitle()) {
				@Override
				public void run() {
					history.navigate((i + 1) * (forward ? 1 : -1));
				}
			};
			actions[index].setToolTipText(entries[index].getURL());
		}

		return actions;
	}

	/**
	 * Builds the four toolbar items once and returns the same array afterwards. Back, Forward and
	 * Stop start disabled and are updated by BrowserListener as pages load, while Refresh stays
	 * enabled. Back, Forward and Refresh pick mirrored images when the control has RIGHT_TO_LEFT
	 * set.
	 */
	public IContributionItem[] getActions() {
		if (actionItems == null) {
			boolean rtl = SWT.RIGHT_TO_LEFT == (SWT.RIGHT_TO_LEFT & getControl()
					.getStyle());

			DropDownAction actionBackward = new DropDownAction(Activator
					.getResourceString(STR_BACK), getImage(rtl ? "com.ibm.notes.notesviews.back.rtl" //$NON-NLS-1$
							: "com.ibm.notes.notesviews.back")) //$NON-NLS-1$
			{

				@Override
				protected IAction[] getActions() {
					// The drop-down lists the back history, while pressing the button itself goes
					// back one page.
					return getHistory(false);
				}

				@Override
				public void run() {
					browser.back();
				}
			};
			actionBackward
					.setId("com.ibm.notes.notesviews.viewers.AltBrowserViewer.actionBackward.dropdown"); //$NON-NLS-1$
			actionBackward.setEnabled(false);
			actionBackward.setToolTipText(Activator
					.getResourceString(STR_BACK));

			ActionContributionItem actionBackwardContributionItem = new ActionContributionItem(
					actionBackward);
			actionBackwardContributionItem
					.setMode(ActionContributionItem.MODE_FORCE_TEXT);

			DropDownAction actionForward = new DropDownAction(Activator
					.getResourceString(STR_FORWARD), getImage(rtl ? "com.ibm.notes.notesviews.forward.rtl" //$NON-NLS-1$
							: "com.ibm.notes.notesviews.forward")) //$NON-NLS-1$
			{

				@Override
				protected IAction[] getActions() {
					return getHistory(true);
				}

				@Override
				public void run() {
					browser.forward();
				}
			};
			actionForward
					.setId("com.ibm.notes.notesviews.viewers.AltBrowserViewer.actionForward.dropdown"); //$NON-NLS-1$
			actionForward.setEnabled(false);
			actionForward.setToolTipText(Activator
					.getResourceString(STR_FORWARD));

			ActionContributionItem actionForwardContributionItem = new ActionContributionItem(
					actionForward);
			actionForwardContributionItem
					.setMode(ActionContributionItem.MODE_FORCE_TEXT);

			Action actionStop = new Action(Activator.getResourceString(STR_STOP),
					getImage("com.ibm.notes.notesviews.stop")) //$NON-NLS-1$
			{
				@Override
				public void run() {
					// Disables itself after stopping; the next location change re-enables it.
					browser.stop();
					setEnabled(false);
				}
			};
			actionStop.setId("com.ibm.notes.notesviews.viewers.AltBrowserViewer.actionStop"); //$NON-NLS-1$
			actionStop.setEnabled(false);
			actionStop.setToolTipText(Activator
					.getResourceString(STR_STOP));

			ActionContributionItem actionStopContributionItem = new ActionContributionItem(
					actionStop);

			Action actionRefresh = new Action(Activator
					.getResourceString(STR_REFRESH), getImage(rtl ? "com.ibm.notes.notesviews.refresh.rtl" //$NON-NLS-1$
							: "com.ibm.notes.notesviews.refresh")) //$NON-NLS-1$
			{
				@Override
				public void run() {
					browser.refresh();
				}
			};
			actionRefresh
					.setId("com.ibm.notes.notesviews.viewers.AltBrowserViewer.actionRefresh"); //$NON-NLS-1$
			actionRefresh.setToolTipText(Activator
					.getResourceString(STR_REFRESH));

			ActionContributionItem actionRefreshContributionItem = new ActionContributionItem(
					actionRefresh);

			actionItems = new ActionContributionItem[4];
			actionItems[0] = actionBackwardContributionItem;
			actionItems[1] = actionForwardContributionItem;
			actionItems[2] = actionStopContributionItem;
			actionItems[3] = actionRefreshContributionItem;
		}

		return actionItems;
	}

	/**
	 * Built once; the array is empty when the address bar is not shown.
	 */
	public IContributionItem[] getShowActions() {
		if (showActionItems == null) {
			if (showAddressBar()) {
				Action actionShowAddressbar = new Action(Activator
						.getResourceString(STR_SHOW_ADDRESSBAR),
						SWT.CHECK) {
					@Override
					public void run() {
						// Toggles the address-bar row and sets exclude so the grid layout gives
						// its space to the browser when hidden. It then relays out the outer
						// composite and syncs the check mark with the new visibility.
						Composite composite = textLocation.getParent();
						composite.setVisible(!composite.isVisible());
						GridData gridData = (GridData) composite
								.getLayoutData();
						gridData.exclude = !composite.isVisible();
						composite.setLayoutData(gridData);
						composite.getParent().layout();

						setChecked(composite.isVisible());
					};
				};

				actionShowAddressbar
						.setId("com.ibm.notes.notesdev.viewers.AltBrowserViewer.actionShowAddressBar"); //$NON-NLS-1$
				actionShowAddressbar.setChecked(true);
				ActionContributionItem actionShowAddressbarContributionItem = new ActionContributionItem(
						actionShowAddressbar);

				showActionItems = new ActionContributionItem[1];
				showActionItems[0] = actionShowAddressbarContributionItem;
			} else {
				showActionItems = new ActionContributionItem[0];
			}
		}

		return showActionItems;
	}

	/**
	 * Returns the outer composite built in the constructor, not the browser.
	 */
	public Control getControl() {
		return browser.getParent();
	}

	public void dispose() {
		// Disposing the outer composite also disposes the browser and bars inside it. The
		// contribution items are not its children, so they are disposed separately, and the arrays
		// are left in place.
		if (!browser.isDisposed() && !browser.getParent().isDisposed()) {
			browser.getParent().dispose();
		}

		if (actionItems != null) {
			for (int i = 0; i < actionItems.length; i++) {
				actionItems[i].dispose();
			}
		}

		if (showActionItems != null) {
			for (int i = 0; i < showActionItems.length; i++) {
				showActionItems[i].dispose();
			}
		}
	}

	/**
	 * Lets subclasses notify type-1024 subscribers with their own detail value.
	 */
	protected void fireEvent(int detail) {
		listener.fireEvent(detail);
	}

	/**
	 * Find operations are not supported and return null.
	 */
	@Override
	public Object find(String text, Object element, FindOptions options) {
		return null;
	}

	@Override
	public Object findAgain(String text, Object element, FindOptions options) {
		return null;
	}

	@Override
	public Object quickFindInColumn(String[] pattern, String columnName) {
		return null;
	}

}
