/*
 * Wraps a MessageDigest algorithm name and hashes whole files with it, giving the result as
 * lowercase hex in a FileHash that also records this algorithm. An unknown name fails only when a
 * digest is first created.
 */
package se.pelrabex.launcher.common.hash;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A MessageDigest algorithm, such as "SHA-256", used to hash whole files.
 */
public record FileHashAlgorithm(String algorithm) {

    public String getAlgorithm() {
        return algorithm;
    }

    public MessageDigest createDigest() {
        try {
            // Each call gets a new digest, so separate hashes share no state.
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            // Turns the checked lookup failure into an unchecked one, so createHash declares only
            // IOException.
            throw new IllegalArgumentException("Unknown hash algorithm: " + algorithm, ex);
        }
    }

    public FileHash createHash(Path file) throws IOException {
        MessageDigest digest = createDigest();
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int read; (read = input.read(buf)) > -1; ) {
                // Feeds only the bytes read in this chunk; the loop ends when read returns -1.
                digest.update(buf, 0, read);
            }
        }
        return new FileHash(this, toString(digest));
    }

    /**
     * Completes the digest and gives it as lowercase hex.
     */
    public String toString(MessageDigest digest) {
        // Calling digest() completes and resets the digest, so each digest passed here should be
        // used for one hash only.
        return HexFormat.of().formatHex(digest.digest());
    }
}
