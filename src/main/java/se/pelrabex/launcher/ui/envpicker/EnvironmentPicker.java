/*
 * Shows a modal dialog with one clickable card for each Environment value and returns the
 * environment whose card was clicked. pickEnvironment blocks inside setVisible(true) because the
 * dialog is modal. A card click stores its environment in selectedEnvironment and hides the
 * dialog, which ends that wait. Closing the window without clicking leaves the field null, so the
 * caller gets null. Each card paints a translucent white shape whose strength follows its mouse
 * tracker's state.
 */
package se.pelrabex.launcher.ui.envpicker;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.launcher.Environment;
import se.pelrabex.launcher.ui.BackgroundPanel;
import se.pelrabex.launcher.ui.chooser.ProgramChooserUI;

public class EnvironmentPicker extends JDialog {

	/**
	 * Returns null when the window is closed without any card being clicked.
	 */
	public static Environment pickEnvironment() {
		EnvironmentPicker ui = new EnvironmentPicker();
		ui.setVisible(true);
		return ui.selectedEnvironment;
	}

	private Environment selectedEnvironment = null;

	private EnvironmentPicker() {
		// Modal with no owner frame, so setVisible(true) in pickEnvironment does not return until
		// the dialog is hidden or disposed.
		super((JFrame) null, true);
		this.setSize(640, 480);
		this.setLocationRelativeTo(null);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setTitle("2c8 Launcher: Select environment");
		this.setLayout(new BorderLayout());

		BackgroundPanel container = new BackgroundPanel();
		this.add(container, BorderLayout.CENTER);
		// One column with 20 px between rows; the growx constraint on each card stretches it to
		// the panel's width.
		container.setLayout(new MigLayout("insets 20, center, wrap 1, fillx, gapy 20", "", ""));
		for (Environment env : Environment.values()) {
			container.add(new EnvCard(env, this::onClick), "growx");
		}
		container.add(new JLabel("<html>You are seeing this dialog because environment.selectable=true in " +
				"AppData/Local/2conciliate/Launcher/settings.properties"));
	}

	/**
	 * Hiding the dialog ends the modal wait, so pickEnvironment can read the field set just
	 * before.
	 */
	private void onClick(Environment env) {
		selectedEnvironment = env;
		setVisible(false);
	}

	private static class EnvCard extends JPanel {

		private final Environment environment;
		private final ProgramChooserUI.MouseStateTracker tracker;

		public EnvCard(Environment env, Consumer<Environment> onClick) {
			setOpaque(false);
			// The tracker's callback passes this card's own environment, so each card reports only
			// its own value.
			this.tracker = new ProgramChooserUI.MouseStateTracker(this, () -> onClick.accept(env));
			this.environment = env;
			// Set before createIcon runs, because the icon is filled with getBackground().
			this.setBackground(env.getBackgroundColor());
			JLabel label = new JLabel();
			label.setText(env.name());
			label.setIcon(createIcon());
			add(label);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		private Icon createIcon() {
			// A 16×16 swatch in the environment's colour, shown beside its name.
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g2 = img.createGraphics();
			g2.setColor(getBackground());
			g2.fillRect(0, 0, img.getWidth(), img.getHeight());
			g2.dispose();
			return new ImageIcon(img);
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Works on a copy so the antialiasing hint and composite do not leak into later
			// painting of child components.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Hover draws the strongest highlight (0.3), resting cards 0.15 and a pressed card the
			// faintest (0.1).
			float alpha = 0f;
			switch (tracker.getState()) {
				case OUT -> alpha = 0.15f;
				case HOVER -> alpha = 0.3f;
				case PRESSED -> alpha = 0.1f;
			}
			// super.paintComponent is not called, so the environment colour never fills the card;
			// it appears only in the icon.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			g2.setColor(Color.WHITE);
			g2.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);
			g2.dispose();
		}
	}
}
