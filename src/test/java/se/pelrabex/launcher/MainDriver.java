/*
 * Runs Main on the main thread while a daemon thread works its windows through a scripted list of
 * steps. The steps run one after another. Each waits with Vendor.sleep(100) before each of up to
 * 300 looks for a showing window that matches, then acts on it through the event dispatch thread.
 * A step that never matches prints a line to standard error, and the next step begins. Because the
 * thread is a daemon, it doesn't keep the process alive once Main has finished.
 */
package se.pelrabex.launcher;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Starts Main in a process of its own, with a hand that works its windows as a user would. System
 * property "driver" lists the steps, separated by ';': "answer:TITLE" (OK in an option dialog),
 * "close:TITLE" (the window's close icon), "click:TEXT" (a button or card with that text) and
 * "dump:" (the texts of a showing window to the file in "driver.dump").
 */
public class MainDriver {

    public static void main(String[] args) throws Exception {
        Thread hand = new Thread(() -> {
            // An empty property gives one empty step, which is skipped, as is the empty step after
            // a trailing ';'.
            for (String step : System.getProperty("driver", "").split(";")) {
                if (!step.isEmpty()) {
                    // The action keeps its colon, so "click:Close" splits into "click:" and
                    // "Close". With no colon, indexOf gives -1: the action is empty and matches
                    // nothing.
                    perform(step.substring(0, step.indexOf(':') + 1), step.substring(step.indexOf(':') + 1));
                }
            }
        });
        hand.setDaemon(true);
        hand.start();
        // Main may not have opened its windows when a step starts, which is why each step keeps
        // looking.
        Main.main(args);
    }

    private static void perform(String action, String what) {
        for (int i = 0; i < 300; i++) {
            Vendor.sleep(100);
            for (Window window : Window.getWindows()) {
                if (!window.isShowing()) {
                    continue;
                }
                // Only dialog titles count. Other windows get an empty title, so answer and close
                // never match them by title.
                String title = window instanceof JDialog dialog ? dialog.getTitle() : "";
                if (action.equals("answer:") && what.equals(title)) {
                    JOptionPane pane = Vendor.find(window, JOptionPane.class);
                    // Sets the pane's value to OK on the event thread, as pressing OK would.
                    SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
                    return;
                } else if (action.equals("close:") && what.equals(title)) {
                    SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
                    return;
                } else if (action.equals("dump:")) {
                    // Takes the first showing window in Window.getWindows order, whatever its
                    // title.
                    dump(window);
                    return;
                } else if (action.equals("click:")) {
                    // Matches a button, or a label, whose text is exactly what.
                    Component found = Vendor.find(window, c -> (c instanceof AbstractButton b && what.equals(b.getText()))
                            || (c instanceof JLabel l && what.equals(l.getText())));
                    if (found instanceof AbstractButton button) {
                        SwingUtilities.invokeLater(button::doClick);
                        return;
                    } else if (found != null) {
                        // For a label, the click goes to the label's parent component.
                        Vendor.click(found.getParent()::equals);
                        return;
                    }
                }
            }
        }
        System.err.println("MainDriver: found nothing to " + action + what);
    }

    private static void dump(Window window) {
        List<String> lines = new ArrayList<>();
        // The predicate returns false for every component and is used only to collect lines.
        Vendor.find(window, c -> {
            if (c.isShowing() && c instanceof JLabel l) {
                lines.add("label: " + l.getText());
            } else if (c.isShowing() && c instanceof AbstractButton b) {
                // Marks disabled buttons, giving lines such as "button: Show more... (disabled)"
                // that tests can assert.
                lines.add("button: " + b.getText() + (b.isEnabled() ? "" : " (disabled)"));
            } else if (c.isShowing() && c instanceof JTextArea t) {
                lines.add("text: " + t.getText());
            }
            return false;
        });
        try {
            Files.write(Path.of(System.getProperty("driver.dump")), lines);
        } catch (Exception ex) {
            // perform runs inside a Runnable, which can't throw checked exceptions.
            throw new RuntimeException(ex);
        }
    }
}
