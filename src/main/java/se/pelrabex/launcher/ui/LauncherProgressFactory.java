/*
 * Supplies LauncherProgress displays through newInstance, leaving the concrete display type to the
 * implementation.
 */
package se.pelrabex.launcher.ui;

public interface LauncherProgressFactory {
	LauncherProgress newInstance();
}
