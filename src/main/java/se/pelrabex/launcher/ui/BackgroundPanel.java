package se.pelrabex.launcher.ui;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * Fills the component with background.png without distortion by cropping the image from its
 * top-left corner to the component's aspect ratio.
 */
public class BackgroundPanel extends JComponent {

	private final BufferedImage backgroundImage;

	public BackgroundPanel() {
		this.backgroundImage = loadBackgroundImage();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The source region of the image to draw
		Rectangle image = new Rectangle(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());

		// The size of the paintable part of the component
		Rectangle screen = new Rectangle(0, 0, getWidth(), getHeight());

		// Calculate the ratio to set the height accordingly
		float screenRatio = (float) getWidth() / getHeight();

		// Match the source region to the aspect ratio of the component
		image.height = Math.round(image.width / screenRatio);

		// If the height would exceed the real image height, shrink the width instead
		if (image.height > backgroundImage.getHeight()) {
			image.width = Math.round(screenRatio * backgroundImage.getHeight());
			image.height = backgroundImage.getHeight();
		}

		// Scale the source region to fill the whole component
		g.drawImage(backgroundImage, screen.x, screen.y, screen.width, screen.height, image.x, image.y, image.width, image.height, null);
	}

	private BufferedImage loadBackgroundImage() {
		try {
			// A missing resource makes the constructor fail.
			return ImageIO.read(getClass().getResource("/background.png"));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

}
