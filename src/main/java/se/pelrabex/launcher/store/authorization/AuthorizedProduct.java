/*
 * Pairs a product name with the license key that grants it, plus that grant's string claims. The
 * constructor copies the given claims into its own map, and getClaims returns a read-only view, so
 * callers cannot change the stored claims. Equality and hashing use only the license key and
 * product and ignore claims, so the set built by AuthorizationServer keeps one instance per
 * key-and-product pair.
 */
package se.pelrabex.launcher.store.authorization;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import se.pelrabex.launcher.PrintableName;
import se.pelrabex.launcher.license.LicenseKey;

public class AuthorizedProduct implements PrintableName {
    private static final Logger LOG = Logger.getLogger(AuthorizedProduct.class.getName());

    private final LicenseKey licenseKey;
    private final String product;
    /**
     * Owned copy, filled once in the constructor and only exposed as an unmodifiable view.
     */
    private final Map<String, String> claims = new HashMap<>();

    public AuthorizedProduct(LicenseKey licenseKey, String product, Map<String, String> claims) {
        this.product = Objects.requireNonNull(product);
        this.licenseKey = Objects.requireNonNull(licenseKey);
        this.claims.putAll(Objects.requireNonNull(claims));
    }

    public String getProduct() {
        return product;
    }

    public LicenseKey getLicenseKey() {
        return licenseKey;
    }

    public Map<String, String> getClaims() {
        return Collections.unmodifiableMap(claims);
    }

    @Override
    public String getName() {
        // Formats as "<product>,lic=<key>", using the string that LicenseKey.getLicenseKey
        // returns.
        return String.format("%s,lic=%s", getProduct(), getLicenseKey().getLicenseKey());
    }

    @Override
    public String toString() {
        return "AuthorizedProduct{" +
                "licenseKey=" + licenseKey +
                ", product='" + product + '\'' +
                ", claims='" + claims + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AuthorizedProduct that = (AuthorizedProduct) o;

        if (!licenseKey.equals(that.licenseKey)) return false;
        return product.equals(that.product);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, using the usual multiply-by-31
        // scheme, so equal objects get equal hashes.
        int result = licenseKey.hashCode();
        result = 31 * result + product.hashCode();
        return result;
    }
}
