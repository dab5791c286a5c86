/*
 * Holds a parsed release manifest as nested records: release details, how to run the program and
 * with which Java runtime, and the files it needs, plus the two algorithms used to hash its
 * resources. The records only carry data. AppManifestSerializer builds them, and the get methods
 * return the components unchanged. Record equality compares every component, so two manifests are
 * equal only when all nested lists, hashes and paths are equal.
 */
package se.pelrabex.launcher.common.manifest;

import java.net.URI;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import se.pelrabex.launcher.common.hash.ContentHash;
import se.pelrabex.launcher.common.hash.ContentHashAlgorithm;
import se.pelrabex.launcher.common.hash.FileHash;
import se.pelrabex.launcher.common.hash.FileHashAlgorithm;

/**
 * A release of a program: what it is, how it runs and which files it needs. Compared by value.
 */
public record AppManifest(Release release, Run run, List<Resource> resources,
        FileHashAlgorithm fileHashAlgorithm, ContentHashAlgorithm contentHashAlgorithm) {

    public Release getRelease() {
        return release;
    }

    public Run getRun() {
        return run;
    }

    public List<Resource> getResources() {
        return resources;
    }

    /**
     * Keeps version as a plain string, not a Version. released keeps the zone or offset given in
     * the manifest.
     */
    public record Release(String product, String version, String title, List<ReleaseNotes> releaseNotes,
            ZonedDateTime released, List<String> icons) {

        public String getProduct() {
            return product;
        }

        public String getVersion() {
            return version;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Base64-encoded images.
         */
        public List<String> getIcons() {
            return icons;
        }
    }

    public record ReleaseNotes(String language, String text) {
    }

    /**
     * vmOptions and arguments are each a single string, not a list of parts.
     */
    public record Run(String vmOptions, String arguments, Jre jre, boolean proxy) {

        public String getVMOptions() {
            return vmOptions;
        }

        public String getArguments() {
            return arguments;
        }

        public Jre getJre() {
            return jre;
        }

        public boolean isProxy() {
            return proxy;
        }
    }

    /**
     * A Java runtime, downloaded as a zip file.
     */
    public record Jre(String version, FileHash zipFileHash, long zipFileSize, List<URI> zipFileURIs) {

        public String getVersion() {
            return version;
        }

        /**
         * Carries its own algorithm, which is read apart from the manifest-wide file hash
         * algorithm.
         */
        public FileHash getZipFileHash() {
            return zipFileHash;
        }

        public long getZipFileSize() {
            return zipFileSize;
        }

        public List<URI> getZipFileURIs() {
            return zipFileURIs;
        }
    }

    /**
     * A file of the program, at a path relative to its resources folder. Only jars have a content
     * hash.
     */
    public record Resource(boolean jar, FileHash fileHash, Optional<ContentHash> contentHash, long fileSize,
            List<URI> uris, Path relativePath) {

        /**
         * Always gives a jar a content hash. Optional.of throws NullPointerException if
         * contentHash is null.
         */
        public static Resource createJarResource(FileHash fileHash, ContentHash contentHash, long fileSize,
                List<URI> uris, Path relativePath) {
            return new Resource(true, fileHash, Optional.of(contentHash), fileSize, uris, relativePath);
        }

        /**
         * Gives an empty content hash. The canonical constructor can still pair a non-jar with a
         * content hash, as the serializer may do.
         */
        public static Resource createFileResource(FileHash fileHash, long fileSize, List<URI> uris, Path relativePath) {
            return new Resource(false, fileHash, Optional.empty(), fileSize, uris, relativePath);
        }

        public FileHash getFileHash() {
            return fileHash;
        }

        public Optional<ContentHash> getContentHash() {
            return contentHash;
        }

        public long getFileSize() {
            return fileSize;
        }

        public List<URI> getURIs() {
            return uris;
        }

        /**
         * The serializer builds this with Paths.get, so it uses the default file system of the
         * running platform.
         */
        public Path getRelativePath() {
            return relativePath;
        }
    }
}
