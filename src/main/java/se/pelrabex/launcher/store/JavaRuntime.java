/*
 * Describes one Java runtime, either builtin (a fixed folder that is never installed or removed)
 * or installed from a zip archive into a folder named by its version. For installable runtimes,
 * load and save convert to and from JSON. findMissingFiles checks the recorded unpacked files and,
 * if needed, asks for the zip to be fetched into a temporary file. downloaded then unpacks it
 * through install, which records a hash, size and modification time for each file, and deletes the
 * archive. The files list is the shared state: empty means not installed, install refills it, and
 * uninstall clears it.
 */
package se.pelrabex.launcher.store;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import se.pelrabex.launcher.Context;
import se.pelrabex.launcher.common.hash.FileHash;
import se.pelrabex.launcher.common.hash.FileHashAlgorithm;
import se.pelrabex.launcher.ui.LauncherProgress;

/**
 * Holds java runtime information.
 *
 */
public class JavaRuntime {

    /**
     * Requires exactly three dot-separated numbers for the whole string, because matches() is
     * used; e.g. "11.0.2" parses, while "17" or "1.8.0_292" do not.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    private final ResourceBundle bundle = ResourceBundle.getBundle("LauncherTranslations");
    private final List<URI> urisToZipFile;
    private final String version;
    /**
     * Folder holding the runtime; for installable runtimes this is allRuntimes resolved with the
     * version, e.g. runtimes/11.0.2.
     */
    private final Path jrePath;
    private final FileHash hashOfZipFile;
    /**
     * -1 for builtin runtimes, which have no archive.
     */
    private final long sizeOfZipFile;
    private final boolean builtin;
    private final Context ctx;

    /**
     * Unpacked files with their recorded hashes; empty means the runtime counts as not installed.
     */
    private final List<CheckableFile> files;

    /**
     * The constructor used for builtin runtimes. They use the given JRE
     * folder and are never installed or uninstalled.
     *
     * @param version just a version string for a builtin runtime.
     */
    public JavaRuntime(String version, Path actualJrePath, Context ctx) {
        this.version = version;
        this.jrePath = actualJrePath;
        builtin = true;
        // Immutable empty lists, since a builtin runtime has no archive and no tracked files.
        files = Collections.EMPTY_LIST;
        urisToZipFile = Collections.EMPTY_LIST;
        hashOfZipFile = null;
        sizeOfZipFile = -1;
        this.ctx = ctx;
    }

    /**
     * Used for creating a new java runtime that needs to be installed. The
     * {@link #downloaded(java.util.List, se.pelrabex.launcher.ui.LauncherProgress)
     * } method must be called after the file has been downloaded.
     *
     * @param version Version string for this runtime.
     * @param uris URIs to the zip file for downloading.
     * @param allRuntimes Path to all installed runtimes.
     * @param ctx Context for the runtime. Used for checking the operation
     * system.
     */
    public JavaRuntime(String version, List<URI> uris, FileHash hashOfZipFile, long sizeOfZipFile, Path allRuntimes, Context ctx) {
        this.version = Objects.requireNonNull(version);
        this.urisToZipFile = Objects.requireNonNull(uris);
        this.jrePath = allRuntimes.resolve(version);
        this.hashOfZipFile = Objects.requireNonNull(hashOfZipFile);
        this.sizeOfZipFile = sizeOfZipFile;
        builtin = false;
        // Starts empty, so a newly created runtime reports itself as not installed until install
        // fills this list.
        files = new ArrayList<>();
        this.ctx = ctx;
    }

    private JavaRuntime(String version, List<URI> uris, List<CheckableFile> files, FileHash hashOfZipFile, long sizeOfZipFile, Path jrePath, Context ctx) {
        this.version = Objects.requireNonNull(version);
        this.urisToZipFile = Objects.requireNonNull(uris);
        // Copied so that later clear and add calls in install and uninstall do not touch the list
        // passed in.
        this.files = new ArrayList<>(files);
        this.jrePath = Objects.requireNonNull(jrePath);
        this.hashOfZipFile = Objects.requireNonNull(hashOfZipFile);
        this.sizeOfZipFile = sizeOfZipFile;
        builtin = false;
        this.ctx = ctx;
    }

    /**
     * Reads the JSON layout written by save. URLs that fail to parse are dropped, so a runtime may
     * end up with fewer URIs than listed. The folder is derived from the version, and each file
     * entry is resolved against it.
     */
    public static JavaRuntime load(JsonObject runtimeJson, Path allRuntimes, Context ctx) {
        JsonArray urlsList = runtimeJson.getJsonArray("urls");
        List<URI> urls = urlsList.stream()
                .map(JsonString.class::cast)
                .map(JsonString::getString)
                .map(JavaRuntime::parseURI)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        JsonArray filesList = runtimeJson.getJsonArray("files");
        String version = runtimeJson.getString("version");
        String fileHash = runtimeJson.getString("file-hash");
        String hashAlgo = runtimeJson.getString("file-hash-algorithm");
        // Read as an int and widened to the long size field.
        long size = runtimeJson.getInt("size");
        Path jrePath = allRuntimes.resolve(version);

        List<CheckableFile> files = filesList.stream()
                .map(JsonObject.class::cast)
                .map(obj -> CheckableFile.load(obj, jrePath))
                .collect(Collectors.toList());
        FileHashAlgorithm algo = new FileHashAlgorithm(hashAlgo);
        return new JavaRuntime(version, urls, files, new FileHash(algo, fileHash), size, jrePath, ctx);
    }

