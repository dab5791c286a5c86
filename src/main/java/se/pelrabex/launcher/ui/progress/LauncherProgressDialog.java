/*
 * Provides an undecorated, always-on-top, modal progress window whose size is taken from its
 * background image. A message label and a progress bar are placed by absolute coordinates near the
 * bottom, and a close icon sits in the top-right corner. Callers drive it through the
 * LauncherProgress methods: start shows it on the event thread, setters update text and the bar,
 * and close hides it. Clicking the close icon only raises a cancel flag that callers poll through
 * isCancelled; it does not hide the window. The volatile closed flag lets close cancel a show that
 * start has queued but not yet run.
 */
package se.pelrabex.launcher.ui.progress;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.pelrabex.launcher.Main;
import se.pelrabex.launcher.ui.LauncherProgress;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LauncherProgressDialog extends JDialog implements LauncherProgress {

	private final BackgroundPanel backgroundPanel = new BackgroundPanel();
	private final JProgressBar progressBar = new JProgressBar();
	private final JLabel textMessage = new JLabel("Downloading resources...");

	private String heading = "";
	private String description = "";
	/**
	 * Written by the close-icon listener on the event thread and read by isCancelled, possibly
	 * from another thread. Nothing resets it, so a cancel is permanent for this instance.
	 */
	private AtomicBoolean userHasCancelled = new AtomicBoolean(false);
	/**
	 * Set by close, so that a show deferred by start and run after close leaves the dialog hidden.
	 */
	private volatile boolean closed;

	private final HiDpiIcon closeIcon = new HiDpiIcon(LauncherProgressDialog.class.getResource("/icons/close.png"));

	/**
	 * Standalone entry that installs the look and feel and shows the dialog. Because the dialog is
	 * modal, setVisible blocks here until it is hidden.
	 */
	public static void main(String[] args) throws Exception {
		Main.installLAF();
		LauncherProgressDialog dialog = new LauncherProgressDialog();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	public LauncherProgressDialog() {
		// Modal with no owner, so setVisible(true) blocks its caller; start defers that call with
		// invokeLater for this reason.
		super((JFrame) null, true);
		initLayout();
	}

	private void initLayout() {
		this.setUndecorated(true);
		this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		this.setAlwaysOnTop(true);

		// The window takes the image's size, and this must happen before the setBounds calls
		// below, which read getWidth() and getHeight().
		var dim = backgroundPanel.getImageDimension();
		this.setSize(dim.width, dim.height);
		this.setLayout(new BorderLayout());
		this.add(backgroundPanel, BorderLayout.CENTER);

		// With no layout manager, every child keeps exactly the bounds set on it.
		backgroundPanel.setLayout(null);

		int PROGRESS_BAR_HEIGHT = 20;
		int LABEL_HEIGHT = 30;
		// With PROGRESS_BAR_HEIGHT 20: bottomMargin = round(12.0) = 12 and labelMargin = round(8.4) = 8.
		// The label top is height-70 and the bar top is height-32.
		int bottomMargin = Math.round(PROGRESS_BAR_HEIGHT * 0.6f);
		int labelMargin = Math.round(bottomMargin * 0.7f);

		textMessage.setBounds(0, getHeight() - PROGRESS_BAR_HEIGHT - bottomMargin - LABEL_HEIGHT - labelMargin, getWidth(), LABEL_HEIGHT);
		textMessage.setHorizontalAlignment(SwingConstants.CENTER);
		// Bottom alignment keeps the text against the gap just above the bar.
		textMessage.setVerticalAlignment(SwingConstants.BOTTOM);
		textMessage.setFont(new Font("SansSerif", Font.PLAIN, 18));
		textMessage.setForeground(Color.WHITE);
		backgroundPanel.add(textMessage);

		progressBar.setBounds(0, getHeight() - PROGRESS_BAR_HEIGHT - bottomMargin, getWidth(), PROGRESS_BAR_HEIGHT);
		progressBar.setValue(50);
		progressBar.setEnabled(true);
		progressBar.setStringPainted(true);
		backgroundPanel.add(progressBar);

		JLabel closeButton = new JLabel(closeIcon);
		int iconMargin = 10;
		// Top-right corner, inset 10 px from the top and right edges.
		closeButton.setBounds(getWidth() - closeIcon.getIconWidth() - iconMargin, iconMargin, closeIcon.getIconWidth(), closeIcon.getIconHeight());
		closeButton.addMouseListener(createCloseButtonListener());
		backgroundPanel.add(closeButton);
	}

	@Override
	public void start() {
		// Cleared so a start after an earlier close shows the dialog again.
		closed = false;
		SwingUtilities.invokeLater(() -> {
			// If close ran after start but before this queued task, the dialog stays hidden.
			if (closed) {
				return;
			}
			setLocationRelativeTo(null);
			setVisible(true);
		});
	}

	@Override
	public void close() {
		// Set before hiding so any show still queued by start sees it and returns.
		closed = true;
		setAlwaysOnTop(false);
		setVisible(false);
	}

	@Override
	public void setHeading(String heading, Icon icon) {
		this.heading = heading;
		// A new heading clears the previous description. For example, after setHeading("X") the
		// label reads "...", and after setDescription("Unpacking") it reads "Unpacking...".
		this.description = "";
		updateText();
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
		updateText();
	}

	private void updateText() {
		textMessage.setText(description + "...");
	}

	@Override
	public void setProgress(int progress) {
		// Any progress value switches the bar back to determinate mode, which also turns its
		// percentage text on again.
		setIndeterminate(false);
		progressBar.setValue(progress);
	}

	@Override
	public void setIndeterminate(boolean indeterminate) {
		progressBar.setIndeterminate(indeterminate);
		progressBar.setStringPainted(!indeterminate);
	}

	@Override
	public boolean isCancelled() {
		return userHasCancelled.get();
	}

	@Override
	public void closeWithError(String title, String message) {
		close();
		// With a null parent the error box is centred on screen and blocks the caller until it is
		// dismissed.
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
	}

	private static class BackgroundPanel extends JPanel {

		private final HiDpiIcon backgroundImage;

		public BackgroundPanel() {
			try {
				// A missing or unreadable image makes constructing the dialog fail with an
				// unchecked exception.
				this.backgroundImage = new HiDpiIcon(getClass().getResource("/backgrounds/progress_background.png"));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		public Dimension getImageDimension() {
			return new Dimension(backgroundImage.getIconWidth(), backgroundImage.getIconHeight());
		}

		@Override
		public void paintComponent(Graphics g) {
			// Drawn at the origin without scaling; the window was sized to the image to match.
			backgroundImage.paintIcon(this, g, 0, 0);
		}
	}

	private MouseListener createCloseButtonListener() {
		return new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Cancels only when the left button is released while still over the icon, so
				// pressing and then dragging away does nothing.
				if (e.getButton() == MouseEvent.BUTTON1) {
					if (((JComponent) e.getSource()).contains(e.getPoint())) {
						userHasCancelled.set(true);
					}
				}
			}
		};
	}
}
