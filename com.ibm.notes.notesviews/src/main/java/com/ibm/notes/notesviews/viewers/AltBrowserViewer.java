/*
 * Shows web pages in an embedded SWT Browser, with an address bar and Go button above it and a
 * status line with a progress bar below. Navigation actions (back and forward drop-downs, stop,
 * refresh, and a toggle for the address bar) are built once in createViewer and handed to the host
 * through getActions and getShowActions. One LoadListener receives the browser's progress,
 * location, title and status events. It keeps a list of visited pages with a current index that
 * drives the back and forward menus and their enablement, and it relays completed loads to
 * listeners registered for event type 1024. Setting the viewer's input loads that URL; the base
 * viewer's find, item and selection hooks return null or do nothing.
 */
package com.ibm.notes.notesviews.viewers;

import com.ibm.notes.notesviews.Activator;
import com.ibm.notes.notesviews.action.DropDownAction;
import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;
import com.ibm.rcp.jface.viewers.FindOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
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

public class AltBrowserViewer extends AsyncStructuredViewer {
	
	/**
	 * The control returned by getControl; once it exists, createViewer skips all its setup.
	 */
	private Composite _browserComposite = null;
	private Browser browser = null;
	private Text textLocation = null;
	private Label labelStatus = null;
	private ProgressBar progressBar;
	private Action backDropDownAction;
	private Action forwardDropDownAction;
	private Action actionStop;
	private LoadListener _loadListener;
	/**
	 * Toolbar contribution items in the order back, forward, stop, refresh.
	 */
	private List browserActions = new ArrayList();
	/**
	 * One NavHistoryAction per visited top-level page, oldest first; historyIndex marks the
	 * current page and is -1 before the first load.
	 */
	private List historyActions = new ArrayList();
	private List showActions = new ArrayList();
	private int historyIndex = -1;
	/**
	 * Last title reported by the browser; it labels the next history entry when that entry is
	 * created.
	 */
	private String urlTitle = "";
	/**
	 * Set by a history action so the location change it causes moves within the list instead of
	 * adding an entry.
	 */
	private boolean isHistoryAction  = false;
	
	/**
	 * Resource keys; Activator returns the key itself when it finds no text for one.
	 */
	private static final String STR_BACK = "str.altviewer.action.back";
	private static final String STR_FORWARD = "str.altviewer.action.forward";
	private static final String STR_STOP = "str.altviewer.action.stop";
	private static final String STR_REFRESH = "str.altviewer.action.refresh";
	private static final String ADDRESS_LABEL = "str.altviewer.addressbar.label";
	private static final String STR_GO = "str.altviewer.addressbar.action.go";
	private static final String STR_READY = "str.altviewer.statusbar.ready";
	private static final String STR_SHOW_ADDRESSBAR = "str.altviewer.action.show.addressbar";
	

	
	public AltBrowserViewer(Composite parent) {
		super(parent);
		
		createViewer(parent);
		
	}
	
