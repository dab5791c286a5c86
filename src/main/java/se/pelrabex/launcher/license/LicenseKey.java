/*
 * Value type pairing a key string with a free-text description, where identity is the key alone,
 * so two instances with the same key and different descriptions are equal and hash alike.
 */
package se.pelrabex.launcher.license;

import java.util.Objects;

public class LicenseKey {

    /**
     * Shared instance for local installs; since equality ignores the description, any instance
     * built with the same key string equals it.
     */
    public static final LicenseKey LOCAL_LICENSE = new LicenseKey("0000-0000-0000-0000-00", "Locally installed");
    private final String licenseKey;
    private final String description;

    public LicenseKey(String licenseKey, String description) {
        // The key is required, but the description may be null, and toString then prints it as
        // null.
        this.licenseKey = Objects.requireNonNull(licenseKey);
        this.description = description;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LicenseKey that = (LicenseKey) o;
        return licenseKey.equals(that.licenseKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(licenseKey);
    }

    @Override
    public String toString() {
        return "LicenseKey{"
                + "licenseKey='" + licenseKey + '\''
                + ", description='" + description + '\''
                + '}';
    }
}
