package se.pelrabex.launcher;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Builds the manifests and sign-in that tests hand to the launcher's own code.
 */
public final class Fixtures {

    /**
     * A program started as "java Hello.java": it writes its arguments, the session token it got,
     * its folder and its proxy host to the file in system property "out".
     */
    public static final String HELLO = """
            public class Hello {
                public static void main(String[] args) throws Exception {
                    java.nio.file.Files.writeString(java.nio.file.Path.of(System.getProperty("out")),
                            String.join(" ", args) + "|" + System.getenv("se.pelrabex.idp.sessionToken")
                            + "|" + System.getProperty("user.dir") + "|" + System.getProperty("http.proxyHost"));
                }
            }
            """;

    private Fixtures() {
    }

    /**
     * Waits for a started program's output.
     */
    public static String awaitOutput(Path out) throws Exception {
        for (int i = 0; i < 300 && !Files.exists(out); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        return Files.readString(out);
    }

    public static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    public static LauncherAuth auth() {
        Context ctx = new Context();
        return LauncherAuth.login(ctx, new Settings(ctx), "test-token", new CompletableFuture<>());
    }

    /**
     * A resource entry of an .mtmf file, downloaded from uri.
     */
    public static String resource(String relativePath, byte[] content, String uri) throws Exception {
        return String.format("{\"type\":\"file\",\"file-hash\":\"%s\",\"file-size\":%d,\"uris\":[\"%s\"],\"relative-path\":\"%s\"}",
                sha256(content), content.length, uri, relativePath);
    }

    /**
     * An .mtmf manifest; jre names a runtime "jre" version with a zip of the given hash and size.
     */
    public static String manifest(String product, String version, String vmOptions, String arguments, String jre,
            String zipHash, long zipSize, String zipUri, String... resources) {
        return String.format("""
                {"format-version":"1.0","file-hash-algorithm":"SHA-256","content-hash-algorithm":"SHA-256",
                 "release":{"product":"%s","version":"%s","title":"%s %s","released":"2026-01-01T00:00:00Z",
                            "release-notes":[],"icons":[]},
                 "run":{"vm-options":"%s","arguments":"%s","proxy":true,
                        "jre":{"version":"%s","zip-hash-algorithm":"SHA-256","zip-hash":"%s","zip-size":%d,"zip-uris":["%s"]}},
                 "resources":[%s]}
                """, product, version, product, version, vmOptions, arguments, jre, zipHash, zipSize, zipUri,
                String.join(",", resources));
    }

    public static String manifest(String product, String version, String arguments, String... resources) {
        return manifest(product, version, "", arguments, "17.0.1", "0".repeat(64), 1, "https://example.invalid/jre.zip", resources);
    }

    /**
     * A local bundle in dir: release.properties, with the given lines added, and hello.zip holding Hello.java,
     * which writes to out.
     */
    public static Path bundle(Path dir, Path out, String runtime, String arguments, String... lines) throws Exception {
        List<String> properties = new ArrayList<>(List.of("product=hello", "version=1.0", "launcher.runtime=" + runtime,
                "launcher.file=hello.zip", "launcher.vmoptions=-Dout=" + out, "launcher.arguments=" + arguments));
        properties.addAll(List.of(lines));
        write(dir.resolve("release.properties"), String.join("\n", properties));
        Files.write(dir.resolve("hello.zip"), Vendor.zip("Hello.java", HELLO));
        return dir;
    }

    public static JsonObject json(Path file) throws Exception {
        try (JsonReader reader = Json.createReader(Files.newBufferedReader(file))) {
            return reader.readObject();
        }
    }

    public static Path write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }
}
