package tests;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/** Test helpers: run code on the workbench's UI thread, and wait for a condition outside it. */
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
}
