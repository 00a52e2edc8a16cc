/*
 * Wraps one AltProtectorViewer behind the IAltViewer provider interface. createViewer builds it
 * lazily, and getActions and setURL forward to it, so createViewer must run before getActions.
 * dispose releases the viewer and clears the field.
 */
package com.ibm.notes.protector.viewer;

import com.ibm.rcp.csiviews.providers.IAltViewer;
import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Composite;

/**
 * Provider for showing the AltProtectorViewer
 * 
 */

public class ProtectorViewer implements IAltViewer {

    private AltProtectorViewer viewer;

 
    public IContributionItem[] getActions() {
        return viewer.getActions();
    }

 
    public IContributionItem[] getShowActions() {
        return null;
    }

   
    public AsyncStructuredViewer createViewer(Composite composite) {
        // Repeated calls return the same live viewer; a disposed one is replaced with a new one on
        // the given composite.
        if (viewer == null || viewer.isDisposed()) {
            viewer = new AltProtectorViewer(composite);
        }
        return viewer;
    }

 
    public void dispose() {
        if (viewer != null) {
            viewer.dispose();
        }
        // Cleared even when already null, so the next createViewer always builds a fresh viewer.
        viewer = null;
    }

    public void close() {
    }
    
    public void setURL(String url) {
        // A URL passed before createViewer or after disposal is silently dropped.
        if (viewer != null && !viewer.isDisposed()) {
            viewer.setURL(url);
        }
    }
    
}
