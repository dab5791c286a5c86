/*
 * Overrides the server request so that getAllowedProducts returns a JSON array parsed from a file
 * under the test resources directory, logging a prominent warning on every call. The result has
 * the same shape that AuthorizationServer parses from the real connection.
 */
package se.pelrabex.launcher.store.authorization;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class MockAuthorizationServerConnection extends AuthorizationServerConnection {
    private static final Logger LOG = Logger.getLogger(MockAuthorizationServerConnection.class.getName());
    private static final Map<String, String> LICENSE_KEYS = Map.of(
            "1000-0000-0000-0000-01", "Exempelbolaget AB: Huvudlicensnyckel",
            "1000-0000-0000-0000-02", "Exempelbolaget AB: Anna med servrar",
            "1000-0000-0000-0000-03", "Exempelbolaget AB: Bertil med servrar",
            "1000-0000-0000-0000-04", "Exempelbolaget AB: Cecilias med servrar",
            "1000-0000-0000-0000-05", "Exempelbolaget AB: Doras med servrar",
            "1000-0000-0000-0000-06", "Exempelbolaget AB: Utan servrar");
    private static final Set<String> PRODUCTS = Set.of("modeling-tool", "lite", "slas");


    @Override
    public JsonArray getAllowedProducts() throws IOException {
        // Logged at warning level on every call, not once per process.
        LOG.warning("""
                *************************************************
                Using mock data for authorized applications.
                DO NOT USE IN PRODUCTION!
                *************************************************""");
        // The path is relative, so it resolves against the working directory and throws
        // IOException if the file is not found there.
        String json = Files.readString(Paths.get("src/test/resources/authorization-json/multiple-license-keys.json"));
        // asJsonArray throws if the file's top-level value is not an array.
        return Json.createReader(new StringReader(json)).read().asJsonArray();

    }


}
