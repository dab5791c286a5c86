/*
 * Asks a registry web service which program version a license key may run and turns the answer
 * into a ProgramDescriptor. getRequiredProgram builds the request URL from the configured
 * endpoint, the license key, the product and the launcher version, sends a GET and parses the JSON
 * body. A non-200 status or an I/O failure becomes a NetworkException. A body that is not JSON, or
 * whose status is not OK, becomes a RegistryServerException with a numeric code. Equality and
 * hashing depend only on the endpoint string.
 */
package se.pelrabex.launcher.store.remote;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonParsingException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.launcher.Versions;
import se.pelrabex.launcher.license.LicenseKey;
import se.pelrabex.launcher.store.NetworkException;

public class RemoteRegistry {

	private static final Logger LOG = Logger.getLogger(RemoteRegistry.class.getName());

	/**
	 * Applied separately to connecting and to reading, so each phase gives up after about one
	 * second.
	 */
	private static final Duration CONNECTION_TIMEOUT = Duration.ofSeconds(1L);

	private final String serviceEndpoint;
	
	public RemoteRegistry(String serviceEndpoint) {
		this.serviceEndpoint = serviceEndpoint;
	}
	
	public ProgramDescriptor getRequiredProgram(LicenseKey licenseKey, String product, Map<String, String> claims) throws NetworkException, RegistryServerException {
		// Built before the try so that the NetworkException can name the URL; a malformed URL
		// surfaces as a RuntimeException from getEndpoint instead.
		URL url = getEndpoint(licenseKey, product);
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout((int) CONNECTION_TIMEOUT.toMillis());
			conn.setReadTimeout((int) CONNECTION_TIMEOUT.toMillis());
			conn.setRequestMethod("GET");
			conn.connect();
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				String responseMessage = conn.getResponseMessage();
				// Thrown as an IOException so that the catch below wraps a bad status the same way
				// as a connection failure.
				throw new IOException(String.format("Server returned status code %s: %s for url %s", responseCode, responseMessage, url));
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
				// The whole body is read into one string so it can be logged word for word if
				// parsing fails.
				String jsonStr = reader.lines().collect(Collectors.joining("\n"));
				JsonObject json;
				try {
					json = Json.createReader(new StringReader(jsonStr)).readObject();
				} catch (JsonParsingException ex) {
					Logger.getLogger(RemoteRegistry.class.getName()).log(Level.SEVERE, String.format("Server did not return json: '%s'", jsonStr));
					throw new RegistryServerException(RegistryServerException.SERVER_NOT_RETURNING_JSON, "Server did not return json");
				}
				// the response is json if we got here
				String status = json.getString("status");
				// On a server-reported failure, the body's message and code are passed on, so
				// callers can compare the code against constants such as
				// NO_PRODUCT_FOR_LICENSE_KEY.
				if (!"OK".equals(status)) {
					// result was not fine
					String message = json.getString("message");
					int code = json.getInt("code");
					throw new RegistryServerException(code, message);
				}
				// result is fine
				JsonObject value = json.getJsonObject("value");
				// All four string fields must be present in value. The license key and claims come
				// from the caller, not from the response.
				return new ProgramDescriptor(licenseKey, value.getString("product"), value.getString("version"), value.getString("manifest-url"), value.getString("manifest-last-modified"), claims);
			}
		} catch (IOException ex) {
			// Covers failures while connecting, checking the status and reading.
			// RegistryServerException is not an IOException, so it propagates unchanged.
			throw NetworkException.createFrom(ex, url);
		}
	}

	private URL getEndpoint(LicenseKey licenseKey, String product) {
		try {
			// Each path and query part is URL-encoded as UTF-8. For example, endpoint "E", key "A
			// B" and product "app" give "E/A+B/app?launcher=" followed by the encoded launcher
			// version.
			return new URL(String.format("%s/%s/%s?launcher=%s", serviceEndpoint, URLEncoder.encode(licenseKey.getLicenseKey(), "UTF-8"), URLEncoder.encode(product, "UTF-8"), URLEncoder.encode(Versions.getLauncherVersion().toString(), "UTF-8")));
		} catch (MalformedURLException | UnsupportedEncodingException ex) {
			// UTF-8 is a standard charset, so in practice only a malformed endpoint ends up here.
			// It is rethrown unchecked, outside the method's declared exceptions.
			throw new RuntimeException("Failed to parse URL", ex);
		}
	}
	
	@Override
	public int hashCode() {
		// Uses only serviceEndpoint, matching equals, so registries with the same endpoint hash
		// alike.
		int hash = 7;
		hash = 73 * hash + Objects.hashCode(this.serviceEndpoint);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RemoteRegistry other = (RemoteRegistry) obj;
		if (!Objects.equals(this.serviceEndpoint, other.serviceEndpoint)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Carries the registry's numeric error code next to the message. Code 10 is raised locally
	 * when the body is not JSON; other codes come from the server's "code" field.
	 */
	public static class RegistryServerException extends Exception {
		public static final int SERVER_NOT_RETURNING_JSON = 10;
		public static final int NO_PRODUCT_FOR_LICENSE_KEY = 101;
		
		private final int code;
		private final String message;

		public RegistryServerException(int code, String message) {
			super(message);
			this.code = code;
			this.message = message;
		}
		
		public int getCode() {
			return code;
		}
		
	}
}
