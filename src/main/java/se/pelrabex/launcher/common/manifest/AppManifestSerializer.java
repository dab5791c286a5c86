/*
 * Reads a JSON manifest from a stream into an AppManifest in one pass. It checks the format
 * version first, then reads the two hash algorithms, the release, the run settings with their
 * runtime, and the resource list. Each resource's file hash and content hash reuse the
 * manifest-wide algorithms, while the runtime zip names its own algorithm. Any RuntimeException
 * from reading or parsing values becomes an IOException "Invalid manifest", so callers handle a
 * single checked exception.
 */
package se.pelrabex.launcher.common.manifest;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import se.pelrabex.launcher.common.Version;
import se.pelrabex.launcher.common.hash.ContentHash;
import se.pelrabex.launcher.common.hash.ContentHashAlgorithm;
import se.pelrabex.launcher.common.hash.FileHash;
import se.pelrabex.launcher.common.hash.FileHashAlgorithm;

/**
 * Reads .mtmf manifest files: JSON with kebab-case keys and a "format-version" whose major number
 * must be that of CURRENT_VERSION. See the README for an example.
 */
public final class AppManifestSerializer {

    /**
     * Only the major number matters, so "1.7" is accepted and "2.0" is refused.
     */
    public static final Version CURRENT_VERSION = Version.parseVersion("1.0");

    private AppManifestSerializer() {
    }

    public static AppManifest read(InputStream input) throws IOException {
        try {
            JsonObject json = Json.createReader(input).readObject();
            // A missing key, or a value of another JSON type, makes getString throw a
            // RuntimeException, which the catch below turns into "Invalid manifest".
            Version version = Version.parseVersion(json.getString("format-version"));
            if (!CURRENT_VERSION.isCompatible(version)) {
                // Thrown inside the try, but the catch takes only RuntimeException, so this
                // IOException leaves with its own message.
                throw new IOException(String.format("Unsupported manifest format %s, expected %s", version, CURRENT_VERSION));
            }
            FileHashAlgorithm fileAlgorithm = new FileHashAlgorithm(json.getString("file-hash-algorithm"));
            ContentHashAlgorithm contentAlgorithm = new ContentHashAlgorithm(json.getString("content-hash-algorithm"));

            JsonObject r = json.getJsonObject("release");
            // release-notes must be present, even if empty, and each element must be an object
            // with language and text.
            List<AppManifest.ReleaseNotes> notes = r.getJsonArray("release-notes").getValuesAs(JsonObject.class).stream()
                    .map(n -> new AppManifest.ReleaseNotes(n.getString("language"), n.getString("text")))
                    .collect(Collectors.toList());
            // released must parse as an ISO date-time with a zone or offset. Anything else throws
            // DateTimeParseException, a RuntimeException.
            AppManifest.Release release = new AppManifest.Release(r.getString("product"), r.getString("version"),
                    r.getString("title"), notes, ZonedDateTime.parse(r.getString("released")), strings(r.getJsonArray("icons")));

            JsonObject run = json.getJsonObject("run");
            JsonObject jre = run.getJsonObject("jre");
            AppManifest.Jre runtime = new AppManifest.Jre(jre.getString("version"),
                    new FileHash(new FileHashAlgorithm(jre.getString("zip-hash-algorithm")), jre.getString("zip-hash")),
                    jre.getJsonNumber("zip-size").longValue(), uris(jre.getJsonArray("zip-uris")));

            // A type of "jar" makes a jar resource and any other value makes a plain file.
            // content-hash is read whenever the key exists, whatever the type.
            List<AppManifest.Resource> resources = json.getJsonArray("resources").getValuesAs(JsonObject.class).stream()
                    .map(res -> new AppManifest.Resource("jar".equals(res.getString("type")),
                            new FileHash(fileAlgorithm, res.getString("file-hash")),
                            res.containsKey("content-hash")
                                    ? Optional.of(new ContentHash(contentAlgorithm, res.getString("content-hash")))
                                    : Optional.empty(),
                            res.getJsonNumber("file-size").longValue(), uris(res.getJsonArray("uris")),
                            Paths.get(res.getString("relative-path"))))
                    .collect(Collectors.toList());

            // vm-options, arguments and proxy are all required keys of run.
            return new AppManifest(release,
                    new AppManifest.Run(run.getString("vm-options"), run.getString("arguments"), runtime, run.getBoolean("proxy")),
                    resources, fileAlgorithm, contentAlgorithm);
        } catch (RuntimeException ex) {
            throw new IOException("Invalid manifest", ex);
        }
    }

    private static List<String> strings(JsonArray array) {
        return array.getValuesAs(JsonString.class).stream().map(JsonString::getString).collect(Collectors.toList());
    }

    private static List<URI> uris(JsonArray array) {
        // URI.create throws IllegalArgumentException on a malformed string. That exception is
        // caught in read.
        return strings(array).stream().map(URI::create).collect(Collectors.toList());
    }
}
