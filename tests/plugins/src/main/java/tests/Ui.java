package tests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Test helpers: run code on the workbench's UI thread, wait for a condition outside it, and find and press
 * widgets as a user sees them.
 */
public final class Ui {
    private Ui() {
    }

    public static Display display() {
        return PlatformUI.getWorkbench().getDisplay();
    }

    /** Runs c on the UI thread and returns its result; its exception is thrown here. */
    public static <T> T ui(Callable<T> c) {
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Throwable> err = new AtomicReference<>();
        display().syncExec(() -> {
            try {
                r.set(c.call());
            } catch (Throwable t) {
                err.set(t);
            }
        });
        if (err.get() instanceof RuntimeException re) throw re;
        if (err.get() instanceof Error e) throw e;
        if (err.get() != null) throw new RuntimeException(err.get());
        return r.get();
    }

    public static void run(Runnable r) {
        ui(() -> {
            r.run();
            return null;
        });
    }

    /** Runs the command later on the UI thread (its dialogs block it), in the workbench's current context. */
    public static void command(String id) {
        display().asyncExec(() -> {
            try {
                PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Polls the condition (on the calling thread) until it holds or the time is up; returns its last value. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The widgets of a type under root (root too), in tree order. */
    public static <T> List<T> all(Control root, Class<T> type) {
        return ui(() -> {
            List<T> found = new ArrayList<>();
            if (type.isInstance(root)) found.add(type.cast(root));
            if (root instanceof Composite c) for (Control child : c.getChildren()) found.addAll(all(child, type));
            return found;
        });
    }

    /** Waits for a visible shell that matches; returns it, or null when the time is up. */
    public static Shell shell(Predicate<Shell> match, long millis) {
        Shell[] found = {null};
        waitFor(() -> (found[0] = ui(() -> Arrays.stream(display().getShells())
                .filter(s -> s.isVisible() && match.test(s)).findFirst().orElse(null))) != null, millis);
        return found[0];
    }

    /** Presses the shell's button of that label (as shown, without its mnemonic's '&'). */
    public static void press(Shell shell, String label) {
        run(() -> all(shell, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label)).notifyListeners(SWT.Selection, new Event()));
    }
}
