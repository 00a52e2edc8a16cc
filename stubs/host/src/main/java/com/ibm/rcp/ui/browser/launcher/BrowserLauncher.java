/*
 * Stand-in for the mail client's browser launcher: opens a URL as an embedded browser part of a workbench page
 * (stubs.host.EmbeddedBrowserView). params: "webBrowser" the WebBrowser the part adopts (else a new one loads the
 * URL), "showURLEntry" and "showToolbar" ("true"/"false") the part's address bar and toolbar.
 */
package com.ibm.rcp.ui.browser.launcher;

import java.util.Map;

import org.eclipse.core.runtime.ILog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

import com.ibm.rcp.browser.service.WebBrowser;

import stubs.host.EmbeddedBrowserView;

public class BrowserLauncher {
    private static final BrowserLauncher LAUNCHER = new BrowserLauncher();
    private int parts;

    public static BrowserLauncher getLauncher() {
        return LAUNCHER;
    }

    public EmbeddedBrowserView launchURLasEmbedded(String url, IWorkbenchPage page, Map<String, Object> params) {
        try {
            EmbeddedBrowserView part = (EmbeddedBrowserView) page.showView(EmbeddedBrowserView.ID,
                    Integer.toString(++parts), IWorkbenchPage.VIEW_ACTIVATE);
            part.show(url, (WebBrowser) params.get("webBrowser"), "true".equals(params.get("showURLEntry")),
                    "true".equals(params.get("showToolbar")));
            return part;
        } catch (PartInitException e) {
            ILog.get().error("cannot open " + url, e);
            return null;
        }
    }
}