	public void createViewer(Composite parent) {
		if (_browserComposite == null) {
			_browserComposite = new Composite(parent, SWT.NONE) {
				// load notifications (event type 1024) are routed to the load listener
				@Override
				public void addListener(int eventType, Listener listener) {
					// Type 1024 listeners go to the load listener, which calls them when a page
					// completes; until that listener exists, and for every other type, the
					// listener is added to both the composite and the browser.
					if (eventType == 1024 && _loadListener != null)
						_loadListener.addListener(listener);
					else {
						super.addListener(eventType, listener);
						browser.addListener(eventType, listener);
					}
				}
				@Override
				public void removeListener(int eventType, Listener listener) {
					if (eventType == 1024 && _loadListener != null)
						_loadListener.removeListener(listener);
					else {
						super.removeListener(eventType, listener);
						browser.removeListener(eventType, listener);
					}
				}
				@Override
				public boolean setFocus() {
					// Focus goes to the browser first, then the composite's own focus result is
					// returned.
					if (browser != null)
						browser.setFocus();
					return super.setFocus();
				}
			};
			_browserComposite.setLayout(new GridLayout());
			final Composite compositeLocation = new Composite(_browserComposite, SWT.NONE);
			// Three columns: address label, text field, Go button.
			compositeLocation.setLayout(new GridLayout(3, false));
			compositeLocation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			Label labelAddress = new Label(compositeLocation, SWT.NONE);
			labelAddress.setText(Activator.getResourceString(ADDRESS_LABEL));
			textLocation = new Text(compositeLocation, SWT.BORDER | SWT.SINGLE);
			textLocation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			textLocation.addKeyListener(new KeyListener() {
				
				@Override
				public void keyReleased(KeyEvent event) {
				}
				
				@Override
				public void keyPressed(KeyEvent event) {
					// Enter in the address field loads the typed text, just as the Go button does.
					if (event.keyCode == SWT.CR) {
						browser.setUrl(textLocation.getText());
					}
				}
			});
			Button buttonGo = new Button(compositeLocation, SWT.NONE);
			buttonGo.setText(Activator.getResourceString(STR_GO));
			buttonGo.setImage(Activator.getDefault().getImageRegistry().get(Activator.BROWSER_GO));
			
			browser = new Browser(_browserComposite, SWT.NONE);
			GridData gridBrowser = new GridData(GridData.FILL_BOTH);
			browser.setLayoutData(gridBrowser);
			browser.setBounds(parent.getBounds());
			browser.setBackground(new Color(null, 10, 10, 10));
			
			Composite compositeStatus = new Composite(_browserComposite, SWT.NONE);
			compositeStatus.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			compositeStatus.setLayout(new GridLayout(2, false));
			
			labelStatus = new Label(compositeStatus, SWT.NONE);
			labelStatus.setText(Activator.getResourceString(STR_READY));
			labelStatus.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			progressBar = new ProgressBar(compositeStatus, SWT.SMOOTH);
			// Shown when a location change starts and hidden again once a top-level location has
			// changed.
			progressBar.setVisible(false);

			buttonGo.addListener(SWT.Selection, new Listener() {
				
				public void handleEvent(Event event) {
					browser.setUrl(textLocation.getText());
				}
			});
			
			// Its menu lists earlier pages, nearest first; pressing the button itself runs the
			// entry just before the current one.
			backDropDownAction = new DropDownAction(Activator.getResourceString(STR_BACK), Activator.getDefault().getImageRegistry().getDescriptor(Activator.BACK_ARROW)) {
				
				protected IAction[] getActions() {

					return getDropDownActions(0);

				}
				
				public void run() {
					NavHistoryAction action = (NavHistoryAction) historyActions.get(historyIndex -1);
					action.run();
				}
			};
			backDropDownAction.setId("com.ibm.notes.notesviews.viewers.AltBrowserViewer.actionBackward.dropdown");
			backDropDownAction.setToolTipText(Activator.getResourceString(STR_BACK));
			// Starts disabled; the location listener enables it once a page exists before the
			// current one.
			backDropDownAction.setEnabled(false);
			
			forwardDropDownAction = new DropDownAction(Activator.getResourceString(STR_FORWARD), Activator.getDefault().getImageRegistry().getDescriptor(Activator.FORWARD_ARROW)) {
				
				protected IAction[] getActions() {

					return getDropDownActions(1);

				}
				
				public void run() {
					// Runs the entry just after the current one.
					NavHistoryAction action = (NavHistoryAction) historyActions.get(historyIndex + 1);
					action.run();
				}
			};
			forwardDropDownAction.setId("com.ibm.notes.notesviews.viewers.AltBrowserViewer.actionForward.dropdown");
			forwardDropDownAction.setToolTipText(Activator.getResourceString(STR_FORWARD));
			forwardDropDownAction.setEnabled(false);
			
			
			actionStop = new Action(Activator.getResourceString(STR_STOP), Activator.getDefault().getImageRegistry().getDescriptor(Activator.BROWSER_STOP)) {
				
				public void run() {
					browser.stop();
					// Stop disables itself; the next title change turns it back on.
					actionStop.setEnabled(false);
				}
			};
			actionStop.setId("com.ibm.notes.notesviews.viewers.AltBrowserViewer.actionStop");
			actionStop.setToolTipText(Activator.getResourceString(STR_STOP));

			Action actionRefresh = new Action(Activator.getResourceString(STR_REFRESH), Activator.getDefault().getImageRegistry().getDescriptor(Activator.BROWSER_REFRESH)) {
				
				public void run() {
					browser.refresh();
				}
			};
			actionRefresh.setId("com.ibm.notes.notesviews.viewers.AltBrowserViewer.actionRefresh");
			actionRefresh.setToolTipText(Activator.getResourceString(STR_REFRESH));

			// This order becomes the order of the items that getActions returns.
			addAction(backDropDownAction);
			addAction(forwardDropDownAction);
			addAction(actionStop);
			addAction(actionRefresh);
			
			Action action = new Action(Activator.getResourceString(STR_SHOW_ADDRESSBAR), SWT.CHECK) {
				
				public void run() {
					// Toggles the address bar and excludes it from the layout while hidden, so the
					// browser takes its space once the parent is laid out again; the check mark
					// then follows the new state.
					compositeLocation.setVisible(!compositeLocation.isVisible());
					GridData gridData = (GridData) compositeLocation.getLayoutData();
					gridData.exclude = !compositeLocation.isVisible();
					compositeLocation.setLayoutData(gridData);
					compositeLocation.getParent().layout();
					setChecked(compositeLocation.isVisible());
				}
			};
			action.setId("com.ibm.notes.notesdev.viewers.AltBrowserViewer.actionShowAddressBar");
			// Checked at first because the address bar starts visible.
			action.setChecked(true);
			addShowAction(action);

			// One listener handles all four browser event kinds and updates the shared history
			// fields.
			_loadListener = new LoadListener();
			browser.addProgressListener(_loadListener);
			browser.addLocationListener(_loadListener);
			browser.addStatusTextListener(_loadListener);
			browser.addTitleListener(_loadListener);
		}
	}
	

	
	public IContributionItem[] getActions() {
		// Returns a new array on every call, in the order the items were added.
		return (IContributionItem[])browserActions.toArray(new IContributionItem[browserActions.size()]);
	}
	
