package se.pelrabex.launcher.store.program;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Claims associated with an authorization/license.
 * All claims are stored as strings; boolean claims are read from their string values.
 */
public class Claims {
    private final Map<String, String> claims = new HashMap<>();

    /**
     * Returns a claims object without any claims.
     *
     * @return Claims
     */
    public static Claims emptyClaims() {
        return new Claims();
    }

    /**
     * Creates claims from a json object. Only string values are kept; other values are skipped.
     *
     * @param json JsonObject
     * @return Claims
     */
    public static Claims fromJson(JsonObject json) {
        Map<String, String> map = new HashMap<>();
        // JSON numbers and booleans are skipped. A claim stored as the JSON literal true is
        // therefore lost, and hasBooleanClaim only sees the string "true".
        for (Map.Entry<String, JsonValue> entry : json.entrySet()) {
            if (entry.getValue() instanceof JsonString) {
                map.put(entry.getKey(), ((JsonString) entry.getValue()).getString());
            }
        }
        return new Claims(map);
    }

    /**
     * Creates Claims from an existing map.
     *
     * @param map Map
     * @return Claims
     */
    public static Claims fromMap(Map<String, String> map) {
        return new Claims(map);
    }

    private Claims() {
    }

    private Claims(Map<String, String> claims) {
        // The map is copied, so later changes to the caller's map do not affect these claims.
        this.claims.putAll(claims);
    }

    /**
     * Returns true if the claim is present with the value "true".
     * The claim values are case-insensitive, i.e. "True", "true", "TRUE", "trUE" will all be
     * treated as true boolean values.
     *
     * @param claim String
     * @return boolean
     */
    public boolean hasBooleanClaim(String claim) {
        // A missing claim reads as "" and gives false. Values such as "yes" or "1" also give
        // false.
        return claims.getOrDefault(claim, "").equalsIgnoreCase("true");
    }

    /**
     * Every value is written as a JSON string, so fromJson(toJson()) keeps all claims. Key order
     * follows HashMap iteration.
     */
    public JsonObject toJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        for (String key : claims.keySet()) {
            builder = builder.add(key, claims.get(key));
        }
        return builder.build();
    }

}