    /**
     * Builtin runtimes are rejected; the keys written here are the ones load reads.
     */
    public JsonObject save() {
        if (builtin) {
            throw new IllegalStateException("can not save builtin runtime");
        }
        JsonArrayBuilder urlsList = Json.createArrayBuilder();
        for (URI url : urisToZipFile) {
            urlsList = urlsList.add(url.toString());
        }

        JsonArrayBuilder filesList = Json.createArrayBuilder();
        for (CheckableFile file : files) {
            filesList = filesList.add(file.save());
        }

        return Json.createObjectBuilder()
                .add("version", getVersion())
                .add("urls", urlsList)
                .add("file-hash", hashOfZipFile.getHash())
                .add("file-hash-algorithm", hashOfZipFile.getAlgorithm().getAlgorithm())
                .add("size", sizeOfZipFile)
                .add("files", filesList)
                .build();
    }

    public boolean isBuiltin() {
        return builtin;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Compares major and minor only, e.g. "11.0.2" is compatible with "11.0.9" but not with
     * "11.1.0"; if either string does not parse, exact string equality decides.
     */
    public boolean isCompatible(String otherVersion) {
        int[] thisVerNum = parseVersion(getVersion());
        int[] otherVerNum = parseVersion(otherVersion);

        if (thisVerNum != null && otherVerNum != null) {
            return thisVerNum[0] == otherVerNum[0] && thisVerNum[1] == otherVerNum[1];
        } else {
            return getVersion().equals(otherVersion);
        }
    }

    private static int[] parseVersion(String version) {
        Matcher matcher = VERSION_PATTERN.matcher(version);
        return matcher.matches()
                ? new int[]{Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3))}
                : null;
    }

    /**
     * Gets the path to the java executable.
     *
     * @return The {@code java} executable path or {@code null} if unsupported
     * operation system.
     */
    public String getExePath() {
        // The operating system check comes from ctx; a relative jrePath is made absolute against
        // the working directory.
        if (ctx.isWindows()) {
            return jrePath.resolve("bin/java.exe").toAbsolutePath().toString();
        } else if (ctx.isNix()) {
            return jrePath.resolve("bin/java").toAbsolutePath().toString();
        } else {
            return null;
        }
    }

    /**
     * Returns at most one entry: the runtime zip, to be downloaded into a new temporary file.
     * Builtin runtimes and systems where ctx.isNix holds always get an empty list, so nothing is
     * fetched or installed for them.
     */
    public List<CheckableFile> findMissingFiles(LauncherProgress progress) throws IOException {
        List<CheckableFile> missingFiles = new ArrayList<>();
        if (isBuiltin() || ctx.isNix()) {
            return missingFiles;
        }

        boolean installed = !files.isEmpty();
        // For an empty files list this returns true at once, without touching progress.
        boolean missing = isMissing(progress);

        if (!installed) {
            Logger.getLogger(JavaRuntime.class.getName()).log(Level.INFO, "Runtime is not installed");
        } else if (missing) {
            Logger.getLogger(JavaRuntime.class.getName()).log(Level.INFO, "Runtime has missing or corrupt files");
        }

        if (!installed || missing) {
            // The temp file is created empty now; its path becomes the download target. The entry
            // uses the file's bare name as relative path and LocalDateTime.MIN as modification
            // time.
            Path runtimeTempFile = Files.createTempFile("runtime-", ".zip");
            missingFiles.add(CheckableFile.fromFile(hashOfZipFile, sizeOfZipFile, urisToZipFile, runtimeTempFile, runtimeTempFile.getFileName(), LocalDateTime.MIN));
        }
        return missingFiles;
    }

    /**
     * Expects the paths a Downloader returned for the list from findMissingFiles.
     */
    public void downloaded(List<Path> files, LauncherProgress progress) throws IOException {
        if (files.isEmpty()) {
            //Runtime is installed correctly already
            return;
        }

        /**
         * Exactly one file, the zip file that the runtime is installed from.
         */
        Path runtimeTempFile = files.get(0);

        // If install throws, the temporary zip is not deleted, because the exception skips the
        // steps below.
        install(runtimeTempFile, progress);

        if (Files.exists(runtimeTempFile)) {
            Files.delete(runtimeTempFile);
        }
    }

    @Override
    public int hashCode() {
        // Uses only the version, which is consistent with equals because equal runtimes always
        // share a version.
        int hash = 7;
        hash = 89 * hash + Objects.hashCode(this.version);
        return hash;
    }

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
        final JavaRuntime other = (JavaRuntime) obj;
        if (this.sizeOfZipFile != other.sizeOfZipFile) {
            return false;
        }
        if (this.builtin != other.builtin) {
            return false;
        }
        if (!Objects.equals(this.version, other.version)) {
            return false;
        }
        if (!Objects.equals(this.urisToZipFile, other.urisToZipFile)) {
            return false;
        }
        if (!Objects.equals(this.jrePath, other.jrePath)) {
            return false;
        }
        if (!Objects.equals(this.hashOfZipFile, other.hashOfZipFile)) {
            return false;
        }
        if (!Objects.equals(this.files, other.files)) {
            return false;
        }
        return true;
    }

    /**
     * Walks the recorded files and advances progress per file, e.g. 4 files give 25, 50, 75 and
     * 100 percent; the first file reporting isModified sets 100 and ends the check.
     */
    private boolean isMissing(LauncherProgress progress) {
        if (files.isEmpty()) {
            return true;
        }

        progress.setDescription(bundle.getString("JavaRuntime.checkingRuntime"));
        progress.setIndeterminate(false);
        for (int i = 0; i < files.size(); i++) {
            CheckableFile file = files.get(i);
            if (file.isModified()) {
                Logger.getLogger(JavaRuntime.class.getName()).log(Level.WARNING,
                        String.format("Runtime file is missing or corrupt: '%s'", file.getRelativePath()));
                progress.setProgress(100);
                return true;
            }

            int percent = Math.round(((float) (i + 1) / files.size()) * 100);
            progress.setProgress(percent);
        }
        return false;
    }

    /**
     * Streams the archive entry by entry, writing each file under jrePath while hashing the same
     * bytes with the algorithm of the zip's own hash. It then records the hash, size, entry name
     * and on-disk modification time as a CheckableFile. Directory entries, whose names end in '/',
     * are skipped, and folders are created from each file's parent.
     */
    private void install(Path jreArchivePath, LauncherProgress progress) throws IOException {
        Logger.getLogger(getClass().getName()).log(Level.INFO, "Unpacking JRE");
        progress.setIndeterminate(true);
        progress.setDescription(bundle.getString("JavaRuntime.unpackingRuntime"));
        // Cleared first so that the records describe only this unpack.
        files.clear();
        FileHashAlgorithm hashAlgorithm = hashOfZipFile.getAlgorithm();
        //Unzip the runtime:
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(jreArchivePath))) {
            // One 1 KiB buffer is reused for every entry.
            byte[] buf = new byte[1024];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // On cancel, nothing stays recorded, so the half-unpacked runtime counts as not
                // installed.
                if (progress.isCancelled()) {
                    files.clear();
                    return;
                }
                if (!entry.getName().endsWith("/")) {
                    // normalize collapses ".." segments before the prefix check below; e.g.
                    // "bin/../../x" ends up outside jrePath and is rejected.
                    Path target = jrePath.resolve(entry.getName()).normalize();
                    // Reject entries that would be written outside the runtime folder
                    if (!target.startsWith(jrePath.normalize())) {
                        throw new IOException("Zip entry outside runtime folder: " + entry.getName());
                    }
                    Path parent = target.getParent();
                    if (!Files.exists(parent)) {
                        Files.createDirectories(parent);
                    }

                    MessageDigest digest = hashAlgorithm.createDigest();
                    try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(target.toFile()))) {
                        int read;
                        // read returns -1 at the end of the current entry, so this loop copies
                        // exactly one file.
                        while ((read = zis.read(buf)) > -1) {
                            output.write(buf, 0, read);
                            digest.update(buf, 0, read);
                        }
                    }
                    // The algorithm object turns the finished digest into the hash string stored
                    // for the file.
                    FileHash hash = new FileHash(hashAlgorithm, hashAlgorithm.toString(digest));
                    // Taken after the stream is closed, so this is the time the file system
                    // recorded for the unpacked file, in the system time zone.
                    LocalDateTime lastModified = LocalDateTime.ofInstant(Files.getLastModifiedTime(target).toInstant(), ZoneId.systemDefault());
                    // No URIs: a damaged unpacked file is repaired only by fetching the whole zip
                    // again through findMissingFiles.
                    files.add(CheckableFile.fromFile(hash, Files.size(target), Collections.EMPTY_LIST, target, Paths.get(entry.getName()), lastModified));
                }
            }
        }
    }

    /**
     * The file records are cleared before deleting, so the runtime counts as not installed even
     * when the deletion fails and is only logged.
     */
    public void uninstall() {
        if (builtin) {
            throw new IllegalStateException("can not uninstall built in JRE");
        }
        files.clear();
        try {
            deleteRecursively(jrePath);
        } catch (IOException ex) {
            Logger.getLogger(JavaRuntime.class.getName()).log(Level.SEVERE, "Failed to uninstall jre: " + jrePath);
        }
    }

    /**
     * Files are deleted as they are visited, and each directory is deleted in postVisitDirectory
     * after its contents, so it is already empty by then.
     */
    private static void deleteRecursively(Path directory) throws IOException {
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                    throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        }
        );
    }

    /**
     * Returns null on bad syntax so that load can filter the entry out.
     */
    private static URI parseURI(String uriText) {
        try {
            return new URI(uriText);
        } catch (URISyntaxException ex) {
            return null;
        }
    }
}
