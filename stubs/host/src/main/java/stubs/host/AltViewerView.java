/*
 * Stand-in for the mail client's view that shows a URL in an alternative viewer. The user enters a URL; the view
 * creates the viewer registered for the URL's scheme with the extension point stubs.host.altViewers (attributes
 * id, class: an IAltViewer, schemes: space-separated), or with "Plain browser" the notesviews plug-in's
 * AltBrowserViewer, as a caller of that class would. The viewer's actions go to the view's toolbar and menu, its
 * load-finished notice (event 1024, detail 1 loaded, else failed) to the status line.
 */
package stubs.host;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

import com.ibm.rcp.csiviews.providers.IAltViewer;
import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;

public class AltViewerView extends ViewPart {
    public static final String ID = "stubs.host.altViewerView";
    public static final String POINT = "stubs.host.altViewers";
    private static final String PLAIN_BUNDLE = "com.ibm.notes.notesviews";
    private static final String PLAIN_CLASS = "com.ibm.notes.notesviews.viewers.AltBrowserViewer";

    private Text address;
    private Composite content;
    /** the registered viewer shown now (null: none, or the plain browser) */
    private IConfigurationElement registered;
    private IAltViewer provider;
    private AsyncStructuredViewer viewer;
    private String url;
    private final Listener loaded = e -> status((e.detail == 1 ? "Loaded " : "Failed to load ") + url);

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new GridLayout(3, false));
        new Label(parent, SWT.NONE).setText("URL:");
        address = new Text(parent, SWT.SINGLE | SWT.BORDER);
        address.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Button plain = new Button(parent, SWT.CHECK);
        plain.setText("Plain browser");
        address.addListener(SWT.DefaultSelection, e -> open(address.getText().trim(), plain.getSelection()));
        content = new Composite(parent, SWT.NONE);
        content.setLayout(new FillLayout());
        GridData data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 3;
        content.setLayoutData(data);
    }

    /** Shows url in the viewer registered for its scheme, or in a plain browser viewer; returns the viewer. */
    public AsyncStructuredViewer open(String url, boolean plainBrowser) {
        this.url = url;
        address.setText(url);
        try {
            if (plainBrowser) {
                if (provider != null || viewer == null) {
                    closeViewer();
                    Class<?> c = Platform.getBundle(PLAIN_BUNDLE).loadClass(PLAIN_CLASS);
                    viewer = (AsyncStructuredViewer) c.getConstructor(Composite.class).newInstance(content);
                    showActions((IContributionItem[]) call("getActions"), (IContributionItem[]) call("getShowActions"));
                }
                call("setURL", url);
            } else {
                IConfigurationElement element = viewerFor(url);
                if (element == null) {
                    status("No viewer for " + url);
                    return null;
                }
                if (!element.equals(registered) || viewer.isDisposed()) {
                    closeViewer();
                    provider = (IAltViewer) element.createExecutableExtension("class");
                    registered = element;
                    viewer = provider.createViewer(content);
                    showActions(provider.getActions(), provider.getShowActions());
                }
                provider.setURL(url);
            }
        } catch (ReflectiveOperationException | CoreException e) {
            throw new IllegalStateException(e);
        }
        viewer.getControl().addListener(1024, loaded);
        content.layout(true, true);
        return viewer;
    }

    private static IConfigurationElement viewerFor(String url) {
        String scheme = url.contains(":") ? url.substring(0, url.indexOf(':')).toLowerCase() : "";
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(POINT)) {
            if (Arrays.asList(e.getAttribute("schemes").split(" ")).contains(scheme)) return e;
        }
        return null;
    }

    private Object call(String name, Object... args) throws ReflectiveOperationException {
        for (Method m : viewer.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(viewer, args);
        }
        throw new NoSuchMethodException(name);
    }

    private void showActions(IContributionItem[] actions, IContributionItem[] showActions) {
        IActionBars bars = getViewSite().getActionBars();
        fill(bars.getToolBarManager(), actions);
        fill(bars.getMenuManager(), showActions);
        bars.updateActionBars();
    }

    private static void fill(IContributionManager manager, IContributionItem[] items) {
        manager.removeAll();
        if (items != null) for (IContributionItem item : items) if (item != null) manager.add(item);
        manager.update(true);
    }

    private void closeViewer() {
        showActions(null, null);
        if (viewer != null && !viewer.isDisposed()) {
            Control control = viewer.getControl();
            try {
                if (provider != null) {
                    provider.close();
                    provider.dispose();
                } else {
                    call("dispose");
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (control != null && !control.isDisposed()) control.dispose();
        }
        provider = null;
        registered = null;
        viewer = null;
    }

    private void status(String text) {
        getViewSite().getActionBars().getStatusLineManager().setMessage(text);
    }

    @Override
    public void setFocus() {
        address.setFocus();
    }

    @Override
    public void dispose() {
        closeViewer();
        super.dispose();
    }
}
