/*
 * Stand-in for the mail client's workbench advisor: the main window with its menu bar (plug-in menus land
 * in the additions group; the File menu is built anew each time it shows; File > Work Offline switches the
 * client's online state) and status line; once it is open, the federated-login start-up items run. At shut
 * down the pop-up parts are closed and the client core, when it was started, is stopped.
 */
package stubs.host;

import com.ibm.rcp.offline.api.manager.OfflineManager;
import com.ibm.workplace.noteswc.menus.NotesMenus;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class HostWorkbenchAdvisor extends WorkbenchAdvisor {
    @Override
    public String getInitialWindowPerspectiveId() {
        return "stubs.host.perspective";
    }

    @Override
    public void postStartup() {
        HostLaunch.runStartupItems();
    }

    /** Pop-up windows (web pages' pop-ups, shown as parts) don't outlive the client: they are closed. */
    @Override
    public boolean preShutdown() {
        for (IWorkbenchWindow window : getWorkbenchConfigurer().getWorkbench().getWorkbenchWindows()) {
            for (IWorkbenchPage page : window.getPages()) {
                for (IViewReference ref : page.getViewReferences()) {
                    if (ref.getId().equals(EmbeddedBrowserView.ID)) page.hideView(ref);
                }
            }
        }
        return true;
    }

    /** The client core, when this run started it, is stopped once the workbench is closed. */
    @Override
    public void postShutdown() {
        HostLaunch.stopCore();
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new WorkbenchWindowAdvisor(configurer) {
            @Override
            public void preWindowOpen() {
                IWorkbenchWindowConfigurer c = getWindowConfigurer();
                c.setInitialSize(new Point(1000, 700));
                c.setShowMenuBar(true);
                c.setShowCoolBar(false);
                c.setShowStatusLine(true);
                c.setTitle("Mail");
            }

            @Override
            public void postWindowOpen() {
                // the client core's commands (run through NotesMenus) are shown on the status line
                IStatusLineManager status = getWindowConfigurer().getActionBarConfigurer().getStatusLineManager();
                Display display = getWindowConfigurer().getWindow().getShell().getDisplay();
                NotesMenus.addCommandListener(id -> {
                    if (!display.isDisposed()) display.asyncExec(() -> status.setMessage(String.format("Client command 0x%08X", id)));
                });
            }

            @Override
            public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer abc) {
                return new ActionBarAdvisor(abc) {
                    @Override
                    protected void makeActions(IWorkbenchWindow window) {
                        register(ActionFactory.QUIT.create(window));
                    }

                    @Override
                    protected void fillMenuBar(IMenuManager menuBar) {
                        MenuManager file = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
                        // as the client's menus, the File menu takes its items' visibility each time it shows
                        file.addMenuListener(IContributionManager::markDirty);
                        file.add(new Action("Work &Offline", IAction.AS_CHECK_BOX) {
                            @Override
                            public void run() {
                                OfflineManager.get().setOnline(!isChecked());
                            }
                        });
                        file.add(getAction(ActionFactory.QUIT.getId()));
                        menuBar.add(file);
                        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
                        MenuManager help = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP);
                        help.add(new AboutAction(getActionBarConfigurer().getWindowConfigurer().getWindow()));
                        menuBar.add(help);
                    }
                };
            }
        };
    }
}
