/*
 * Reports three version numbers: a fixed store database version, the manifest format version taken
 * from the serializer's constant, and the launcher's own version read out of its Maven pom.xml.
 * The launcher version is looked up again on every call, with no caching, and comes from the
 * packaged pom when present or else from a pom.xml in the working directory.
 */
package se.pelrabex.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

import se.pelrabex.launcher.common.Version;
import se.pelrabex.launcher.common.manifest.AppManifestSerializer;

public class Versions {

    /**
     * Parsed anew on every call, so each caller gets its own Version built from the same literal.
     */
    public static Version getStoreDbVersion() {
        return Version.parseVersion("2.0");
    }

    public static Version getManifestFileVersion() {
        return AppManifestSerializer.CURRENT_VERSION;
    }

    /**
     * Any failure along the way (no pom found, a parse error, or a version string parseVersion
     * rejects) is wrapped in an unchecked RuntimeException, so callers must be ready for one.
     */
    public static Version getLauncherVersion() {
        try {
            try (InputStream input = getPOMFile()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(input);
                XPath xpath = XPathFactory.newInstance().newXPath();
                // The XPath is absolute, so only the project's own version element is read, not a
                // parent's version.
                return Version.parseVersion(xpath.evaluate("/project/version/text()", doc));
            }
        } catch (Exception ex) {
            throw new RuntimeException("Failed to load version from pom.xml", ex);
        }
    }

    private static InputStream getPOMFile() throws IOException {
        // This is the classpath location where Maven packaging stores the pom; outside a packaged
        // jar the lookup returns null.
        InputStream input = Settings.class.getResourceAsStream("/META-INF/maven/se.pelrabex/launcher/pom.xml");
        if (input != null) {
            return input;
        }
        Logger.getLogger(Version.class.getName()).log(Level.WARNING, "Reading pom.xml from current directory. This should only happen in development!");
        // Resolved against the working directory; if the file is absent the IOException reaches
        // getLauncherVersion and is rethrown there as a RuntimeException.
        return Files.newInputStream(Paths.get("pom.xml"));
    }
}
