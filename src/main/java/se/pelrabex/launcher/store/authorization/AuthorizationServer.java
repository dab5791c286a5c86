/*
 * Fetches the list of allowed products through an authorization-server connection and turns each
 * JSON entry into AuthorizedProduct objects, one for each license key found in that entry's
 * permissions. getAuthorizedProducts asks the connection for a JSON array. Each element is then
 * cast to an object, flat-mapped through the per-entry parser, and collected into a set, so
 * entries that are equal by license key and product collapse into one. An entry produces nothing
 * if its url lacks the launch prefix or its asset lies outside the products path.
 */
package se.pelrabex.launcher.store.authorization;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.launcher.license.LicenseKey;

public class AuthorizationServer {
    private static final Logger LOG = Logger.getLogger(AuthorizationServer.class.getName());
    private static final String EXPECTED_ASSET_PREFIX = "/products/";

    private final AuthorizationServerConnection connection;

    public AuthorizationServer(AuthorizationServerConnection connection) {
        this.connection = Objects.requireNonNull(connection);
    }

    public Set<AuthorizedProduct> getAuthorizedProducts() throws IOException {
        JsonArray allowedProductsJson = connection.getAllowedProducts();
        return parseProductsJSON(allowedProductsJson);
    }

    private Set<AuthorizedProduct> parseProductsJSON(JsonArray allowedProductsJson) {
        return allowedProductsJson.stream()
                .map(JsonObject.class::cast)
                .flatMap(this::parseProductJSON)
                .collect(Collectors.toSet());
    }

    /**
     * getString("asset") runs before the url check and throws if "asset" is missing, even for
     * entries that would be skipped. A missing "url" defaults to empty and drops the entry.
     */
    private Stream<AuthorizedProduct> parseProductJSON(JsonObject allowedProdJson) {
        String asset = allowedProdJson.getString("asset");
        if (!allowedProdJson.getString("url", "").startsWith("launch-2c8:")) {
            return Stream.empty();
        }
        List<AuthorizedProduct> products = new ArrayList<>();
        if (asset.startsWith(EXPECTED_ASSET_PREFIX)) {
            // For example, asset "/products/lite/1.2" gives tail "lite/1.2" and product "lite",
            // while "/products/lite" gives "lite" unchanged.
            String tail = asset.substring(EXPECTED_ASSET_PREFIX.length());
            int idx = tail.indexOf("/");
            String product = idx > -1 ? tail.substring(0, idx) : tail;
            JsonObject permissions = allowedProdJson.getJsonObject("permissions");
            if (permissions != null) {
                // Only permission keys matching the license-key pattern yield products, so
                // "claims:<key>" entries are skipped here and read by getClaims. Each key's string
                // value becomes the LicenseKey's second argument.
                for (String licKey : getLicenseKeys(permissions.keySet())) {
                    String companyAndDescription = permissions.getString(licKey);
                    LicenseKey licenseKey = new LicenseKey(licKey, companyAndDescription);
                    products.add(new AuthorizedProduct(licenseKey, product, getClaims(licKey, permissions)));
                }
            }
            return products.stream();
        } else {
            LOG.warning("AS endpoint /users/me/products returned unexpected asset: " + asset);
            return Stream.empty();
        }
    }

    /**
     * The claims string is comma-separated key=value pairs. For example, "a=1,b=2,c" gives {a=1,
     * b=2}, because "c" splits into one part and "x=1=2" would split into three; both are dropped.
     * A missing entry gives "", which yields an empty map.
     */
    private static Map<String, String> getClaims(String licenseKey, JsonObject permissions) {
        Map<String, String> claims = new HashMap<>();
        String encodedList = permissions.getString("claims:" + licenseKey, "");
        for (String pair : encodedList.split(",")) {
            String[] kv = pair.split("=");
            if (kv.length == 2) {
                claims.put(kv[0], kv[1]);
            }
        }
        return claims;
    }


    private static Set<String> getLicenseKeys(Set<String> keys) {
        return keys.stream()
                .filter(AuthorizationServer::isLicenseKey)
                .collect(Collectors.toSet());
    }

    /**
     * matches() requires the whole key to be four groups of four digits plus a final two-digit
     * group, as in "1000-0000-0000-0000-01".
     */
    private static final Pattern LIC_PATTERN = Pattern.compile("\\d{4}-\\d{4}-\\d{4}-\\d{4}-\\d{2}");

    private static boolean isLicenseKey(String key) {
        return LIC_PATTERN.matcher(key).matches();
    }

}
