/*
 * Describes one file the launcher can download or check out: its expected whole-file hash, an
 * optional content hash, its size, its download URIs, and its place under a root directory, plus a
 * last-modified timestamp. Instances come from fromFile for downloads, from fromResource for
 * manifest resources, or from load reading JSON that save wrote. isModified compares the disk copy
 * first by existence and size, then by timestamp, and only then by hash, and may update the stored
 * timestamp. equalsContent compares two descriptions by size and hash without touching the disk.
 */
package se.pelrabex.launcher.store;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.launcher.common.hash.ContentHash;
import se.pelrabex.launcher.common.hash.ContentHashAlgorithm;
import se.pelrabex.launcher.common.hash.FileHash;
import se.pelrabex.launcher.common.hash.FileHashAlgorithm;
import se.pelrabex.launcher.common.manifest.AppManifest;

/**
 * This class describes a resource (i.e. a file) and has the current state and
 * where to find and store it locally. Only the last-modified value can change.
 * The last-modified value always has the same time zone as the current system
 * because even though we save it to the database we check out to disk and set
 * the last-modified attribute in an operating system specific manner. That
 * means that as long as the DB file is kept intact it is as if it has a
 * constant time zone. If the DB is moved, then perhaps the time zone or the
 * timestamps will change.
 *
 */
public class CheckableFile {

    /**
     * Hash of the complete file; isFileHashCorrect recomputes it with the same algorithm to detect
     * corruption.
     */
    private final FileHash fileHash;
    /**
     * Empty for instances from fromFile; filled from the manifest or JSON otherwise, and preferred
     * by equalsContent when present.
     */
    private final Optional<ContentHash> contentHash;
    /**
     * Expected byte count, compared with Files.size as the cheap first check in isModified.
     */
    private final long fileSize;
    private final List<URI> fileURIs;
    private final Path relativePath;
    private final Path absolutePath;
    /**
     * The only mutable field, changed by isModified after a successful hash check or by subclasses
     * through setLastModified; it holds local time in the system default zone.
     */
    private LocalDateTime lastModified;

    /**
     * This is for downloading, i.e. there is a file on disk from another
     * version or it is a new file.
     */
    public static CheckableFile fromFile(FileHash fileHash, long fileSize,
            List<URI> fileURIs, Path absolutePath, Path relativePath, LocalDateTime lastModified) {
        // Both paths are stored as given; their relation to each other is not checked here, unlike
        // fromResource.
        return new CheckableFile(fileHash, fileSize, fileURIs, absolutePath, relativePath, lastModified);
    }

    /**
     * This is for checking out resources from the in-memory store database to
     * disk.
     */
    public static CheckableFile fromResource(Path root, AppManifest.Resource resource, LocalDateTime lastModified) {
        // The absolute path is derived from root and the resource's relative path, and
        // construction throws if it falls outside root.
        return new CheckableFile(root, resource, lastModified);
    }

    private CheckableFile(FileHash fileHash, long fileSize,
            List<URI> fileURIs, Path absolutePath, Path relativePath, LocalDateTime lastModified) {
        this.fileHash = Objects.requireNonNull(fileHash);
        this.contentHash = Optional.empty(); // Not yet calculated!
        this.fileSize = fileSize;
        this.fileURIs = Objects.requireNonNull(fileURIs);
        this.relativePath = Objects.requireNonNull(relativePath);
        this.absolutePath = Objects.requireNonNull(absolutePath);
        this.lastModified = Objects.requireNonNull(lastModified);
    }

    /**
     * Example of the root check: root /apps/x with relative path ../y/a.jar resolves to
     * /apps/x/../y/a.jar, which normalizes to /apps/y/a.jar, does not start with /apps/x, and so
     * throws.
     */
    private CheckableFile(Path root, AppManifest.Resource resource, LocalDateTime lastModified) {
        this.fileHash = resource.getFileHash();
        this.contentHash = resource.getContentHash();
        this.fileSize = resource.getFileSize();
        this.fileURIs = resource.getURIs();
        this.absolutePath = root.resolve(resource.getRelativePath());
        this.relativePath = resource.getRelativePath();
        this.lastModified = Objects.requireNonNull(lastModified);

        // A relative path that is itself absolute resolves to itself, and one whose ".." segments
        // climb above root leaves it once normalized; both fail this check.
        if (!absolutePath.normalize().startsWith(root.normalize())) {
            throw new RuntimeException(String.format("Relative path (%s) must be inside root (%s)",
                    relativePath, root));
        }
    }

