// Stand-in for the maker's UI and tools library (se.pelrabex.mt), which cannot be had here.
package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * An icon painted from an image at its own size.
 */
public class HiDpiIcon implements Icon {

    private final BufferedImage image;

    public HiDpiIcon(URL url) {
        try {
            this.image = ImageIO.read(url);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.drawImage(image, x, y, c);
    }

    @Override
    public int getIconWidth() {
        return image.getWidth();
    }

    @Override
    public int getIconHeight() {
        return image.getHeight();
    }
}
