/*
 * Creates progress dialogs wrapped in a proxy that runs every LauncherProgress call on the Swing
 * event dispatch thread, so worker threads can drive the dialog. Each proxied call waits until the
 * dialog has handled it. isCancelled brings its answer back from the event thread through an
 * AtomicBoolean that it reads after the wait.
 */
package se.pelrabex.launcher.ui.progress;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import se.pelrabex.launcher.ui.LauncherProgress;
import se.pelrabex.launcher.ui.LauncherProgressFactory;

public class LauncherProgressDialogFactory implements LauncherProgressFactory {

	@Override
	public LauncherProgress newInstance() {
		// Each call builds a fresh dialog and proxy; no instance is shared.
		return new LauncherProgressEDTProxy(new LauncherProgressDialog());
	}

	private static class LauncherProgressEDTProxy implements LauncherProgress {
		private final LauncherProgress delegate;

		public LauncherProgressEDTProxy(LauncherProgress delegate) {
			this.delegate = delegate;
		}

		@Override
		public void start() {
			// The dialog's start only queues the show with invokeLater, so this wait ends without
			// blocking on the modal dialog.
			onEDT(() -> delegate.start());
		}

		@Override
		public void close() {
			onEDT(() -> delegate.close());
		}

		@Override
		public void setHeading(String heading, Icon icon) {
			onEDT(() -> delegate.setHeading(heading, icon));
		}

		@Override
		public void setDescription(String description) {
			onEDT(() -> delegate.setDescription(description));
		}

		@Override
		public void setProgress(int progress) {
			onEDT(() -> delegate.setProgress(progress));
		}

		@Override
		public void setIndeterminate(boolean indeterminate) {
			onEDT(() -> delegate.setIndeterminate(indeterminate));
		}

		@Override
		public boolean isCancelled() {
			var result = new AtomicBoolean();
			// The AtomicBoolean serves as a holder the lambda can write to. invokeAndWait has
			// finished before get() runs, so the value read is the delegate's answer.
			onEDT(() -> result.set(delegate.isCancelled()));
			return result.get();
		}

		@Override
		public void closeWithError(String title, String message) {
			onEDT(() -> delegate.closeWithError(title, message));
		}

		private static void onEDT(Runnable runnable) {
			// Runs inline when already on the event thread, because invokeAndWait throws an Error
			// if called from that thread.
			if (SwingUtilities.isEventDispatchThread()) {
				runnable.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(runnable);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					// Wraps any exception thrown by the delegate (carried inside
					// InvocationTargetException) in an unchecked exception for the calling thread.
					throw new RuntimeException(e);
				}
			}
		}
	}
}
