/*
 * Serves requested files from a local zip archive instead of the network. Each file's relative
 * path, with backslashes turned into slashes, is looked up as a zip entry and copied into place
 * when the target is missing or its size differs. A file with no entry is passed alone to a
 * DownloaderImpl that has no other installations to borrow from. The returned list holds the paths
 * written or fetched, not those skipped.
 */
package se.pelrabex.launcher.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import se.pelrabex.launcher.ui.LauncherProgress;

public class LocalDownloaderImpl implements Downloader {

    private static final Logger LOG = Logger.getLogger(LocalDownloaderImpl.class.getName());

    private final Path zipFilePath;

    public LocalDownloaderImpl(Path zipFile) {
        this.zipFilePath = zipFile;
    }

    @Override
    public List<Path> download(List<CheckableFile> files, LauncherProgress progress) throws InterruptedException, ShowableException, IOException {
        List<Path> downloaded = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zipFilePath.toFile())) {
            for (CheckableFile cf : files) {
                // Zip entry names use '/', so Windows separators are converted; e.g. "lib\a.jar"
                // becomes "lib/a.jar".
                String name = cf.getRelativePath().toString().replace("\\", "/");
                ZipEntry entry = zipFile.getEntry(name);
                if (entry == null) {
                    LOG.info("Resource not found in zip: " + cf.getRelativePath());
                    // The empty stream means nothing can be borrowed. Each file missing from the
                    // zip starts its own DownloadManager.
                    DownloaderImpl delegate = new DownloaderImpl(() -> Stream.of());
                    // Wrapped in an ArrayList because DownloaderImpl.download removes entries from
                    // the list it gets, and List.of is immutable.
                    List<CheckableFile> filesToDownload = new ArrayList<>(List.of(cf));
                    downloaded.addAll(delegate.download(filesToDownload, progress));
                    continue;
                }
                if (isMissingOrModified(cf, entry)) {
                    Path parent = cf.getAbsolutePath().getParent();
                    if (!Files.isDirectory(parent)) {
                        Files.createDirectories(parent);
                    }
                    LOG.info("Copying " + entry.getName() + " from zip file to " + cf.getAbsolutePath());
                    try (InputStream input = zipFile.getInputStream(entry)) {
                        Files.copy(input, cf.getAbsolutePath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    // The file's recorded modification time comes from the zip entry, not from the
                    // time of the copy.
                    LocalDateTime lastModified = LocalDateTime.ofInstant(entry.getLastModifiedTime().toInstant(), ZoneId.systemDefault());
                    cf.setLastModified(lastModified);
                    downloaded.add(cf.getAbsolutePath());
                } else {
                    LOG.info("Skipping " + entry.getName() + " because it already exists");
                }
            }
        }
        return downloaded;
    }

    private static boolean isDownloadable(CheckableFile cf) {
        // True when the file lists at least one source URI.
        return !cf.getFileURIs().isEmpty();
    }

    /**
     * Decides by existence and size only; e.g. a 1,024-byte file on disk and a 1,024-byte entry
     * count as matching, and directory entries never need copying.
     */
    private static boolean isMissingOrModified(CheckableFile cf, ZipEntry entry) throws IOException {
        if (entry.isDirectory()) {
            return false;
        }
        if (!Files.exists(cf.getAbsolutePath())) {
            return true;
        } else {
            return Files.size(cf.getAbsolutePath()) != entry.getSize();
        }
    }

}
