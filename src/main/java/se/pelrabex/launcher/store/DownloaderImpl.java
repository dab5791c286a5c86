/*
 * Fetches a list of files for the launcher. It first copies any file whose content already exists
 * unmodified in another installation, taken from the stream the constructor's supplier yields, and
 * hands the rest to a DownloadManager. download drives the flow: copyExistingFiles uses
 * FileBorrower to match and copy files, and createDownloadManager registers what remains.
 * ProgressAdapter turns manager events into LauncherProgress updates, while AbortWatcher polls the
 * same LauncherProgress on its own thread and aborts the manager on cancel. The call blocks until
 * the manager completes, and it removes borrowed entries from the caller's list, so that list must
 * be mutable.
 */
package se.pelrabex.launcher.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.dlmgr.CompletedEvent;
import se.pelrabex.dlmgr.CompletedListener;
import se.pelrabex.dlmgr.DownloadManager;
import se.pelrabex.dlmgr.DownloadManagerBuilder;
import se.pelrabex.dlmgr.ProgressEvent;
import se.pelrabex.dlmgr.ProgressListener;
import se.pelrabex.launcher.store.program.Program;
import se.pelrabex.launcher.ui.LauncherProgress;

public class DownloaderImpl implements Downloader {

    private final ResourceBundle bundle = ResourceBundle.getBundle("LauncherTranslations");
    /**
     * Called once per download to get a fresh stream of candidate files, since a Stream can be
     * consumed only once.
     */
    private final Supplier<Stream<CheckableFile>> allFiles;

    public DownloaderImpl(Supplier<Stream<CheckableFile>> allFiles) {
        this.allFiles = allFiles;
    }

