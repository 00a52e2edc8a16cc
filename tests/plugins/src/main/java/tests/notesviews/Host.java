package tests.notesviews;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;
import com.sun.net.httpserver.HttpServer;

import stubs.host.AltViewerView;
import tests.Ui;

/**
 * The host's viewer view as a user drives it, and pages served on 127.0.0.1 (/NAME: a page titled NAME; /slow: late;
 * /frames: with the frames /f1 and /f2).
 */
final class Host implements AutoCloseable {
    final HttpServer server;
    final AltViewerView view;
    /** details of the load-finished events (1024) of the viewers opened here */
    final List<Integer> loads = new CopyOnWriteArrayList<>();
    private final Listener load = e -> loads.add(e.detail);

    Host() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.equals("slow")) pause(3000);
            byte[] body = ("<html><head><title>" + name + "</title></head><body>" + name
                    + (name.equals("frames") ? "<iframe src='/f1'></iframe><iframe src='/f2'></iframe>" : "") + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        view = Ui.ui(() -> {
            IWorkbenchPage page = page();
            for (IViewReference ref : page.getViewReferences()) if (ref.getId().equals(AltViewerView.ID)) page.hideView(ref);
            return (AltViewerView) page.showView(AltViewerView.ID);
        });
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Enters url in the view (plainBrowser: the "Plain browser" box) and listens to the viewer's loads. */
    AsyncStructuredViewer open(String url, boolean plainBrowser) {
        return Ui.ui(() -> {
            AsyncStructuredViewer viewer = view.open(url, plainBrowser);
            if (viewer != null) viewer.getControl().addListener(1024, load);
            return viewer;
        });
    }

    /** Waits for the next load-finished event and returns its detail. */
    int nextLoad(int before) {
        Ui.waitFor(() -> loads.size() > before, 15000);
        return loads.size() > before ? loads.get(before) : 0;
    }

    /** Toolbar action i of the view (0 back, 1 forward, 2 stop, 3 refresh). */
    IAction action(int i) {
        IContributionItem[] items = Ui.ui(() -> view.getViewSite().getActionBars().getToolBarManager().getItems());
        return ((ActionContributionItem) items[i]).getAction();
    }

    IAction menuAction(int i) {
        IContributionItem[] items = Ui.ui(() -> view.getViewSite().getActionBars().getMenuManager().getItems());
        return ((ActionContributionItem) items[i]).getAction();
    }

    /** The entries of a drop-down action's menu, as shown. */
    static MenuItem[] dropDown(IAction action, Control parent) {
        return Ui.ui(() -> {
            Menu menu = action.getMenuCreator().getMenu(parent);
            menu.notifyListeners(SWT.Show, new Event());
            return menu.getItems();
        });
    }

    /** Types url into the viewer's address bar and presses Enter, or with go its Go button. */
    static void type(Control viewer, String url, boolean go) {
        Ui.run(() -> {
            Text address = Ui.all(viewer, Text.class).get(0);
            address.setText(url);
            if (go) {
                Ui.all(viewer, Button.class).get(0).notifyListeners(SWT.Selection, new Event());
            } else {
                Event enter = new Event();
                enter.keyCode = SWT.CR;
                address.notifyListeners(SWT.KeyDown, enter);
            }
        });
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
