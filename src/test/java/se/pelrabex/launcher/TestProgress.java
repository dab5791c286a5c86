/*
 * A LauncherProgress with no display. Heading, description and progress calls do nothing.
 * isCancelled reads a flag the test sets, and closeWithError records the message so a test can
 * assert that nothing failed.
 */
package se.pelrabex.launcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;

import se.pelrabex.launcher.ui.LauncherProgress;

/**
 * A progress without a window; a test cancels it as the close icon would.
 */
public class TestProgress implements LauncherProgress {

    /**
     * volatile because a test may set it on another thread than the one polling isCancelled.
     */
    public volatile boolean cancelled;
    /**
     * A copy-on-write list, so messages added on a worker thread can be read by the test thread
     * without locking.
     */
    public final List<String> errors = new CopyOnWriteArrayList<>();

    @Override
    public void start() {
    }

    @Override
    public void close() {
    }

    @Override
    public void setHeading(String heading, Icon icon) {
    }

    @Override
    public void setDescription(String description) {
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void closeWithError(String title, String message) {
        errors.add(message);
    }
}
