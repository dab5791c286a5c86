/*
 * Tests ProgramStore against a store.json and manifest files written by hand under a JUnit
 * temporary root. All programs share one license key, so manifests live in manifest/<KEY> and
 * installed files in resources/<KEY>/<product>-<version>. The helpers below build the JSON shapes
 * the store reads: resource entries, programs, and the file with its format version. The tests
 * cover three things. A load followed by save must reproduce the same JSON. The store's format
 * version decides whether a store is cleared, kept or left alone. prepare fills in missing
 * resources, either from their URIs or from another installed program's identical file, and
 * records their modified times.
 */
package se.pelrabex.launcher.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.launcher.Context;
import se.pelrabex.launcher.Fixtures;
import se.pelrabex.launcher.TestProgress;
import se.pelrabex.launcher.store.program.Program;

class ProgramStoreTest {

    /**
     * Used in both the store JSON and the folder paths, so entries and files on disk line up.
     */
    static final String KEY = "1000-0000-0000-0000-01";
    /**
     * A timestamp far in the past, written as a resource's last-modified; the third test expects
     * it to be replaced once the file is installed.
     */
    static final String NO_LAST_MODIFIED = "-999999999-01-01T00:00:00";

    @TempDir
    Path root;

    /**
     * One resource-list entry, with the SHA-256 and length of content, a single URI, and
     * content-hash always null.
     */
    static String entry(String path, byte[] content, String uri, String lastModified) throws Exception {
        return String.format("{\"file-hash\":\"%s\",\"file-hash-algorithm\":\"SHA-256\",\"file-size\":%d,\"file-uris\":[\"%s\"],"
                + "\"relative-path\":\"%s\",\"last-modified\":\"%s\",\"content-hash\":null}",
                Fixtures.sha256(content), content.length, uri, path, lastModified);
    }

    /**
     * A program under KEY with the given resource entries, a fixed manifest-last-modified text,
     * and a lite claim set to "true".
     */
    static String program(String product, String version, String... entries) {
        return String.format("{\"license-key\":\"%s\",\"license-key-description\":\"Exempelbolaget AB\",\"product\":\"%s\","
                + "\"version\":\"%s\",\"manifest-last-modified\":\"Mon, 01 Jan 2026\",\"resource-list\":[%s],\"claims\":{\"lite\":\"true\"}}",
                KEY, product, version, String.join(",", entries));
    }

    /**
     * version is the store's format version, which decides in load whether the file is used,
     * cleared or left alone.
     */
    void writeStore(String version, String programs, String runtimes) throws Exception {
        Fixtures.write(root.resolve("store.json"),
                String.format("{\"version\":\"%s\",\"programs\":[%s],\"runtimes\":[%s]}", version, programs, runtimes));
    }

    /**
     * Writes the manifest where the store looks for it: manifest/<KEY>/<product>-<version>.mtmf,
     * with empty arguments.
     */
    void writeManifest(String product, String version, String... resources) throws Exception {
        Fixtures.write(root.resolve("manifest").resolve(KEY).resolve(product + "-" + version + ".mtmf"),
                Fixtures.manifest(product, version, "", resources));
    }

    ProgramStore load() throws Exception {
        return ProgramStore.load(root, "https://lic.vendor.example/portal/api/v2/launcher/registry", new Context(), Fixtures.auth());
    }

    @Test
    void storeWithProgramAndRuntimeLoadsAndSavesBackTheSame() throws Exception {
        byte[] jar = "jar".getBytes(StandardCharsets.UTF_8);
        writeManifest("lite", "5.4.0", Fixtures.resource("lib/app.jar", jar, "https://lic.vendor.example/releases/app.jar"));
        // The runtime's hash and size are those of the 3-byte "jar" content; they only need to
        // survive the round trip unchanged.
        String runtime = String.format("{\"version\":\"17.0.1\",\"urls\":[\"https://lic.vendor.example/runtimes/jdk-17.0.1.zip\"],"
                + "\"file-hash\":\"%s\",\"file-hash-algorithm\":\"SHA-256\",\"size\":3,\"files\":[%s]}",
                Fixtures.sha256(jar), entry("bin/java.exe", jar, "", "2026-01-01T10:00:00"));
        writeStore("2.0", program("lite", "5.4.0", entry("lib/app.jar", jar, "https://lic.vendor.example/releases/app.jar", "2026-01-01T10:00:00")), runtime);
        JsonObject before = Fixtures.json(root.resolve("store.json"));

        ProgramStore store = load();
        Program program = store.getPrograms("lite").iterator().next();
        assertEquals("5.4.0", program.getVersion());
        assertTrue(program.getClaims().hasBooleanClaim("lite"));

        // The file is deleted first, so the comparison proves that save writes the whole store
        // from memory. The two sides are compared as JSON objects, so key order and whitespace do
        // not matter.
        Files.delete(root.resolve("store.json"));
        store.save();
        assertEquals(before, Fixtures.json(root.resolve("store.json")));

        // A null manifest-last-modified must stay null through load and save rather than turning
        // into text.
        writeStore("2.0", program("lite", "5.4.0").replace("\"Mon, 01 Jan 2026\"", "null"), "");
        load().save();
        assertTrue(Fixtures.json(root.resolve("store.json")).getJsonArray("programs").getJsonObject(0).isNull("manifest-last-modified"));
    }

