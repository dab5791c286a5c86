// Stand-in for the maker's download manager library (se.pelrabex.dlmgr), which cannot be had here.
package se.pelrabex.dlmgr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Downloads its files one after the other on a background thread. Each file is fetched from its
 * URLs in order, checked for size and hash, and then moved to its target.
 */
public class DownloadManager {

    private static final Logger LOG = Logger.getLogger(DownloadManager.class.getName());

    record Download(Path target, String hash, long size, List<URL> urls) {
    }

    private final List<Download> files;
    private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    private final List<CompletedListener> completedListeners = new CopyOnWriteArrayList<>();
    private final CompletableFuture<CompletedEvent.Result> completed = new CompletableFuture<>();
    private volatile boolean aborted;
    private long total;
    private long done;
    private long startNanos;
    private long lastEventNanos;

    DownloadManager(List<Download> files) {
        this.files = files;
    }

    public void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    /**
     * A listener added after the run ended is told at once.
     */
    public void addCompletedListener(CompletedListener listener) {
        completedListeners.add(listener);
        if (completed.isDone()) {
            listener.completed(new CompletedEvent(completed.join()));
        }
    }

    public void removeCompletedListener(CompletedListener listener) {
        completedListeners.remove(listener);
    }

    public CompletableFuture<CompletedEvent.Result> onCompleted() {
        return completed;
    }

    public void abort() {
        aborted = true;
    }

    public void start() {
        Thread thread = new Thread(this::run, "DownloadManager");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        total = files.stream().mapToLong(f -> Math.max(f.size(), 0)).sum();
        startNanos = System.nanoTime();
        CompletedEvent.Result result = CompletedEvent.Result.DOWNLOADED;
        for (Download file : files) {
            if (!download(file)) {
                result = aborted ? CompletedEvent.Result.ABORTED : CompletedEvent.Result.FAILED;
                break;
            }
        }
        if (result == CompletedEvent.Result.DOWNLOADED) {
            progressListeners.forEach(l -> l.progressChanged(new ProgressEvent(100, speed(), Duration.ZERO, true)));
        }
        completed.complete(result);
        CompletedEvent event = new CompletedEvent(result);
        completedListeners.forEach(l -> l.completed(event));
    }

    private boolean download(Download file) {
        long before = done;
        for (URL url : file.urls()) {
            if (aborted) {
                return false;
            }
            done = before;
            Path temp = null;
            try {
                temp = Files.createTempFile(file.target().getParent(), ".download-", ".part");
                MessageDigest digest = file.hash().isEmpty() ? null : digestFor(file.hash());
                try (InputStream input = url.openStream(); OutputStream output = Files.newOutputStream(temp)) {
                    byte[] buf = new byte[16384];
                    for (int read; (read = input.read(buf)) > -1; ) {
                        if (aborted) {
                            return false;
                        }
                        output.write(buf, 0, read);
                        if (digest != null) {
                            digest.update(buf, 0, read);
                        }
                        done += read;
                        progress();
                    }
                }
                if (file.size() >= 0 && Files.size(temp) != file.size()) {
                    throw new IOException(String.format("Expected %d bytes but got %d", file.size(), Files.size(temp)));
                }
                if (digest != null && !HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(file.hash())) {
                    throw new IOException("Hash mismatch");
                }
                Files.move(temp, file.target(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, String.format("Failed to download %s to %s", url, file.target()), ex);
            } finally {
                try {
                    if (temp != null) {
                        Files.deleteIfExists(temp);
                    }
                } catch (IOException ex) {
                    LOG.log(Level.FINE, "Failed to remove " + temp, ex);
                }
            }
        }
        return false;
    }

    /**
     * The algorithm is told by the length of the hex digest.
     */
    private static MessageDigest digestFor(String hex) throws IOException {
        String algorithm = switch (hex.length()) {
            case 32 -> "MD5";
            case 40 -> "SHA-1";
            case 64 -> "SHA-256";
            case 128 -> "SHA-512";
            default -> throw new IOException("Unknown hash length: " + hex.length());
        };
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
    }

    private void progress() {
        long now = System.nanoTime();
        if (now - lastEventNanos < 100_000_000L) {
            return;
        }
        lastEventNanos = now;
        double seconds = Math.max((now - startNanos) / 1e9, 1e-3);
        double bytesPerSecond = done / seconds;
        long left = Math.max(total - done, 0);
        Duration remaining = Duration.ofSeconds(bytesPerSecond > 0 ? (long) (left / bytesPerSecond) : 0);
        int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
        ProgressEvent event = new ProgressEvent(percent, speed(), remaining, false);
        progressListeners.forEach(l -> l.progressChanged(event));
    }

    private String speed() {
        double seconds = Math.max((System.nanoTime() - startNanos) / 1e9, 1e-3);
        return String.format("%.1f MB/s", done / seconds / (1024 * 1024));
    }
}