	public IContributionItem[] getShowActions() {
		return (IContributionItem[])showActions.toArray(new IContributionItem[showActions.size()]);
	}

	private void addAction(IAction action) {
		ActionContributionItem aci = null;
		// Items show their text beside the icon; a null action still adds a null entry to the
		// list.
		if (action != null) {
			aci =  new ActionContributionItem(action);
			aci.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		}
		browserActions.add(aci);
	}
	
	private void addShowAction(IAction action) {
		ActionContributionItem aci = null;
		if (action != null) {
			aci =  new ActionContributionItem(action);
		}
		showActions.add(aci);
	}
	
	protected void inputChanged(Object input, Object oldInput) {
		// The input must be a String URL or null; any other type fails the cast.
		setURL((String)input);
	}

	public void setURL(String url) {
		// Nothing happens before the browser exists, and a null URL only focuses the browser.
		if (browser != null) {
			browser.setFocus();
			if (url != null)
				browser.setUrl(url);
		}
	}
	
	public void dispose() {
		if (browser != null)
			browser.dispose();
	}

	protected void fireEvent(int kind) {
		// Only listeners registered for type 1024 through the composite receive this.
		_loadListener.fireEvent(kind);
	}
	
	/**
	 * Menu entry for one history position; running it reloads its URL and makes its index the
	 * current one.
	 */
	private class NavHistoryAction extends Action {

		private int index = 0;
		private String url = "";
		
		public NavHistoryAction(String label, int historyIndex, String url) {
			super(label);
			this.index = historyIndex;
			this.url = url;
		}
		
		public void run() {
			browser.setUrl(this.url);
			historyIndex = this.index;
			// Makes the next top-level location change count as history navigation, so no new
			// entry is appended.
			isHistoryAction = true;
		}
		
		public int getIndex() {
			return this.index;
		}
	}
	
	private void addBackHistory(String url) {

		// Going somewhere new after going back first drops the forward entries: with five entries
		// and historyIndex 2, entries 3 and 4 are removed, the new entry gets index 3 and
		// historyIndex becomes 3. On the first page historyIndex is -1, so the entry gets index 0.
		if (historyIndex > -1 && historyIndex < historyActions.size() -1) {
			while (historyActions.size() > historyIndex + 1) {
				historyActions.remove(historyIndex + 1);
			}
		}
		// Labelled with the title last reported, which may still belong to the previous page; a
		// later title event relabels the current entry.
		NavHistoryAction action = new NavHistoryAction(urlTitle, historyIndex + 1, url);
		historyActions.add(action);
		historyIndex++;
	}

	// type 0 returns the back history (most recent first), otherwise the forward history
	private Action[] getDropDownActions(int type) {
		List menuActions = new ArrayList();

		if (type == 0) {
			// Back entries are indices 0 to historyIndex-1, reversed so the nearest page comes
			// first; historyIndex 3 gives entries 2, 1, 0.
			menuActions = reverse(historyActions.subList(0, historyIndex));
		} else {
			// Forward entries run from historyIndex+1 to the end, nearest first; toArray copies
			// them out of this view of the list.
			menuActions = historyActions.subList(historyIndex + 1, historyActions.size());
		}


		return (Action[]) menuActions.toArray(new Action[menuActions.size()]);

	}

