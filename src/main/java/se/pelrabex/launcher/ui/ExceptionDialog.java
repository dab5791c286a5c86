/*
 * Error window for unexpected exceptions: uncaughtException logs the throwable and shows this
 * dialog modally, centred on screen. The constructor picks the headline. A NetworkException is
 * shown as HTML with its message and optional problem and solution sections; anything else gets a
 * generic translated message. The stack trace goes into a hidden text area. Show-more reveals it
 * along with buttons that open the log file and root directory recorded earlier by setFiles. The
 * close button ends the whole process, while closing the window only disposes the dialog.
 */
package se.pelrabex.launcher.ui;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingConstants;

import se.pelrabex.launcher.store.NetworkException;

public class ExceptionDialog extends javax.swing.JDialog {
	
	/**
	 * Loaded for each dialog; a missing bundle or key throws MissingResourceException while the
	 * dialog is being constructed.
	 */
	private final ResourceBundle bundle = ResourceBundle.getBundle("LauncherTranslations");

	/**
	 * Static, so setFiles can record the paths once, before any dialog exists. A null path leaves
	 * the matching button disabled.
	 */
	private static Path logFile;
	private static Path rootDir;
	
	public static void setFiles(Path rootDir, Path logFile) {
		ExceptionDialog.rootDir = rootDir;
		ExceptionDialog.logFile = logFile;
	}
	
	/**
	 * Its signature matches Thread.UncaughtExceptionHandler, so it can be installed as a method
	 * reference. The thread argument is not used.
	 */
	public static void uncaughtException(Thread t, Throwable e) {
		Logger.getLogger(ExceptionDialog.class.getName()).log(Level.SEVERE, "Uncaught exception", e);
		// No owner and modal, so setVisible blocks the calling thread until the dialog is
		// dismissed.
		ExceptionDialog dialog = new ExceptionDialog(null, true, e);
		// Packing again after construction sizes the dialog without the parts the constructor hid.
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
	

	/**
	 * Creates new form ExceptionDialog
	 */
	public ExceptionDialog(Frame parent, boolean modal, Throwable th) {
		// initComponents must run first, because it creates every component used below.
		super(parent, modal);
		initComponents();
		setTitle(bundle.getString("ExceptionDialog.title"));
		if (th instanceof NetworkException) {
			NetworkException ne = (NetworkException) th;
			
			StringBuilder builder = new StringBuilder();
			builder.append("<html>");
			builder.append("<style>");
			builder.append("h1 {font-size: 1.1em; margin: 0;}");
			builder.append("h2 {font-size: 1.0em; margin: 5px 0 0 0;}");
			builder.append("p  {margin: 0;}");
			builder.append("</style>");
			builder.append("<body>");
			
			builder.append("<h1>").append(ne.getMessage()).append("</h1>");
			
			// Each section is added only when its text is non-null, so a NetworkException with
			// neither shows just the heading.
			if (ne.getProblem() != null) {
				builder
					.append(String.format("<h2>%s</h2>", bundle.getString("ExceptionDialog.problem")))
					.append("<p>")
					.append(ne.getProblem())
					.append("</p>");
			}
			
			if (ne.getSolution() != null) {
				builder
					.append(String.format("<h2>%s</h2>", bundle.getString("ExceptionDialog.solution")))
					.append("<p>")
					.append(ne.getSolution())
					.append("</p>");
			}
			
			builder.append("</body>");
			builder.append("</html>");
			
			// Places the text right of the error icon and level with its top, so the multi-line
			// HTML reads downward from the icon.
			label.setHorizontalTextPosition(SwingConstants.RIGHT);
			label.setVerticalTextPosition(SwingConstants.TOP);
			label.setText(builder.toString());
			
		} else {
			label.setText(bundle.getString("ExceptionDialog.message"));
		}
		// Filled in now but stays hidden until show-more is pressed.
		textArea.setText(buildReport(th));
		
		scrollPane.setVisible(false);
		settingsButton.setVisible(false);
		logFileButton.setVisible(false);
		
		// Replaces the English placeholder labels set in initComponents with translated ones.
		closeButton.setText(bundle.getString("ExceptionDialog.close"));
		showMoreButton.setText(bundle.getString("ExceptionDialog.showMore"));
		settingsButton.setText(bundle.getString("ExceptionDialog.settings"));
		logFileButton.setText(bundle.getString("ExceptionDialog.logFile"));
	}

	/**
	 * Returns the printStackTrace text, causes included. A null throwable gives a fixed note; a
	 * failure while printing is logged and gives an empty report.
	 */
	private static String buildReport(Throwable th) {
		if (th == null) {
			return "Exception is null";
		}
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			th.printStackTrace(pw);
			return sw.toString();
		} catch (Exception ex) {
			Logger.getLogger(ExceptionDialog.class.getName()).log(Level.SEVERE, "Failed to create message", ex);
			return "";
		}
	}
	
	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		closeButton = new javax.swing.JButton();
		label = new javax.swing.JLabel();
		showMoreButton = new javax.swing.JButton();
		scrollPane = new javax.swing.JScrollPane();
		textArea = new javax.swing.JTextArea();
		logFileButton = new javax.swing.JButton();
		settingsButton = new javax.swing.JButton();

