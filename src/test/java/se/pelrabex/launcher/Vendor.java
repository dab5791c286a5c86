/*
 * Test helpers shared by the launcher tests. data() lazily creates one temporary vendor data
 * folder and starts VendorServers on port 443 over it. Callers then publish releases and runtimes
 * by writing files into that folder. answer and click each start a daemon thread that polls the
 * open windows every 100 ms. When a match appears, they act on the event thread: one sets an
 * option-dialog value, the other dispatches a mouse release.
 */
package se.pelrabex.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.stubs.VendorServers;

/**
 * The vendor stand-in on port 443, started once for all tests, serving a temporary data folder,
 * and a hand that answers the launcher's dialogs as a user would.
 */
public final class Vendor {

    /**
     * Null until the first data() call, then the one folder every caller in the JVM shares.
     */
    private static Path data;

    private Vendor() {
    }

    /**
     * Synchronized so that concurrent first calls start the server only once. The field is set
     * only after the server starts, so a failed start leaves it null and the next call tries again
     * with a new folder.
     */
    public static synchronized Path data() throws Exception {
        if (data == null) {
            Path folder = Files.createTempDirectory("vendor-data");
            Files.createDirectories(folder.resolve("releases"));
            Files.createDirectories(folder.resolve("runtimes"));
            // Default runtime for the 17.0.1 version that tests publish without a runtime of their
            // own.
            Files.write(folder.resolve("runtimes/jdk-17.0.1.zip"), zip("bin/java.exe", "not really java"));
            VendorServers.start(folder, 443);
            data = folder;
        }
        return data;
    }

    /**
     * Arguments alternate entry name and content. With ["bin/java.exe", "java 11"], the zip has
     * one entry whose bytes are "java 11" in the platform's default charset.
     */
    public static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Answers the next option dialog with the given title with value, e.g. JOptionPane.OK_OPTION.
     */
    public static void answer(String title, Object value) {
        Thread thread = new Thread(() -> {
            // Polls up to 300 times at 100 ms, about 30 s, then gives up without any signal.
            for (int i = 0; i < 300; i++) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog dialog && dialog.isShowing() && title.equals(dialog.getTitle())) {
                        JOptionPane pane = find(dialog, JOptionPane.class);
                        // setValue runs on the event thread, as Swing components require.
                        SwingUtilities.invokeLater(() -> pane.setValue(value));
                        return;
                    }
                }
                sleep(100);
            }
        });
        // A daemon thread, so a dialog that never appears cannot keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Once a showing window holds a component that matches, releases the left mouse button over it,
     * as a click does.
     */
    public static void click(Predicate<Component> target) {
        Thread thread = new Thread(() -> {
            // Up to 600 polls at 100 ms, about 60 s.
            for (int i = 0; i < 600; i++) {
                for (Window window : Window.getWindows()) {
                    Component found = window.isShowing() ? find(window, target) : null;
                    // A width above 1 waits until the component is laid out, so a match found
                    // before the window is sized is not clicked yet.
                    if (found != null && found.getWidth() > 1) {
                        // Only a left-button release with click count 1 at (1,1) is sent, so the
                        // target must react to the release rather than the press.
                        SwingUtilities.invokeLater(() -> found.dispatchEvent(new MouseEvent(found, MouseEvent.MOUSE_RELEASED,
                                System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
                        return;
                    }
                }
                sleep(100);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Depth-first search that checks the component itself before its children and returns the
     * first match, or null.
     */
    static Component find(Component component, Predicate<Component> target) {
        if (target.test(component)) {
            return component;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component found = find(child, target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T> T find(Component component, Class<T> type) {
        // Returns null when nothing matches, since Class.cast passes null through.
        return type.cast(find(component, type::isInstance));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Wraps the interruption in an unchecked exception so callers inside lambdas need no
            // throws clause.
            throw new RuntimeException(ex);
        }
    }
}
