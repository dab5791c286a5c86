/*
 * Contract for a launch progress display: start it, update its heading, description and progress
 * or indeterminate mode, poll isCancelled, then close it normally or with an error.
 */
package se.pelrabex.launcher.ui;

import java.io.Closeable;

import javax.swing.Icon;

public interface LauncherProgress extends Closeable {
	
	void start();
	
	/**
	 * Redeclared without IOException, so try-with-resources needs no catch.
	 */
	@Override
	void close();
	
	void setHeading(String heading, Icon icon);
	
	void setDescription(String description);
	
	void setProgress(int progress);

	void setIndeterminate(boolean indeterminate);
	
	boolean isCancelled();
	
	void closeWithError(String title, String message);
	
}
