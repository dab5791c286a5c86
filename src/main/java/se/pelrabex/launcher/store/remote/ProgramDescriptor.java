/*
 * Holds the registry's answer for one licensed product: the license key, the product, its version,
 * its manifest URL and last-modified text, and the claims. RemoteRegistry builds it and passes the
 * caller's key and claims through unchanged.
 */
package se.pelrabex.launcher.store.remote;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.launcher.PrintableName;
import se.pelrabex.launcher.license.LicenseKey;

public class ProgramDescriptor implements PrintableName {

	private final LicenseKey licenseKey;
	private final String product;
	private final String version;
	private final String manifestURL;
	private final String manifestLastModified;
	/**
	 * Filled by putAll in the constructor, so later changes to the caller's map do not reach this
	 * descriptor. A null claims argument makes putAll throw.
	 */
	private final Map<String, String> claims = new HashMap<>();
	
	public ProgramDescriptor(LicenseKey licenseKey, String product, String version, String manifestURL, String manifestLastModified, Map<String, String> claims) {
		this.licenseKey = licenseKey;
		this.product = product;
		this.version = version;
		this.manifestURL = manifestURL;
		this.manifestLastModified = manifestLastModified;
		this.claims.putAll(claims);
	}

	public LicenseKey getLicenseKey() {
		return licenseKey;
	}

	public String getProduct() {
		return product;
	}

	public String getVersion() {
		return version;
	}

	public String getManifestURL() {
		return manifestURL;
	}

	public String getManifestLastModified() {
		return manifestLastModified;
	}
	
	public Map<String, String> getClaims() {
		// A read-only view of the internal copy: it follows that map, but callers cannot modify
		// it.
		return Collections.unmodifiableMap(claims);
	}

	@Override
	public String toString() {
		return "ProgramDescriptor{" + "licenseKey=" + licenseKey + ", product='" + product + "', version='" + version + "', manifestURL='" + manifestURL + "', manifestLastModified='" + manifestLastModified + "', claims='" + claims + "\'}";
	}

	@Override
	public String getName() {
		// Needs a non-null license key. For example, product "editor", version "2.0" and key text
		// "K1" give "editor,ver=2.0,lic=K1".
		return String.format("%s,ver=%s,lic=%s", getProduct(), getVersion(), getLicenseKey().getLicenseKey());
	}
	
}
