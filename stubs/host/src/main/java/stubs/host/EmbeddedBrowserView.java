/*
 * Stand-in for the mail client's embedded browser part (opened by BrowserLauncher): shows a WebBrowser, with an
 * address bar and a toolbar (back, forward, stop, refresh) when asked.
 */
package stubs.host;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

import com.ibm.rcp.browser.service.LocationEvent;
import com.ibm.rcp.browser.service.LocationListener;
import com.ibm.rcp.browser.service.WebBrowser;

public class EmbeddedBrowserView extends ViewPart {
    public static final String ID = "stubs.host.embeddedBrowser";
    private Composite composite;
    private WebBrowser browser;

    @Override
    public void createPartControl(Composite parent) {
        composite = parent;
        parent.setLayout(new GridLayout());
    }

    /** Adopts the given browser (else makes one that loads url). */
    public void show(String url, WebBrowser adopted, boolean showURLEntry, boolean showToolbar) {
        Text address = showURLEntry ? new Text(composite, SWT.SINGLE | SWT.BORDER) : null;
        if (adopted != null) {
            browser = adopted;
            browser.setParent(composite);
        } else {
            browser = new WebBrowser(composite, SWT.NONE);
            browser.setUrl(url);
        }
        browser.setLayoutData(new GridData(GridData.FILL_BOTH));
        browser.setVisible(true);
        if (address != null) {
            address.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            address.setText(url == null ? "" : url);
            address.addListener(SWT.DefaultSelection, e -> browser.setUrl(address.getText()));
            browser.addLocationListener(new LocationListener() {
                @Override
                public void changing(LocationEvent event) {
                }

                @Override
                public void changed(LocationEvent event) {
                    if (!address.isDisposed()) address.setText(event.getLocation());
                }
            });
        }
        if (showToolbar) {
            IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
            add(toolBar, "Back", browser::back);
            add(toolBar, "Forward", browser::forward);
            add(toolBar, "Stop", browser::stop);
            add(toolBar, "Refresh", browser::refresh);
            toolBar.update(true);
        }
        composite.layout(true, true);
    }

    private static void add(IToolBarManager toolBar, String text, Runnable run) {
        toolBar.add(new Action(text) {
            @Override
            public void run() {
                run.run();
            }
        });
    }

    @Override
    public void setFocus() {
        composite.setFocus();
    }
}
