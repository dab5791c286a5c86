package se.pelrabex.launcher.common.hash;

/**
 * The algorithm of a content hash, which identifies a jar by its content.
 */
public record ContentHashAlgorithm(String algorithm) {

    public String getAlgorithm() {
        return algorithm;
    }
}