    @Test
    void olderStoreIsClearedAndNewerOnlyKeptWhenCompatible() throws Exception {
        writeManifest("lite", "5.4.0");
        writeStore("1.0", program("lite", "5.4.0"), "");
        // Format 1.0 is older: load returns null and removes both store.json and the manifest
        // folder.
        assertNull(load());
        assertFalse(Files.exists(root.resolve("store.json")));
        assertFalse(Files.exists(root.resolve("manifest")));

        writeManifest("lite", "5.4.0");
        // 2.7 shares the major number of the 2.0 stores above, so it loads with its one program.
        writeStore("2.7", program("lite", "5.4.0"), "");
        assertEquals(1, load().getPrograms(null).size());

        // 3.0 is newer and incompatible: load returns null, but the file stays on disk.
        writeStore("3.0", program("lite", "5.4.0"), "");
        assertNull(load());
        assertTrue(Files.exists(root.resolve("store.json")), "an incompatible newer store is left alone");
    }

    @Test
    void missingResourcesAreDownloadedOrBorrowedAndRecorded() throws Exception {
        byte[] shared = "shared library".getBytes(StandardCharsets.UTF_8);
        byte[] own = "own file".getBytes(StandardCharsets.UTF_8);
        Path source = Fixtures.write(root.resolve("server/own.txt"), "own file");
        // A file URI to a file that does not exist, so lib/shared.jar cannot be downloaded for
        // either program.
        String nowhere = root.resolve("server/missing.jar").toUri().toString();
        writeManifest("slas", "4.0", Fixtures.resource("lib/shared.jar", shared, nowhere));
        writeManifest("lite", "5.4.0", Fixtures.resource("lib/shared.jar", shared, nowhere),
                Fixtures.resource("own.txt", own, source.toUri().toString()));
        // slas's installed copy matches the hash lite expects, so it is the only source from which
        // lite can get shared.jar.
        Fixtures.write(root.resolve("resources").resolve(KEY).resolve("slas-4.0/lib/shared.jar"), "shared library");
        writeStore("2.0", program("slas", "4.0", entry("lib/shared.jar", shared, nowhere, NO_LAST_MODIFIED)) + ","
                + program("lite", "5.4.0", entry("lib/shared.jar", shared, nowhere, NO_LAST_MODIFIED),
                        entry("own.txt", own, source.toUri().toString(), NO_LAST_MODIFIED)), "");

        ProgramStore store = load();
        // prepare returns non-null when all resources are in place. save then writes the modified
        // times that prepare recorded.
        assertNotNull(store.getPrograms("lite").iterator().next().prepare(List.of(), new TestProgress()));
        store.save();

        Path installed = root.resolve("resources").resolve(KEY).resolve("lite-5.4.0");
        assertEquals("shared library", Files.readString(installed.resolve("lib/shared.jar")));
        assertEquals("own file", Files.readString(installed.resolve("own.txt")));
        // Programs keep the order written above, so index 1 is lite and its resource-list index 1
        // is own.txt.
        String recorded = Fixtures.json(root.resolve("store.json")).getJsonArray("programs").getJsonObject(1)
                .getJsonArray("resource-list").getJsonObject(1).getString("last-modified");
        assertNotEquals(NO_LAST_MODIFIED, recorded);
        // The recorded value must match the installed file's modified time in the system zone.
        // Both sides go through LocalDateTime.toString, so differences in formatting are evened
        // out.
        assertEquals(LocalDateTime.ofInstant(Files.getLastModifiedTime(installed.resolve("own.txt")).toInstant(),
                ZoneId.systemDefault()).toString(), LocalDateTime.parse(recorded).toString());
    }
}
