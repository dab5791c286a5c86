// Stand-in for the maker's download manager library (se.pelrabex.dlmgr), which cannot be had here.
package se.pelrabex.dlmgr;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class DownloadManagerBuilder {

    private final List<DownloadManager.Download> files = new ArrayList<>();

    public static DownloadManagerBuilder newInstance() {
        return new DownloadManagerBuilder();
    }

    /**
     * @param hash hex digest of the file, or empty to skip the check
     * @param size expected size in bytes, or negative to skip the check
     * @param urls tried in order until one succeeds
     */
    public DownloadManagerBuilder addFile(Path target, String hash, long size, URL... urls) {
        files.add(new DownloadManager.Download(target, hash, size, List.of(urls)));
        return this;
    }

    public DownloadManager build() {
        return new DownloadManager(files);
    }
}
