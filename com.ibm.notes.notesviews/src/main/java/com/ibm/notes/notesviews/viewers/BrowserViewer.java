/*
 * Adapts the web browser viewer to IAltViewer: createViewer builds one AltWebBrowserViewer and
 * reuses it until it is disposed, and the other methods forward to it when it exists. Before any
 * viewer exists, the action getters return empty arrays and setURL does nothing. close loads
 * about:blank instead of disposing.
 */
package com.ibm.notes.notesviews.viewers;

import com.ibm.rcp.csiviews.providers.IAltViewer;
import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

public class BrowserViewer implements IAltViewer {

	public static String ID = "BrowserViewer"; //$NON-NLS-1$
	
	private AltWebBrowserViewer viewer;

	@Override
	public AsyncStructuredViewer createViewer(Composite parent) {
		// A live viewer is returned as is, so the parent argument only matters when a new one is
		// built.
		if (viewer == null || viewer.isDisposed()) {
			viewer = new AltWebBrowserViewer(parent);
		}

		return viewer;
	}

	@Override
	public void dispose() {
		if (viewer != null) {
			viewer.dispose();
		}
	}

	@Override
	public boolean isFetchComplete() {
		return false;
	}

	@Override
	public void addFetchCompleteListener(Listener listener) {
	}

	@Override
	public IContributionItem[] getActions() {
		if (viewer != null) {
			return viewer.getActions();
		}

		return new IContributionItem[0];
	}

	@Override
	public IContributionItem[] getShowActions() {
		if (viewer != null) {
			return viewer.getShowActions();
		}

		return new IContributionItem[0];
	}

	@Override
	public void close() {
		setURL("about:blank"); //$NON-NLS-1$
	}

	@Override
	public void setURL(String url) {
		if (viewer != null && !viewer.isDisposed()) {
			viewer.setURL(url);
		}
	}
}
