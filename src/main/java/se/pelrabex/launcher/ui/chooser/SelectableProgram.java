/*
 * Describes one program choice: its product, version and license key. It also holds the showMore
 * display flag that ProgramGridView sets and ProgramView reads. The logo is chosen by product,
 * loaded from a classpath resource on first request and cached on the instance. Products other
 * than the three known ones get a shared fallback logo, and isUnknown marks them so the tile also
 * shows their name. equals is not overridden, so maps keyed by these objects compare by identity.
 */
package se.pelrabex.launcher.ui.chooser;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Set;

import javax.imageio.ImageIO;

import se.pelrabex.launcher.license.LicenseKey;

class SelectableProgram {
    private final String product;
    private final String version;
    private final LicenseKey licenseKey;
    private boolean showMore;
    private boolean showProduct = true;
    /**
     * Filled on the first getLogo call and reused after that.
     */
    private BufferedImage logo;

    public SelectableProgram(String product, String version, LicenseKey licenseKey) {
        this.product = product;
        this.version = version;
        this.licenseKey = licenseKey;
    }

    public String getProduct() {
        return product;
    }

    public String getVersion() {
        return version;
    }

    public LicenseKey getLicenseKey() {
        return licenseKey;
    }

    public Image getLogo() {
        if (logo == null) {
            String resource;
            // Any product outside these three cases, including null-free unknown names such as
            // "manual-maker", falls back to the unknown logo.
            switch (product) {
                case "modeling-tool":
                    resource = "/default-logo/logo-modeling-tool.png";
                    break;
                case "lite":
                    resource = "/default-logo/logo-lite.png";
                    break;
                case "slas":
                    resource = "/default-logo/logo-slas.png";
                    break;
                default:
                    resource = "/default-logo/logo-unknown.png";
            }

            try {
                // If the resource is absent, getResource returns null and ImageIO.read rejects it.
                // The error is rethrown as an unchecked exception that names the resource path.
                logo = ImageIO.read(getClass().getResource(resource));
            } catch (Exception ex) {
                throw new RuntimeException("Missing resource: " + resource, ex);
            }
        }
        return logo;
    }

    public boolean isUnknown() {
        // Matches the three products that have their own logo in getLogo.
        return !Set.of("modeling-tool", "lite", "slas").contains(product);
    }

    public boolean isShowMore() {
        return showMore;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }
}
