/*
 * Wraps another registered Eclipse application and acts as the workbench's test harness. start()
 * resolves the wrapped application from a system property, registers itself with the workbench's
 * testable object, then runs the wrapped application, which blocks while the workbench is up. The
 * workbench then calls runTests(), which runs JUnitRunner either on the UI thread or on the
 * calling thread, stores its exit code, and signals testingFinished so the workbench closes and
 * start() returns that code.
 */
package tests.runner;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;

public class UITestApplication implements IApplication, ITestHarness {
    private TestableObject testable;
    /**
     * volatile because runTests() writes it on another thread and start() reads it afterwards.
     */
    private volatile int exitCode = 3; // "tests never ran" unless runTests() completes

    @Override
    public Object start(IApplicationContext context) throws Exception {
        String appId = System.getProperty("tests.application", "stubs.host.application");
        IApplication app = createApplication(appId);
        // The harness must be set before the wrapped application starts, or the workbench has
        // nobody to call runTests() on.
        testable = PlatformUI.getTestableObject();
        testable.setTestHarness(this);
        Object appResult = app.start(context);
        System.out.println("[testrunner] application " + appId + " returned " + appResult + ", test exit code " + exitCode);
        // The wrapped application's own result is only logged; the test exit code is what start()
        // returns.
        return Integer.valueOf(exitCode);
    }

    private static IApplication createApplication(String appId) throws Exception {
        IExtension ext = Platform.getExtensionRegistry().getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, appId);
        if (ext == null) throw new IllegalArgumentException("No application " + appId);
        for (IConfigurationElement el : ext.getConfigurationElements()) {
            for (IConfigurationElement run : el.getChildren("run")) {
                // Uses the first run child of the first element and returns at once.
                return (IApplication) run.createExecutableExtension("class");
            }
        }
        throw new IllegalArgumentException("Application " + appId + " has no <run class>");
    }

    /** Called by the workbench (WorkbenchTestable) in a non-UI thread once startup is complete. */
    @Override
    public void runTests() {
        testable.testingStarting();
        try {
            // Boolean.getBoolean is true only when the property's value equals "true", ignoring
            // case.
            boolean onUiThread = Boolean.getBoolean("tests.useUIThread");
            JUnitRunner runner = new JUnitRunner();
            if (onUiThread) {
                testable.runTest(runner);
            } else {
                runner.run();
            }
            exitCode = runner.exitCode();
        } catch (Throwable t) {
            t.printStackTrace();
            // Same code JUnitRunner uses when it throws.
            exitCode = 2;
        } finally {
            testable.testingFinished(); // closes the workbench -> app.start returns
        }
    }

    @Override
    public void stop() {
    }
}
