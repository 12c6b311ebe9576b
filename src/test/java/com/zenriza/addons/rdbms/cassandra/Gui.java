package com.zenriza.addons.rdbms.cassandra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/** Drives dialogs from code on the UI thread, in the event loop of the dialog that the code under test holds open. */
public final class Gui {

    /**
     * Static and reset by each drive, so only one drive may run at a time; only the first failure
     * is kept.
     */
    private static Throwable failure;

    private Gui() {
    }

    /**
     * Runs steps in the event loop of the dialog that open holds open, which they must close; a failure there, or a shell
     * left open, closes every shell and is thrown here.
     */
    public static void drive(Runnable open, Runnable steps) throws Throwable {
        failure = null;
        // Queued before open runs, because open returns only once its dialog is closed; the steps
        // then run inside that dialog's event loop.
        Display.getDefault().asyncExec(guard(() -> {
            steps.run();
            // Any shell still visible after the steps fails the assertion, and guard then disposes
            // every shell, so open returns instead of blocking.
            for (Shell s : Display.getDefault().getShells()) {
                assertTrue(!s.isVisible(), "left open: " + labels(s));
            }
        }));
        open.run();
        if (failure != null) {
            throw failure;
        }
    }

    private static Runnable guard(Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (Throwable t) {
                // A later failure, such as one caused by disposing the shells, never replaces the
                // first one.
                failure = failure == null ? t : failure;
                // Disposing every shell ends the dialog's loop, so open returns and drive can
                // rethrow.
                Arrays.stream(Display.getDefault().getShells()).forEach(Shell::dispose);
            }
        };
    }

    /** Once a visible shell passes the test, gives it to the action, in the event loop then running. */
    public static void whenShell(Predicate<Shell> test, Consumer<Shell> action) {
        Display display = Display.getDefault();
        // Polls every 50 ms, so a handler set up before a click still finds a dialog that the
        // click opens and blocks in; while no shell matches, the polling continues.
        display.timerExec(50, new Runnable() {

            @Override
            public void run() {
                Shell shell = Arrays.stream(display.getShells()).filter(s -> s.isVisible() && test.test(s)).findFirst().orElse(null);
                if (shell == null) {
                    display.timerExec(50, this);
                } else {
                    // Run through guard, so a failure in the action is recorded and closes every
                    // shell, as in drive.
                    guard(() -> action.accept(shell)).run();
                }
            }
        });
    }

    /** The window of the last shell whose data is of that type. */
    public static <T> T window(Class<T> type) {
        Shell[] shells = Display.getDefault().getShells();
        for (int i = shells.length - 1; i >= 0; i--) {
            if (type.isInstance(shells[i].getData())) {
                return type.cast(shells[i].getData());
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The controls of that type under root, depth first. */
    public static <T> List<T> controls(Composite root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Parents come before their children, and siblings keep their order.
        for (Control c : root.getChildren()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Composite) {
                found.addAll(controls((Composite) c, type));
            }
        }
        return found;
    }

    /** The button under root whose data (a dialog's button id) or text is that. */
    public static Button button(Composite root, Object dataOrText) {
        // Data is tried first: an int id boxes to an Integer and matches a dialog button's data,
        // while a String matches the text; no match throws NoSuchElementException.
        return controls(root, Button.class).stream().filter(b -> dataOrText.equals(b.getData()) || dataOrText.equals(b.getText())).findFirst()
            .orElseThrow();
    }

    /** The texts of the labels under root, a line each. */
    public static String labels(Composite root) {
        // Each text ends with a newline; with no labels this gives "".
        return controls(root, Label.class).stream().map(l -> l.getText() + "\n").reduce("", String::concat);
    }

    /** Clicks an enabled button or a tool item. */
    public static void click(Widget w) {
        // A tool item is not a Control, so it is clicked without the enabled check.
        if (w instanceof Control) {
            assertTrue(((Control) w).isEnabled(), w + " is enabled");
        }
        // This calls the listeners directly with a bare event; nothing else that a real click does
        // happens.
        w.notifyListeners(SWT.Selection, new Event());
    }

    /** The field of that name of the object, private or not. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        try {
            // Only the object's own class is searched, so an inherited field fails as an
            // IllegalStateException; a wrong T fails where the caller assigns the result.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
