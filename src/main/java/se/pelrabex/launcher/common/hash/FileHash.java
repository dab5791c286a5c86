package se.pelrabex.launcher.common.hash;

/**
 * The hex hash of a file's bytes and the algorithm that made it.
 */
public record FileHash(FileHashAlgorithm algorithm, String hash) {

    public FileHashAlgorithm getAlgorithm() {
        return algorithm;
    }

    public String getHash() {
        return hash;
    }
}
