package se.pelrabex.launcher.common.manifest;

public final class ManifestFileUtil {

    private ManifestFileUtil() {
    }

    /**
     * The manifest file name of a release, e.g. "lite-5.4.0.mtmf".
     */
    public static String getFileName(String product, String version) {
        return String.format("%s-%s.mtmf", product, version);
    }
}
