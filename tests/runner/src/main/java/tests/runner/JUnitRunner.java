/*
 * Finds top-level classes in the OSGi bundles listed by a system property whose simple names match
 * a regex, runs them on a JUnit Platform launcher limited to the Jupiter engine, and prints
 * Surefire-like lines while also writing legacy XML reports. run() builds one class selector per
 * match and points the thread context class loader at the first bundle's loader for the run, then
 * restores it. The inner listener raises the outer counters run, failures, errors and skipped as
 * events arrive, and run() reads them after execute returns to set exitCode: 0, 1, or 2 when
 * anything throws.
 */
package tests.runner;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.reporting.legacy.xml.LegacyXmlReportGeneratingListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

/** Runs JUnit 5 (Jupiter) test classes found in the bundles named by -Dtests.bundles, prints Surefire-style lines. */
public class JUnitRunner implements Runnable {
    /**
     * Starts at 2, the same value a crash sets, so a caller reading it before run() completes sees
     * a failure.
     */
    private int exitCode = 2;
    /**
     * Written only by SurefireStyleListener callbacks and read after launcher.execute returns.
     */
    private long run, failures, errors, skipped;

    int exitCode() { return exitCode; }

    @Override
    public void run() {
        String bundles = System.getProperty("tests.bundles", "tests.plugins");
        String include = System.getProperty("tests.include", ".*Test");
        // Made absolute so the report location does not hang on what the workbench process treats
        // as its working directory.
        Path reports = Paths.get(System.getProperty("tests.reportsDir", "target/surefire-reports")).toAbsolutePath();
        ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
        try {
            Files.createDirectories(reports);
            List<org.junit.platform.engine.DiscoverySelector> selectors = new ArrayList<>();
            ClassLoader tccl = null;
            for (String bsn : bundles.split(",")) {
                Bundle b = Platform.getBundle(bsn.trim());
                if (b == null) throw new IllegalStateException("Test bundle not installed: " + bsn);
                // Only the first bundle named supplies the context loader, so engine lookups
                // through it resolve within that bundle's wiring.
                if (tccl == null) tccl = b.adapt(BundleWiring.class).getClassLoader();
                // Searches the bundle recursively; findEntries may return null when nothing
                // matches, hence the null check in the loop.
                Enumeration<URL> e = b.findEntries("/", "*.class", true);
                while (e != null && e.hasMoreElements()) {
                    String p = e.nextElement().getPath();
                    // Nested and anonymous classes have '$' in their file names; they are not
                    // selected on their own.
                    if (p.contains("$")) continue;
                    // Strips the leading '/' and the suffix, e.g. "/a/b/FooTest.class" becomes
                    // "a.b.FooTest".
                    String cn = p.substring(1, p.length() - ".class".length()).replace('/', '.');
                    String simple = cn.substring(cn.lastIndexOf('.') + 1);
                    // matches() needs the whole simple name to match, so ".*Test" takes "FooTest"
                    // but not "FooTests".
                    if (simple.matches(include)) selectors.add(selectClass(b.loadClass(cn)));
                }
            }
            if (tccl != null) Thread.currentThread().setContextClassLoader(tccl);
            LauncherDiscoveryRequest request = LauncherDiscoveryRequestBuilder.request().selectors(selectors).build();
            // Auto-registration is off, so only the Jupiter engine and the two listeners passed to
            // execute take part, whatever ServiceLoader could find.
            Launcher launcher = LauncherFactory.create(LauncherConfig.builder()
                    .enableTestEngineAutoRegistration(false)
                    .enableTestExecutionListenerAutoRegistration(false)
                    .enableLauncherSessionListenerAutoRegistration(false)
                    .enableLauncherDiscoveryListenerAutoRegistration(false)
                    .enablePostDiscoveryFilterAutoRegistration(false)
                    .addTestEngines(new JupiterTestEngine())
                    .build());
            System.out.println("[INFO] -------------------------------------------------------");
            System.out.println("[INFO]  T E S T S (inside the running workbench)");
            System.out.println("[INFO] -------------------------------------------------------");
            // Both listeners get the same events; the XML listener writes report files under the
            // reports directory and prints its own messages to stdout.
            launcher.execute(request, new SurefireStyleListener(),
                    new LegacyXmlReportGeneratingListener(reports, new PrintWriter(System.out)));
            System.out.println("[INFO] ");
            System.out.println("[INFO] Results:");
            System.out.println("[INFO] ");
            String line = String.format("Tests run: %d, Failures: %d, Errors: %d, Skipped: %d", run, failures, errors, skipped);
            System.out.println((failures + errors > 0 ? "[ERROR] " : "[INFO] ") + line);
            System.out.println("[INFO] ");
            // A run with zero tests also ends with exit code 1 below.
            if (run == 0) System.out.println("[ERROR] No tests were executed!");
            exitCode = (run > 0 && failures + errors == 0) ? 0 : 1;
        } catch (Throwable t) {
            // Covers a missing bundle, an unloadable class or a directory that cannot be created.
            t.printStackTrace();
            exitCode = 2;
        } finally {
            // Restores the caller's context loader even after a failure, since the thread belongs
            // to the workbench.
            Thread.currentThread().setContextClassLoader(oldTccl);
        }
    }

