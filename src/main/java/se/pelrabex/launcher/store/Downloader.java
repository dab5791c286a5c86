package se.pelrabex.launcher.store;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import se.pelrabex.launcher.ui.LauncherProgress;

public interface Downloader {
    /**
     * Fetches the given files and reports progress; it can be interrupted.
     */
    List<Path> download(List<CheckableFile> checkableFiles, LauncherProgress progress) throws InterruptedException, ShowableException, IOException;
}