    /**
     * Used by load only; values are stored as passed, and only lastModified is null-checked.
     */
    private CheckableFile(FileHash fileHash, Optional<ContentHash> contentHash, long fileSize,
            List<URI> fileURIs, Path relativePath, Path absolutePath, LocalDateTime lastModified) {
        this.fileHash = fileHash;
        this.contentHash = contentHash;
        this.fileSize = fileSize;
        this.fileURIs = fileURIs;
        this.relativePath = relativePath;
        this.absolutePath = absolutePath;
        this.lastModified = Objects.requireNonNull(lastModified);
    }

    /**
     * Reads back the keys save writes, and the absolute path is re-resolved against the root given
     * here, so the same JSON can be loaded under another root; a missing or mistyped required key
     * makes the jakarta.json getter throw.
     */
    public static CheckableFile load(JsonObject json, Path root) {
        FileHash fileHash = new FileHash(new FileHashAlgorithm(json.getString("file-hash-algorithm")),
                json.getString("file-hash"));
        long size = json.getJsonNumber("file-size").longValue();
        JsonArray uriList = json.getJsonArray("file-uris");
        // Every array entry must be a JSON string; a malformed URI surfaces as a RuntimeException
        // from createURI.
        List<URI> uris = uriList.stream().
                map(JsonString.class::cast).map(JsonString::getString)
                .map(CheckableFile::createURI).collect(Collectors.toList());
        Path relativePath = Paths.get(json.getString("relative-path"));
        Path absolutePath = root.resolve(relativePath);
        // save always writes content-hash, either as a string or as JSON null; null maps to an
        // empty Optional, and the algorithm key is then never read.
        ContentHash contentHash = json.isNull("content-hash")
                ? null
                : new ContentHash(new ContentHashAlgorithm(json.getString("content-hash-algorithm")),
                        json.getString("content-hash"));
        // Parsed with the same formatter save uses and without a zone, so the stored value comes
        // back unchanged.
        LocalDateTime lastModified = LocalDateTime.parse(json.getString("last-modified"),
                DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        return new CheckableFile(fileHash, Optional.ofNullable(contentHash), size, uris,
                relativePath, absolutePath, lastModified);
    }

    /**
     * Hash values and algorithm names go into separate keys, and the URIs are written as their
     * string forms in list order.
     */
    public JsonObject save() {
        JsonArrayBuilder uriList = Json.createArrayBuilder();
        for (URI uri : fileURIs) {
            uriList = uriList.add(uri.toString());
        }

        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder = builder.add("file-hash", fileHash.getHash()).
                add("file-hash-algorithm", fileHash.getAlgorithm().getAlgorithm()).
                add("file-size", fileSize).
                add("file-uris", uriList).
                add("relative-path", relativePath.toString()).
                add("last-modified", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(lastModified));
        // The algorithm key is written only alongside a present content hash, matching load, which
        // reads it only when content-hash is not null.
        if (contentHash.isPresent()) {
            builder = builder.add("content-hash", contentHash.get().getHash());
            builder = builder.add("content-hash-algorithm", contentHash.get().getAlgorithm().getAlgorithm());
        } else {
            builder = builder.addNull("content-hash");
        }

        return builder.build();
    }

    public final LocalDateTime getLastModified() {
        return lastModified;
    }

    public final Path getAbsolutePath() {
        return absolutePath;
    }

    public Path getRelativePath() {
        return relativePath;
    }

    public List<URI> getFileURIs() {
        return fileURIs;
    }
    
    public URL[] getFileURLs() {
        return fileURIs.stream().map(uri -> {
            try {
                return uri.toURL();
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }).toArray(URL[]::new);
    }

    public FileHash getFileHash() {
        return fileHash;
    }

    public long getSize() {
        return fileSize;
    }

    /**
     * Checks run from cheapest to dearest: a missing file or wrong size counts as modified, a
     * matching timestamp counts as unmodified without hashing, and otherwise the hash decides. Any
     * exception also yields true, so an unreadable file is treated as needing a fresh copy.
     * Example: size matches, the file was touched, the hash still matches, so this returns false
     * and stores the new timestamp, and the next call stops at the timestamp check.
     */
    public boolean isModified() {
        try {
            if (!Files.exists(getAbsolutePath())) {
                return true;
            }

            if (Files.size(getAbsolutePath()) != getSize()) {
                Logger.getLogger(CheckableFile.class.getName()).log(Level.INFO,
                        String.format("Resource is wrong size: '%s'", getAbsolutePath()));
                return true;
            }

            // The null check covers a null stored through setLastModified, which does not reject
            // it.
            LocalDateTime storedLastModified = getLastModified(); // Should always be in ZoneID.systemDefault.
            // The file system instant is converted into the system default zone so it compares
            // like for like with the stored local time.
            LocalDateTime actualLastModified = getLastModified(getAbsolutePath());
            if (storedLastModified != null && storedLastModified.equals(actualLastModified)) {
                // Only trust last modified when the true last modified is known
                return false;
            }

            if (isFileHashCorrect()) {
                // The content is intact, so only last-modified differs; remember the actual value
                setLastModified(actualLastModified); // Side-effect
                return false;
            } else {
                Logger.getLogger(CheckableFile.class.getName()).log(Level.INFO,
                        String.format("Resource is corrupt: '%s'", getAbsolutePath()));
                return true;
            }
        } catch (Exception ex) {
            Logger.getLogger(CheckableFile.class.getName()).log(Level.SEVERE,
                    String.format("Failed to check if resource '%s' was modified on disk",
                            getAbsolutePath()), ex);
            return true;
        }
    }

    /**
     * Sizes must match first. If this side has a content hash, it is compared with the other's
     * Optional, so an other without one gives false; otherwise the file hashes are compared even
     * if the other has a content hash, so the result can depend on which side calls.
     */
    public boolean equalsContent(CheckableFile other) {
        if (getSize() != other.getSize()) {
            return false;
        }

        if (contentHash.isPresent()) {
            return contentHash.equals(other.contentHash);
        }

        // Without a content hash, fall back to the file hash
        return fileHash.equals(other.fileHash);
    }

    @Override
    public String toString() {
        return "CheckableFile{" + "fileURIs=" + fileURIs
                + ", lastModified=" + lastModified
                + '}';
    }

    /**
     * Only the two hash fields feed the hash, a subset of what equals compares, so equal instances
     * always share a hash code and timestamp updates leave it unchanged.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(this.fileHash);
        hash = 71 * hash + Objects.hashCode(this.contentHash);
        return hash;
    }

    /**
     * All seven fields take part, including lastModified, so the timestamp update in isModified
     * can make a previously equal instance unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CheckableFile other = (CheckableFile) obj;
        if (this.fileSize != other.fileSize) {
            return false;
        }
        if (!Objects.equals(this.fileHash, other.fileHash)) {
            return false;
        }
        if (!Objects.equals(this.contentHash, other.contentHash)) {
            return false;
        }
        if (!Objects.equals(this.fileURIs, other.fileURIs)) {
            return false;
        }
        if (!Objects.equals(this.relativePath, other.relativePath)) {
            return false;
        }
        if (!Objects.equals(this.absolutePath, other.absolutePath)) {
            return false;
        }
        if (!Objects.equals(this.lastModified, other.lastModified)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the entire file on disk to recompute its hash, so the cost grows with file size; I/O
     * errors propagate to isModified's catch.
     */
    private boolean isFileHashCorrect() throws IOException {
        FileHashAlgorithm algorithm = fileHash.getAlgorithm();
        FileHash actualHash = algorithm.createHash(absolutePath);
        return fileHash.equals(actualHash);
    }

    /**
     * Unlike the constructors, this setter does not reject null.
     */
    protected void setLastModified(LocalDateTime lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Static helper for the timestamp on disk, told apart from the instance getter by its Path
     * parameter.
     */
    private static LocalDateTime getLastModified(Path path) throws IOException {
        FileTime ft = Files.getLastModifiedTime(path);
        return LocalDateTime.ofInstant(ft.toInstant(), ZoneId.systemDefault());
    }
    
    /**
     * Wraps the checked exception in an unchecked one so the method can be used inside the stream
     * in load.
     */
    private static URI createURI(String uriString) {
        try {
            return new URI(uriString);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }
}
