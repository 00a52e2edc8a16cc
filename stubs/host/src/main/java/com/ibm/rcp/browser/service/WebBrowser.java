/*
 * Stand-in for the mail client's web browser control: SWT's Browser with the client's listener types, a history
 * list (WebHistory) and a hidden composite where the browsers of the windows its pages open are made.
 */
package com.ibm.rcp.browser.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wraps an SWT Browser in a margin-free GridLayout composite and re-fires each of its events to
 * this class's own listener lists as the client's event types, copying a list before each dispatch
 * so a listener may add or remove listeners meanwhile. Top-level location changes and page titles
 * feed WebHistory, and back and forward go through it rather than through the Browser's own
 * history. When an open-window listener sets a WebBrowser on the event, that WebBrowser's inner
 * Browser is handed back to SWT. This class removes only visibility listeners.
 */
public class WebBrowser extends Composite {
    final Browser browser;
    private final WebHistory history;
    private Composite browserComposite;
    private final List<ProgressListener> progressListeners = new ArrayList<>();
    private final List<LocationListener> locationListeners = new ArrayList<>();
    private final List<StatusTextListener> statusTextListeners = new ArrayList<>();
    private final List<TitleListener> titleListeners = new ArrayList<>();
    private final List<OpenWindowListener> openWindowListeners = new ArrayList<>();
    private final List<VisibilityWindowListener> visibilityWindowListeners = new ArrayList<>();

    public WebBrowser(Composite parent, int style) {
        super(parent, style);
        GridLayout layout = new GridLayout();
        layout.marginWidth = layout.marginHeight = 0;
        setLayout(layout);
        setData(WebBrowser.class.getName(), this);
        browser = new Browser(this, SWT.NONE);
        browser.setLayoutData(new GridData(GridData.FILL_BOTH));
        history = new WebHistory(browser);
        browser.addProgressListener(new org.eclipse.swt.browser.ProgressListener() {
            @Override
            public void changed(org.eclipse.swt.browser.ProgressEvent e) {
                ProgressEvent event = new ProgressEvent(WebBrowser.this, e.current, e.total);
                fire(progressListeners, l -> l.changed(event));
            }

            @Override
            public void completed(org.eclipse.swt.browser.ProgressEvent e) {
                ProgressEvent event = new ProgressEvent(WebBrowser.this, e.current, e.total);
                fire(progressListeners, l -> l.completed(event));
            }
        });
        browser.addLocationListener(new org.eclipse.swt.browser.LocationListener() {
            @Override
            public void changing(org.eclipse.swt.browser.LocationEvent e) {
                LocationEvent event = new LocationEvent(WebBrowser.this, e.location);
                fire(locationListeners, l -> l.changing(event));
            }

            @Override
            public void changed(org.eclipse.swt.browser.LocationEvent e) {
                if (e.top) history.changed(e.location);
                LocationEvent event = new LocationEvent(WebBrowser.this, e.location);
                fire(locationListeners, l -> l.changed(event));
            }
        });
        browser.addStatusTextListener(e -> {
            StatusTextEvent event = new StatusTextEvent(this, e.text);
            fire(statusTextListeners, l -> l.changed(event));
        });
        browser.addTitleListener(e -> {
            history.title(e.title);
            TitleEvent event = new TitleEvent(this);
            fire(titleListeners, l -> l.changed(event));
        });
        browser.addOpenWindowListener(e -> {
            WindowEvent event = new WindowEvent(this, e.addressBar, e.menuBar, e.toolBar);
            fire(openWindowListeners, l -> l.open(event));
            if (event.browser != null) e.browser = event.browser.browser;
        });
        browser.addVisibilityWindowListener(new org.eclipse.swt.browser.VisibilityWindowListener() {
            @Override
            public void show(org.eclipse.swt.browser.WindowEvent e) {
                WindowEvent event = new WindowEvent(WebBrowser.this, e.addressBar, e.menuBar, e.toolBar);
                fire(visibilityWindowListeners, l -> l.show(event));
            }

            @Override
            public void hide(org.eclipse.swt.browser.WindowEvent e) {
                WindowEvent event = new WindowEvent(WebBrowser.this, e.addressBar, e.menuBar, e.toolBar);
                fire(visibilityWindowListeners, l -> l.hide(event));
            }
        });
    }

    private static <L> void fire(List<L> listeners, Consumer<L> call) {
        for (L l : new ArrayList<>(listeners)) call.accept(l);
    }

    public boolean setUrl(String url) {
        return browser.setUrl(url);
    }

    public String getUrl() {
        return browser.getUrl();
    }

    public void back() {
        history.navigate(-1);
    }

    public void forward() {
        history.navigate(1);
    }

    public void stop() {
        browser.stop();
    }

    public void refresh() {
        browser.refresh();
    }

    public WebHistory getWebHistory() {
        return history;
    }

    /** Where the browsers of new windows are made (hidden) until their part adopts them. */
    public Composite getBrowserComposite() {
        if (browserComposite == null) {
            browserComposite = new Composite(this, SWT.NONE);
            browserComposite.setLayout(new FillLayout());
            GridData data = new GridData();
            data.exclude = true;
            browserComposite.setLayoutData(data);
            browserComposite.setVisible(false);
        }
        return browserComposite;
    }

    public void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    public void addLocationListener(LocationListener listener) {
        locationListeners.add(listener);
    }

    public void addStatusTextListener(StatusTextListener listener) {
        statusTextListeners.add(listener);
    }

    public void addTitleListener(TitleListener listener) {
        titleListeners.add(listener);
    }

    public void addOpenWindowListener(OpenWindowListener listener) {
        openWindowListeners.add(listener);
    }

    public void addVisibilityWindowListener(VisibilityWindowListener listener) {
        visibilityWindowListeners.add(listener);
    }

    public void removeVisibilityWindowListener(VisibilityWindowListener listener) {
        visibilityWindowListeners.remove(listener);
    }
}
