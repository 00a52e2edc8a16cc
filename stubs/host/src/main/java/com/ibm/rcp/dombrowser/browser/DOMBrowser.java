/*
 * Stand-in for the mail client's DOM browser widget: a composite holding an SWT Browser that fills it.
 * Location and key listeners reach the inner browser, where the page and the keyboard focus are.
 */
package com.ibm.rcp.dombrowser.browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class DOMBrowser extends Composite {
    final Browser browser;

    public DOMBrowser(Composite parent, int style) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        browser = new Browser(this, style);
    }

    public void addLocationListener(final LocationListener listener) {
        browser.addLocationListener(new org.eclipse.swt.browser.LocationListener() {
            public void changing(org.eclipse.swt.browser.LocationEvent event) {
                listener.changing(new LocationEvent());
            }

            public void changed(org.eclipse.swt.browser.LocationEvent event) {
                listener.changed(new LocationEvent());
            }
        });
    }

    public boolean setUrl(String url) {
        return browser.setUrl(url);
    }

    @Override
    public void addKeyListener(KeyListener listener) {
        super.addKeyListener(listener);
        browser.addKeyListener(listener);
    }
}
