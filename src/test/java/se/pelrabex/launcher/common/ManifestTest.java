/*
 * Parses manifests from text built by Fixtures and checks that manifests compare as values.
 * Parsing must reject a format-version of 2.0 and a manifest holding only its format-version. The
 * second test checks that versions compare by number, are equal across a trailing zero, and are
 * compatible only within a major number.
 */
package se.pelrabex.launcher.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import se.pelrabex.launcher.Fixtures;
import se.pelrabex.launcher.common.manifest.AppManifest;
import se.pelrabex.launcher.common.manifest.AppManifestSerializer;

class ManifestTest {

    /**
     * Parses UTF-8 text through the same serializer the launcher uses for manifest streams.
     */
    static AppManifest read(String text) throws IOException {
        return AppManifestSerializer.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void manifestsAreReadAsValuesAndOnlyInACompatibleFormat() throws Exception {
        String text = Fixtures.manifest("lite", "5.4.0", "-jar app.jar",
                Fixtures.resource("app.jar", new byte[]{1, 2}, "https://lic.vendor.example/releases/app.jar"));
        AppManifest manifest = read(text);
        // Two separate parses compare equal, while changing only the arguments makes them differ,
        // so equality covers the run section.
        assertEquals(read(text), manifest);
        assertEquals("app.jar", manifest.getResources().get(0).getRelativePath().toString());
        assertEquals("17.0.1", manifest.getRun().getJre().getVersion());
        assertNotEquals(manifest, read(text.replace("-jar app.jar", "-jar other.jar")));

        // Changing format-version to 2.0 must fail with IOException, and so must a document
        // holding nothing but the format-version.
        assertThrows(IOException.class, () -> read(text.replace("\"format-version\":\"1.0\"", "\"format-version\":\"2.0\"")));
        assertThrows(IOException.class, () -> read("{\"format-version\":\"1.0\"}"));
    }

    @Test
    void versionsCompareByNumberAndAreCompatibleWithinAMajor() {
        // Components compare as numbers, so 1.10 is above 1.9 even though it sorts lower as text.
        assertTrue(Version.parseVersion("1.10").compareTo(Version.parseVersion("1.9")) > 0);
        // A trailing zero component does not matter: 2 equals 2.0 and hashes the same, so the two
        // are interchangeable as map keys.
        assertEquals(Version.parseVersion("2"), Version.parseVersion("2.0"));
        assertEquals(Version.parseVersion("2").hashCode(), Version.parseVersion("2.0").hashCode());
        // 2.0 accepts 2.9 but not 3.0: compatibility follows the first number.
        assertTrue(Version.parseVersion("2.0").isCompatible(Version.parseVersion("2.9")));
        assertTrue(!Version.parseVersion("2.0").isCompatible(Version.parseVersion("3.0")));
        assertEquals("2.0", Version.parseVersion("2.0").toString());
    }
}