    private final class SurefireStyleListener implements TestExecutionListener {
        /**
         * Per class name: run, failures, errors, skipped, and the start time in nanoseconds.
         */
        private final Map<String, long[]> perClass = new ConcurrentHashMap<>(); // run, fail, err, skip, start
        private final Map<String, List<String>> problems = new ConcurrentHashMap<>();

        /**
         * Gives a name only for class-level sources; method-level events give null.
         */
        private String classOf(TestIdentifier id) {
            return id.getSource().filter(ClassSource.class::isInstance).map(s -> ((ClassSource) s).getClassName()).orElse(null);
        }

        @Override
        public void executionStarted(TestIdentifier id) {
            String cn = classOf(id);
            if (cn != null && id.isContainer()) {
                // A repeated start of the same class replaces its earlier counters.
                perClass.put(cn, new long[] {0, 0, 0, 0, System.nanoTime()});
                System.out.println("[INFO] Running " + cn);
            }
        }

        private long[] counters(TestIdentifier id) {
            // Tests are keyed by the class named in their MethodSource, which must match the key
            // put there by executionStarted for their class.
            String cn = id.getSource().map(s -> s instanceof org.junit.platform.engine.support.descriptor.MethodSource
                    ? ((org.junit.platform.engine.support.descriptor.MethodSource) s).getClassName() : null).orElse(null);
            return cn == null ? null : perClass.get(cn);
        }

        @Override
        public void executionSkipped(TestIdentifier id, String reason) {
            // A skipped container adds nothing, since its tests send no events of their own.
            if (!id.isTest()) return;
            // Skipped tests also count as run, as in Surefire totals.
            skipped++; run++;
            long[] c = counters(id); if (c != null) { c[0]++; c[3]++; }
        }

        @Override
        public void executionFinished(TestIdentifier id, TestExecutionResult result) {
            if (id.isTest()) {
                run++;
                long[] c = counters(id);
                if (c != null) c[0]++;
                if (result.getStatus() != TestExecutionResult.Status.SUCCESSFUL) {
                    Throwable t = result.getThrowable().orElse(null);
                    // Only AssertionError counts as a failure; any other throwable, or none,
                    // counts as an error, and an aborted result such as a failed assumption lands
                    // here too.
                    boolean failure = t instanceof AssertionError;
                    if (failure) { failures++; if (c != null) c[1]++; } else { errors++; if (c != null) c[2]++; }
                    System.out.println("[ERROR] " + id.getDisplayName() + "  <<< " + (failure ? "FAILURE!" : "ERROR!"));
                    if (t != null) t.printStackTrace(System.out);
                }
                // Returns so a test never reaches the container branch below.
                return;
            }
            String cn = classOf(id);
            if (cn != null && id.isContainer()) {
                long[] c = perClass.get(cn);
                // A container never seen by executionStarted has no counters and prints no line.
                if (c == null) return;
                // For example, a start of 1,000,000,000 ns and a now of 3,500,000,000 ns give 2.5
                // s.
                double secs = (System.nanoTime() - c[4]) / 1e9;
                boolean bad = c[1] + c[2] > 0 || result.getStatus() != TestExecutionResult.Status.SUCCESSFUL;
                if (result.getStatus() != TestExecutionResult.Status.SUCCESSFUL) {
                    // Raises only the global error total, not c[2], so the class line's counts
                    // omit it while still marked bad.
                    errors++; // class-level failure (e.g. @BeforeAll)
                    result.getThrowable().ifPresent(t -> t.printStackTrace(System.out));
                }
                // Locale.ROOT keeps '.' as the decimal separator whatever the default locale.
                System.out.println((bad ? "[ERROR] " : "[INFO] ") + String.format(java.util.Locale.ROOT,
                        "Tests run: %d, Failures: %d, Errors: %d, Skipped: %d, Time elapsed: %.3f s%s - in %s",
                        c[0], c[1], c[2], c[3], secs, bad ? " <<< FAILURE!" : "", cn));
            }
        }
    }
}
