/*
 * Stand-in for the mail client's application: starts the workbench with the host's main window.
 * Application id: stubs.host.application. A later start on the same workspace hands its arguments to the
 * running host and ends (HostLaunch).
 */
package stubs.host;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class HostApplication implements IApplication {
    @Override
    public Object start(IApplicationContext context) {
        if (HostLaunch.handOver(HostLaunch.launchArgs())) return IApplication.EXIT_OK;
        HostLaunch.listen();
        Display display = PlatformUI.createDisplay();
        try {
            int rc = PlatformUI.createAndRunWorkbench(display, new HostWorkbenchAdvisor());
            return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    @Override
    public void stop() {
        if (!PlatformUI.isWorkbenchRunning()) return;
        IWorkbench workbench = PlatformUI.getWorkbench();
        Display display = workbench.getDisplay();
        display.syncExec(() -> { if (!display.isDisposed()) workbench.close(); });
    }
}
