package se.pelrabex.launcher;

/**
 * The platform the launcher runs on, read from os.name.
 */
public class Context {

    private final String osName = System.getProperty("os.name", "").toLowerCase();

    public boolean isWindows() {
        return osName.startsWith("windows");
    }

    public boolean isLinux() {
        return osName.startsWith("linux");
    }

    /**
     * Linux or macOS.
     */
    public boolean isNix() {
        return isLinux() || osName.startsWith("mac");
    }
}