	/**
	 * Builds a new list in reverse order and leaves the argument unchanged.
	 */
	private List reverse(List list) {
		List reversed = new ArrayList();
		for (int i = list.size() - 1; i >= 0; i--) {
			reversed.add(list.get(i));
		}
		return reversed;
	}

	private class LoadListener implements ProgressListener, LocationListener, TitleListener, StatusTextListener {
		/**
		 * Created on the first addListener; a listener added twice is kept once.
		 */
		private List _listeners;

		public void addListener(Listener listener) {
			if (_listeners == null)
				_listeners = new ArrayList();
			if (!_listeners.contains(listener))
				_listeners.add(listener);
		}
		
		public void removeListener(Listener listener) {
			if (_listeners != null)
				_listeners.remove(listener);
		}
		
		public void changed(ProgressEvent event) {
			// The bar's maximum is the reported total and its position the amount done so far.
			progressBar.setMaximum(event.total);
			progressBar.setSelection(event.current);
		}

		public void completed(ProgressEvent event) {
			// Tells type 1024 listeners that loading finished, with detail 1, then resets the bar.
			fireEvent(1);
			progressBar.setSelection(0);
		}
		
		public void fireEvent(int kind) {
			// No event is built when no one is listening.
			if (_listeners == null || _listeners.isEmpty()) return;
			
			Event event = new Event();
			event.detail = kind;
			event.type = 1024;
			Iterator iter = _listeners.iterator();
			while (iter.hasNext()) {
				((Listener)iter.next()).handleEvent(event);
			}
		}

		public void changing(LocationEvent event) {
			// Only a top-level change updates the address bar, but the progress bar appears for
			// any change, frames included.
			if (event.top)
				textLocation.setText(event.location);
			progressBar.setVisible(true);
		}

		/**
		 * Only the page's own location counts, not those of its frames; it is also shown in the
		 * address bar here, as a changing event may not mark the page's own location as top.
		 * Enablement follows the position: no back at index 0, and no forward on the last entry.
		 * Stop is turned off once the location has settled.
		 */
		public void changed(LocationEvent event) {
			if (!event.top)
				return;
			textLocation.setText(event.location);
			// A location reached through a history action leaves the list as it is; any other
			// top-level location is appended.
			if (!isHistoryAction)
				addBackHistory(event.location);
			// Reset so that only the one change caused by the history action is skipped.
			isHistoryAction = false;
			progressBar.setVisible(false);
			
			if (historyIndex == 0)
				backDropDownAction.setEnabled(false);
			else
				backDropDownAction.setEnabled(true);

			if (historyIndex + 1 == historyActions.size())
				forwardDropDownAction.setEnabled(false);
			else
				forwardDropDownAction.setEnabled(true);

			actionStop.setEnabled(false);
		}

		/**
		 * A new title means a page is loading, so Stop becomes available. The current history entry,
		 * added before its page's title came, takes the title once it is known.
		 */
		public void changed(TitleEvent event) {
			urlTitle = event.title;
			// An empty title leaves the entry's label as it was.
			if (historyIndex > -1 && event.title.length() > 0)
				((Action) historyActions.get(historyIndex)).setText(event.title);
			actionStop.setEnabled(true);
		}

		public void changed(StatusTextEvent event) {
			labelStatus.setText(event.text);
		}
	}
	
	/**
	 * Searching is not supported: find, findAgain and quickFindInColumn all return null.
	 */
	public Object find(String text, Object element, FindOptions options) {
		return null;
	}

	public Object findAgain(String text, Object element, FindOptions options) {
		return null;
	}

	public Object quickFindInColumn(String[] pattern, String columnName) {
		return null;
	}

	/**
	 * The base viewer's item and selection hooks do nothing here or return null.
	 */
	protected void updateAllItems(Object[] data, boolean full) {
	}

	protected Widget doFindInputItem(Object element) {
		return null;
	}

	protected Widget doFindItem(Object element) {
		return null;
	}

	protected void doUpdateItem(Widget item, Object element, boolean full) {
	}

	protected List getSelectionFromWidget() {
		return null;
	}

	public void reveal(Object element) {
	}

	protected void setSelectionToWidget(List l, boolean reveal) {
	}

	public Control getControl() {
		// Listeners the host adds to this composite also reach the browser through its addListener
		// override.
		return _browserComposite;
	}
}
