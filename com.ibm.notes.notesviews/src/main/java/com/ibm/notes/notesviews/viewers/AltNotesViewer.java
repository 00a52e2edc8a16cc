/*
 * Shows a URL in a NotesSashControl placed in the parent composite, and rebuilds that control on
 * every setURL or input change with fixed query flags appended to the URL. Listeners registered on
 * the control for event type 1024 are diverted to one shared LoadListener, which outlives each
 * rebuild. Each new control feeds that LoadListener its event type 128, and the LoadListener
 * re-broadcasts it as a type-1024 event after relaying out. The structured-viewer hooks and find
 * methods are empty.
 */
package com.ibm.notes.notesviews.viewers;

import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;
import com.ibm.rcp.jface.viewers.FindOptions;
import com.ibm.workplace.noteswc.swt.NotesSashControl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class AltNotesViewer extends AsyncStructuredViewer {
	private NotesSashControl notesSashControl;
	private Composite parent;
	/**
	 * Holds the URL last passed to createNotesViewer, before the query suffix is added; dispose
	 * clears it.
	 */
	String _currURL = null;
	/**
	 * Created once on the first build and kept across control rebuilds, so listeners subscribed
	 * for event type 1024 stay subscribed after each new URL.
	 */
	private LoadListener _loadListener;

	private class LoadListener implements Listener {
		private List _listeners = null;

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

		/**
		 * Does nothing when nobody is subscribed; otherwise it re-broadcasts the control's event
		 * as type 1024, carrying over doit, time and widget.
		 */
		public void handleEvent(Event event) {
			if (_listeners == null || _listeners.isEmpty()) {
				return;
			}

			Event loadEvent = new Event();

			loadEvent.doit = event.doit;
			loadEvent.type = 1024;
			loadEvent.time = event.time;
			loadEvent.widget = event.widget;

			// Detail is 1 only when doit is set and the control reports a positive native handle,
			// and in that case the control and the parent are relaid out first; every other case
			// sends detail -2.
			if (event.doit && notesSashControl.getHandleNative() > 0L) {
				notesSashControl.layout();
				parent.layout();
				loadEvent.detail = 1;
			} else {
				loadEvent.detail = -2;
			}

			// Iterates over a copy so a subscriber may add or remove listeners from inside its
			// handler without disturbing the loop.
			Iterator iterator = (new ArrayList(_listeners)).iterator();

			while (iterator.hasNext()) {
				Listener listener = (Listener) iterator.next();
				listener.handleEvent(loadEvent);
			}
		}
	}

	public AltNotesViewer(Composite composite) {
		super(composite);
		parent = composite;
	}

	/**
	 * Null until the first URL is set, because only createNotesViewer builds the control.
	 */
	public Control getControl() {
		return notesSashControl;
	}

	/**
	 * These structured-viewer hooks have no items to track, so they do nothing or return null.
	 */
	protected void updateAllItems(Object[] items, boolean full) {
	}

	protected Widget doFindInputItem(Object element) {
		return null;
	}

	protected Widget doFindItem(Object element) {
		return null;
	}

	protected void doUpdateItem(Widget widget, Object element, boolean full) {
	}

	protected List getSelectionFromWidget() {
		return null;
	}

	public void reveal(Object element) {
	}

	protected void setSelectionToWidget(List list, boolean reveal) {
	}

	public Object find(String text, Object element, FindOptions options) {
		return null;
	}

	public Object quickFindInColumn(String pattern[], String columnName) {
		return null;
	}

	public Object findAgain(String text, Object element, FindOptions options) {
		return null;
	}

	/**
	 * Always replaces the control: a live old one loses the load listener, is disposed and its
	 * composite is relaid out, so the check below is true on every call.
	 */
	public void createNotesViewer(Composite composite, String currURL) {

		if (notesSashControl != null && !notesSashControl.isDisposed()) {
			if (_loadListener != null) {
				notesSashControl.removeListener(128, _loadListener);
			}
			notesSashControl.dispose();
			notesSashControl = null;
			composite.layout();
		}

		if (notesSashControl == null || notesSashControl.isDisposed()) {
			FillLayout fillLayout = new FillLayout();
			_currURL = currURL;

			// For example "a/b" becomes "a/b?&hideNavigator&showpreview&isincommoninbox", while
			// "a?x=1" becomes "a?x=1&hideNavigator&showpreview&isincommoninbox".
			if (!currURL.contains("?")) {
				currURL = currURL.concat("?");
			}

			String sURL = currURL + "&hideNavigator&showpreview&isincommoninbox";
			notesSashControl = new NotesSashControl(composite, SWT.NO_BACKGROUND,
					sURL, 999, null) {
				public boolean setFocus() {
					activate();
					return super.setFocus();
				}

				// Until the first LoadListener exists, type-1024 requests fall through to the
				// widget itself.
				public void addListener(int eventType, Listener listener) {
					if (eventType == 1024 && _loadListener != null) {
						_loadListener.addListener(listener);
					} else {
						super.addListener(eventType, listener);
					}
				}

				public void removeListener(int eventType, Listener listener) {

					if (eventType == 1024 && _loadListener != null) {
						_loadListener.removeListener(listener);
					} else {
						super.removeListener(eventType, listener);
					}
				}
			};
			if (_loadListener == null) {
				_loadListener = new LoadListener();
			}
			// Each new control feeds the shared listener through event type 128.
			notesSashControl.addListener(128, _loadListener);

		}

	}

	/**
	 * The input must be a URL String; any other type fails the cast.
	 */
	protected void inputChanged(Object input, Object oldInput)
			throws RuntimeException {
		setURL((String) input);
	}

	public void setURL(String currURL) {
		createNotesViewer(parent, currURL);
	}

	/**
	 * The field is not cleared, so a later setURL sees a disposed control and builds a fresh one.
	 */
	public void dispose() {
		_currURL = null;
		if (notesSashControl != null && !notesSashControl.isDisposed()) {
			notesSashControl.dispose();
		}
	}
}
