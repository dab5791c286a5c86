package se.pelrabex.launcher.common.hash;

/**
 * The hex hash of a resource's content and the algorithm that made it.
 */
public record ContentHash(ContentHashAlgorithm algorithm, String hash) {

    public ContentHashAlgorithm getAlgorithm() {
        return algorithm;
    }

    public String getHash() {
        return hash;
    }
}