    @Override
    public List<Path> download(List<CheckableFile> files, LauncherProgress progress) throws InterruptedException, ShowableException, IOException {
        // Paths are captured before borrowed files are removed, so the result covers copied and
        // downloaded files alike; e.g. three requested files with one borrowed still return all
        // three paths on success.
        List<Path> downloaded = files.stream()
                .map(file -> file.getAbsolutePath())
                .collect(Collectors.toList());
        // Mutates the caller's list with removeAll, which matches by equals: afterwards it holds
        // only the files that still need transfer, and those are also what gets logged and
        // registered below.
        files.removeAll(copyExistingFiles(files, progress));
        // When every file was borrowed, no DownloadManager is built and all captured paths are
        // returned.
        if (files.isEmpty()) {
            Logger.getLogger(DownloaderImpl.class.getName()).log(Level.INFO, "All files were borrowed and none need to be downloaded.");
            return downloaded;
        }

        Logger.getLogger(DownloaderImpl.class.getName()).log(Level.INFO, String.format("Will download %s resources", files.size()));
        // The "\n\t" prefix and separator put each resource on its own indented log line.
        String toDownloadList = files.stream().map(res -> res.toString())
                .collect(Collectors.joining("\n\t", "\n\t", ""));
        Logger.getLogger(DownloaderImpl.class.getName()).log(Level.FINE, String.format("The following resources will be downloaded: %s", toDownloadList));

        DownloadManager dm = createDownloadManager(files);
        // The adapter forwards percentage, remaining time and speed to the launcher UI.
        dm.addProgressListener(new ProgressAdapter(progress));

        // The watcher shares the LauncherProgress with the adapter, so a cancel in the UI reaches
        // the manager through it.
        AbortWatcher watcher = new AbortWatcher(dm, progress);

        // The watcher is a daemon thread, so it never keeps the JVM alive on its own.
        dm.start();
        watcher.start();
        try {
            // Blocks the calling thread until the manager's completion future resolves; an
            // interrupt while waiting surfaces as the declared InterruptedException.
            CompletedEvent.Result result = dm.onCompleted().get();
            // FAILED becomes a ShowableException with a translated title and message for the user,
            // DOWNLOADED returns every captured path, and any other result yields an empty list,
            // which JavaRuntime.downloaded treats as nothing to install.
            if (result == CompletedEvent.Result.FAILED) {
                throw new ShowableException("download failed",
                        bundle.getString("Downloader.downloadFailedTitle"),
                        bundle.getString("Downloader.downloadFailedMessage"));
            } else if (result == CompletedEvent.Result.DOWNLOADED) {
                return downloaded;
            } else {
                return Collections.EMPTY_LIST;
            }

        } catch (ExecutionException ex) {
            // Errors raised inside the completion future are rethrown unchecked rather than as a
            // ShowableException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Registers each file with its target path, expected hash, size and source URLs. Parent
     * folders are created first so the manager can write straight into place. An IOException from
     * creating them becomes a user-facing ShowableException with the exception message appended to
     * the translated text.
     */
    private DownloadManager createDownloadManager(List<CheckableFile> files) throws ShowableException {
        DownloadManagerBuilder builder = DownloadManagerBuilder.newInstance();
        try {
            for (CheckableFile missing : files) {
                Path parent = missing.getAbsolutePath().getParent();
                if (!Files.exists(parent)) {
                    Files.createDirectories(parent);
                }
                builder.addFile(missing.getAbsolutePath(),
                        missing.getFileHash().getHash(),
                        missing.getSize(),
                        missing.getFileURLs());
            }
        } catch (IOException ex) {
            throw new ShowableException("could not add file",
                    bundle.getString("ResourceList.failedToAddTitle"),
                    bundle.getString("ResourceList.failedToAddMessge") + ex.getMessage(),
                    ex);
        }
        return builder.build();
    }

    /**
     * Shows an indeterminate progress while searching, then returns only the files that were
     * actually copied; a file whose copy failed is left out, so it stays in the download list.
     */
    private List<CheckableFile> copyExistingFiles(List<CheckableFile> missingFiles, LauncherProgress progress) throws IOException {
        Logger.getLogger(DownloaderImpl.class.getName()).log(Level.INFO, "Looking for existing resources in other installed programs.");
        progress.setDescription(bundle.getString("Downloader.lookingForResources"));
        progress.setIndeterminate(true);

        FileBorrower borrower = new FileBorrower(missingFiles);
        borrower.collect(allFiles.get());

        List<CheckableFile> copied = borrower.copyExistingFiles(progress);

        // Sum of sizes in megabytes; e.g. files totalling 5,242,880 bytes log as 5.0 MB.
        double mbCopied = (float) copied.stream().mapToLong(res -> res.getSize()).sum() / (1024 * 1024);
        Logger.getLogger(DownloaderImpl.class.getName()).log(Level.INFO, String.format("Found %s resources in other installed programs. Total %.1f MB.", copied.size(), mbCopied));
        if (!copied.isEmpty()) {
            String borrowedList = copied.stream()
                    .map(res -> res.getRelativePath().toString())
                    .collect(Collectors.joining(", "));
            Logger.getLogger(Program.class.getName()).log(Level.FINE, String.format("The following resources were copied: %s", borrowedList));
        }
        return copied;
    }

    /**
     * collect must run before copyExistingFiles, because the copy step only acts on the sources
     * that collect recorded in replaceWith.
     */
    private static class FileBorrower {

        private final List<CheckableFile> missingFiles;
        /**
         * Maps each missing file to the path of an existing file with equal content; a later match
         * for the same missing file replaces the earlier source.
         */
        private final Map<CheckableFile, Path> replaceWith;

        public FileBorrower(List<CheckableFile> missingFiles) {
            this.missingFiles = missingFiles;
            replaceWith = new HashMap<>();

        }

        public List<CheckableFile> copyExistingFiles(LauncherProgress progress) throws IOException {
            List<CheckableFile> copies = new ArrayList<>();
            // HashMap iteration order is unspecified, so copies happen in no particular order.
            for (CheckableFile missing : replaceWith.keySet()) {
                Path source = replaceWith.get(missing);
                Path target = missing.getAbsolutePath();
                Path parent = target.getParent();
                if (!Files.exists(parent)) {
                    Files.createDirectories(parent);
                }
                try {
                    // REPLACE_EXISTING overwrites whatever file already sits at the target.
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                    copies.add(missing);
                } catch (IOException ex) {
                    Logger.getLogger(FileBorrower.class.getName())
                            .log(Level.SEVERE, String.format("Failed to copy existing resource from %s to %s", source, target), ex);
                }
            }
            return copies;
        }

        /**
         * Consumes the stream; an existing file becomes a copy source only if it matches a missing
         * file by content and does not report isModified.
         */
        public void collect(Stream<CheckableFile> allFiles) {
            allFiles.forEach(existingFile -> {
                CheckableFile missing = getMissing(existingFile);
                if (missing == null) {
                    return;
                }

                if (existingFile.isModified()) {
                    return;
                }

                replaceWith.put(missing, existingFile.getAbsolutePath());
            });
        }

        /**
         * Linear scan returning the first missing file with equal content, or null. When two
         * missing files share content, only the first in list order can ever be matched.
         */
        private CheckableFile getMissing(CheckableFile existing) {
            for (CheckableFile missing : missingFiles) {
                if (existing.equalsContent(missing)) {
                    return missing;
                }
            }
            return null;
        }
    }

    /**
     * Adapts DownloadManager progress events to the LauncherProgress shown in the UI.
     */
    private static class ProgressAdapter implements ProgressListener {

        private final ResourceBundle bundle = ResourceBundle.getBundle("LauncherTranslations");

        private final LauncherProgress progress;

        public ProgressAdapter(LauncherProgress progress) {
            this.progress = progress;
        }

        @Override
        public void progressChanged(ProgressEvent evt) {
            // A finished event only sets 100 percent and leaves the last description in place.
            if (evt.isFinished()) {
                progress.setProgress(100);
            } else {
                progress.setProgress(evt.getPercent());
                String remaining = formatDuration(evt.getEstimatedTimeRemaining());
                String speed = evt.getSpeed();
                // The translated pattern receives the remaining time first, then the speed.
                String description = String.format(bundle.getString("Downloader.downloadingProgress"), remaining, speed);
                progress.setDescription(description);
            }
        }

        /**
         * Picks the coarsest nonzero unit; e.g. 3725 s gives hours 1, remainder 125, minutes 2 and
         * uses the hour/minute format (the 5 seconds are dropped), while 59 s uses the seconds
         * format.
         */
        private String formatDuration(Duration duration) {
            long seconds = duration.getSeconds();
            long hours = seconds / 3600;
            seconds -= hours * 3600;
            long minutes = seconds / 60;
            seconds -= minutes * 60;

            if (hours > 0) {
                return String.format(bundle.getString("Downloader.formatHourMin"), hours, minutes);
            } else if (minutes > 0) {
                return String.format(bundle.getString("Downloader.formatMin"), minutes);
            } else {
                return String.format(bundle.getString("Downloader.formatSec"), seconds);
            }
        }

    }

    /**
     * If the LauncherProgress is cancelled, abort the DownloadManager and exit.
     */
    private static class AbortWatcher extends Thread implements CompletedListener {

        private final DownloadManager dm;
        private final LauncherProgress progress;

        /**
         * Cleared by completed on the manager's thread; AtomicBoolean makes that change visible to
         * the polling loop.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);

        public AbortWatcher(DownloadManager dm, LauncherProgress progress) {
            // Daemon and minimum priority, so the poller neither blocks JVM exit nor competes with
            // the transfer.
            setDaemon(true);
            setName("DownloadManager abort watcher");
            setPriority(Thread.MIN_PRIORITY);
            this.dm = dm;
            this.progress = progress;
        }

        @Override
        public void run() {
            // Registered only once the thread runs, and removed in finally so the manager keeps no
            // reference after the watcher ends.
            dm.addCompletedListener(this);
            try {
                // Polls every 200 ms, so a cancel is noticed up to about 200 ms late; the loop
                // ends on cancel, which aborts the manager, or on completion.
                while (running.get()) {
                    if (progress.isCancelled()) {
                        dm.abort();
                        return;
                    }
                    Thread.sleep(200);
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the watch without aborting the manager.
                Logger.getLogger(AbortWatcher.class.getName()).log(Level.WARNING, "Interrupted");
            } catch (Exception ex) {
                Logger.getLogger(AbortWatcher.class.getName()).log(Level.SEVERE, "AbortWatcher failed", ex);
            } finally {
                dm.removeCompletedListener(this);
            }
        }

        @Override
        public void completed(CompletedEvent event) {
            running.set(false);
        }

    }
}
