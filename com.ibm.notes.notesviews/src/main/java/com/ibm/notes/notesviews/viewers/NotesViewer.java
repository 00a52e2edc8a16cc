/*
 * Adapts the Notes viewer to IAltViewer by lazily creating one AltNotesViewer, reusing it until it
 * is disposed, and forwarding setURL to it while it is live. It contributes no actions, and close
 * does nothing.
 */
package com.ibm.notes.notesviews.viewers;

import com.ibm.rcp.csiviews.providers.IAltViewer;
import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Composite;

public class NotesViewer implements IAltViewer{	
	
	public static String ID = "NotesViewer"; //$NON-NLS-1$
	
	AltNotesViewer _altNotesViewer = null;

	public AsyncStructuredViewer createViewer(
			Composite parent) {
		// A disposed viewer is replaced; a live one is returned with its original parent, ignoring
		// the argument.
		if (_altNotesViewer == null || _altNotesViewer.isDisposed()) {
			_altNotesViewer = new AltNotesViewer(parent);
		}

		return _altNotesViewer;
	}

	public void dispose() {
		if (_altNotesViewer != null) {
			_altNotesViewer.dispose();
		}
	}

	@Override
	public IContributionItem[] getActions() {
		return new IContributionItem[0];
	}

	@Override
	public IContributionItem[] getShowActions() {
		return new IContributionItem[0];
	}
	
	@Override
	public void close() {
		
	}
	
	@Override
	public void setURL(String url) {
		if (_altNotesViewer != null && !_altNotesViewer.isDisposed()) {
			_altNotesViewer.setURL(url);
		}
	}
	
}
