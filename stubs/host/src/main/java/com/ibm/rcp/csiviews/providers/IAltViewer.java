/*
 * Stand-in for the mail client's alternative-viewer provider: a plug-in's viewer that the host shows for a URL
 * (registered with the host's extension point stubs.host.altViewers, shown by stubs.host.AltViewerView).
 */
package com.ibm.rcp.csiviews.providers;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;

public interface IAltViewer {
    AsyncStructuredViewer createViewer(Composite parent);

    void dispose();

    /** Items for the host view's toolbar. */
    IContributionItem[] getActions();

    /** Items for the host view's menu; may be null. */
    IContributionItem[] getShowActions();

    void close();

    void setURL(String url);

    default boolean isFetchComplete() {
        return false;
    }

    default void addFetchCompleteListener(Listener listener) {
    }
}
