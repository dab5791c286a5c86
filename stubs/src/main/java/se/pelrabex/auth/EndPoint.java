// Stand-in for the maker's sign-in library (se.pelrabex.auth), which cannot be had here.
package se.pelrabex.auth;

import jakarta.json.Json;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A JSON web service at a base URL, called with a bearer token.
 */
public class EndPoint {

    private final String base;

    public EndPoint(String base) {
        this.base = base;
    }

    public <T> T get(Class<T> type, String path, String token) throws IOException {
        return get(type, path, token, Map.of());
    }

    public <T> T get(Class<T> type, String path, String token, Map<String, String> params) throws IOException {
        String query = params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        URL url = new URL(base + path + (query.isEmpty() ? "" : "?" + query));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Accept", "application/json");
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(String.format("Server returned %d for %s", conn.getResponseCode(), url));
        }
        try (InputStream input = conn.getInputStream(); JsonReader reader = Json.createReader(input)) {
            return type.cast(reader.readValue());
        } catch (ClassCastException ex) {
            throw new IOException("Unexpected answer from " + url, ex);
        }
    }
}
