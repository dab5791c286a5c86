// Stand-in for the maker's UI and tools library (se.pelrabex.mt), which cannot be had here.
package se.pelrabex.mt.tools.file;

import java.io.File;

public class FileUtil {

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deltree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deltree(child);
            }
        }
        return file.delete();
    }
}