		// Closing the window only disposes it, unlike the close button, which exits the JVM.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		closeButton.setText("Close");
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				closeButtonActionPerformed(evt);
			}
		});

		label.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/error_32.png"))); // NOI18N
		// A placeholder that the constructor always overwrites.
		label.setText("jLabel3");
		label.setIconTextGap(10);

		showMoreButton.setText("Show more...");
		showMoreButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showMoreButtonActionPerformed(evt);
			}
		});

		textArea.setColumns(20);
		textArea.setRows(5);
		scrollPane.setViewportView(textArea);

		logFileButton.setText("Log file...");
		logFileButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				logFileButtonActionPerformed(evt);
			}
		});

		settingsButton.setText("Settings...");
		settingsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				settingsButtonActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The buttons share one row, where a gap that prefers 63 pixels and can grow pushes
		// show-more and close to the right. The label and scroll pane span the full width.
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(logFileButton)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(settingsButton)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 63, Short.MAX_VALUE)
						.addComponent(showMoreButton)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(closeButton))
					.addComponent(label, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(scrollPane))
				.addContainerGap())
		);
		// The scroll pane prefers 147 pixels of height and takes any extra; the buttons are
		// aligned on their baseline.
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(label)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(closeButton)
					.addComponent(showMoreButton)
					.addComponent(logFileButton)
					.addComponent(settingsButton))
				.addContainerGap())
		);

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
		// Exits with status 255 instead of only closing the dialog.
		System.exit(255);
	}//GEN-LAST:event_closeButtonActionPerformed

	private void showMoreButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showMoreButtonActionPerformed
		// Each button becomes usable only when setFiles supplied the matching path.
		settingsButton.setVisible(true);
		settingsButton.setEnabled(rootDir != null);
		logFileButton.setVisible(true);
		logFileButton.setEnabled(logFile != null);
		scrollPane.setVisible(true);
		// Disabled so that the dialog expands only once.
		showMoreButton.setEnabled(false);
		// Repacks to fit the revealed parts, then recentres because the dialog grew.
		pack();
		setLocationRelativeTo(null);
	}//GEN-LAST:event_showMoreButtonActionPerformed

	private void logFileButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_logFileButtonActionPerformed
		try {
			// Opens the file with the desktop's default application; any failure, including
			// missing desktop support, is only logged.
			Desktop.getDesktop().open(logFile.toFile());
		} catch (Exception ex) {
			Logger.getLogger(ExceptionDialog.class.getName()).log(Level.SEVERE, "Failed to open log file", ex);
		}
	}//GEN-LAST:event_logFileButtonActionPerformed

	private void settingsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_settingsButtonActionPerformed
		try {
			// Opens the root directory through the desktop; any failure is only logged.
			Desktop.getDesktop().open(rootDir.toFile());
		} catch (Exception ex) {
			Logger.getLogger(ExceptionDialog.class.getName()).log(Level.SEVERE, "Failed to open root dir", ex);
		}
	}//GEN-LAST:event_settingsButtonActionPerformed


	// Variables declaration//GEN-BEGIN:variables
	private javax.swing.JButton closeButton;
	private javax.swing.JLabel label;
	private javax.swing.JButton logFileButton;
	private javax.swing.JScrollPane scrollPane;
	private javax.swing.JButton settingsButton;
	private javax.swing.JButton showMoreButton;
	private javax.swing.JTextArea textArea;
	// End of variables declaration//GEN-END:variables
}
