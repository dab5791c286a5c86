/*
 * Holds the launcher's user settings, read from a settings.properties file that is first looked
 * for in the per-user app-data location and then in config/ under user.dir. The file is parsed
 * line by line into keys and values; load returns null when no file exists, and the public
 * constructor then supplies defaults. Per-OS directory layouts are chosen through Context for
 * instance methods and from os.name in the static lookup. Placeholders of the form %NAME% in
 * store.path are expanded by replaceEnv before the path is built.
 */
package se.pelrabex.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings {

    /**
     * Keys as written to the left of '=' in the settings file.
     */
    private static final String STORE_PATH = "store.path";
    private static final String STORE_LICENSE_KEY = "store.lic";
    private static final String STORE_LOG_LEVEL = "store.logLevel";
    private static final String PROXY_ENABLED = "proxy.enabled";
    private static final String PROXY_HOST = "proxy.host";
    private static final String PROXY_PORT = "proxy.port";
    private static final String PROXY_USERNAME = "proxy.username";
    private static final String PROXY_PASSWORD = "proxy.password";
    private static final String PROXY_NON_HOSTS = "proxy.nonHosts";

    private static final String ENVIRONMENT_SELECTABLE = "environment.selectable";

    private final LocalDateTime lastModified;
    private final Optional<Path> settingsFile;
    private final Map<String, String> proxy = new HashMap<>();

    private final boolean environmentSelectable;

    /**
     * Null means getOrCreateRootPath falls back to the per-OS default location.
     */
    private Path rootPath = null;
    private String licenseKey = null;
    private Level logLevel = Level.INFO;

    private boolean proxyEnabled = false;
    private String proxyHost;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private String proxyNonHosts;

    private Context ctx;


    /**
     * Create empty settings
     * @param ctx the context
     */
    public Settings(Context ctx) {
        this.settingsFile = Optional.empty();
        // Without a file, the earliest possible time stands in as the last modification.
        this.lastModified = LocalDateTime.MIN;
        this.ctx = ctx;
        this.environmentSelectable = false;
    }

    /**
     * Keys missing from the file keep their field defaults. Any parse failure, such as
     * store.logLevel=LOUD making Level.parse throw, is rethrown as an IOException.
     */
    private Settings(Properties properties, Path settingsFile, LocalDateTime lastModified, Context ctx)  throws IOException {
        try {
            if(properties.containsKey(STORE_PATH)) {
                // Example: "%HOME%/store" with HOME=/home/u becomes /home/u/store.
                rootPath = Paths.get(replaceEnv(properties.getProperty(STORE_PATH)));
            }

            if(properties.containsKey(STORE_LOG_LEVEL)) {
                logLevel = Level.parse(properties.getProperty(STORE_LOG_LEVEL));
            }

            this.ctx = ctx;
            this.environmentSelectable = Boolean.parseBoolean(properties.getProperty(ENVIRONMENT_SELECTABLE, "false"));

            this.proxyEnabled = Boolean.parseBoolean(properties.getProperty(PROXY_ENABLED, "false"));
            this.proxyHost = properties.getProperty(PROXY_HOST, null);
            this.proxyPort = properties.getProperty(PROXY_PORT, null);
            this.proxyUser = properties.getProperty(PROXY_USERNAME, null);
            this.proxyPassword = properties.getProperty(PROXY_PASSWORD, null);
            this.proxyNonHosts = properties.getProperty(PROXY_NON_HOSTS, null);

            licenseKey = properties.getProperty(STORE_LICENSE_KEY, licenseKey);
            this.lastModified = lastModified;
            this.settingsFile = Optional.of(settingsFile);
        }
        catch(Exception ex) {
            throw new IOException("Failed to parse settings file", ex);
        }
    }

    /**
     * Loads settings from the settings file.
     *
     * @return the settings, or null if no settings file was found
     * @throws IOException if the settings file could not be read or parsed
     */
    public static Settings load(Context ctx) throws IOException {
        Path settingsFile = findSettingsFile();
        if (settingsFile == null) return null;

        Properties properties = new Properties();

        try (BufferedReader reader = Files.newBufferedReader(settingsFile, Charset.forName("UTF-8"))) {
            // Splits at the first '=' and trims both sides, so "a = b=c" gives key "a" and value
            // "b=c". Lines without '=' are skipped, and a repeated key keeps its last value.
            reader.lines().forEach(line -> {
                int idx = line.indexOf("=");

                if (idx > -1) {
                    String key = line.substring(0, idx);
                    String value = line.substring(idx + 1);

                    properties.put(key.trim(), value.trim());
                }
            });
        }

        // The file time is converted to local date-time in the system default zone.
        LocalDateTime lastModified = LocalDateTime.ofInstant(Files.getLastModifiedTime(settingsFile).toInstant(), ZoneId.systemDefault());

        return new Settings(properties, settingsFile, lastModified, ctx);
    }

    /**
     * If enabled, we will show the launcher GUI for changing environment.
     *
     * @return true if we should show an environment picker
     */
    public boolean isEnvironmentSelectable() {
        return environmentSelectable;
    }

    public Optional<Path> getSettingsFile() {
        return settingsFile;
    }

    public LocalDateTime getLastModified() {
        return lastModified;
    }

    /**
     * Create the path if it doesn't exist
     *
     * @return the root path
     * @throws IOException if the path could not be created
     */
    public Path getOrCreateRootPath() throws IOException {
        // Creates the configured path with any missing parents on every call and returns it.
        return rootPath != null ? Files.createDirectories(rootPath) : getOrCreateDefaultRootPath();
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean hasLicenseKey() {
        return licenseKey != null;
    }

    public Level getLogLevel() { return logLevel; }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public String getProxyHost() { return proxyHost; }

    public String getProxyPort() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getProxyNonHosts() {
        return proxyNonHosts;
    }

    /**
     * Returns a directory under APPDATA on Windows or under the home directory when ctx.isNix() is
     * true, null for any other OS; it throws if APPDATA is unset on Windows.
     */
    public Path getAppsAuthDir() {
        if(ctx.isWindows()) {
            String envAppDataPath = System.getenv("APPDATA");
            if(envAppDataPath == null) {
                throw new RuntimeException("Environment variable APPDATA is not set");
            }

            return Paths.get(envAppDataPath).resolve("2conciliate/auth");
        }
        else if(ctx.isNix()) {
            return Paths.get(System.getProperty("user.home"), ".2conciliate/roaming/2conciliate/auth");
        }

        // unsupported OS
        return null;
    }

    /**
     * Static, so it detects the OS from an os.name prefix of "linux" or "mac" instead of Context.
     * Everything else is handled as Windows and gives null when LOCALAPPDATA is unset.
     */
    public static Path getDefaultSettingsFileInAppData() {
        boolean nix = System.getProperty("os.name", "")
                .toLowerCase().startsWith("linux") || System.getProperty("os.name", "")
                .toLowerCase().startsWith("mac");

        if (nix) {
            String localCacheDir = String.format("%s/.2conciliate/local", System.getProperty("user.home"));
            return Paths.get(localCacheDir).resolve("Launcher").resolve("settings.properties");
        }

        String appdata = System.getenv("LOCALAPPDATA");
        if (appdata == null) return null;

        return Paths.get(appdata).resolve("2conciliate").resolve("Launcher").resolve("settings.properties");
    }

    private Path getOrCreateDefaultRootPath() throws IOException {
        // A null cache directory ends here, whether LOCALAPPDATA is missing or ctx reports neither
        // Windows nor isNix.
        if(getLocalCacheDir() == null) {
            throw new IOException("Environment variable LOCALAPPDATA not found");
        }

        // On Windows LOCALAPPDATA itself must already exist; only the two folders below it are
        // created, one level at a time.
        if(ctx.isWindows()) {
            Path localCacheDir = Paths.get(getLocalCacheDir());
            if (!Files.exists(localCacheDir)) {
                throw new IOException("LOCALAPPDATA path does not exist: " + localCacheDir);
            }

            Path family = localCacheDir.resolve("2conciliate");
            if (!Files.exists(family)) {
                Files.createDirectory(family);
            }

            Path root = family.resolve("Launcher");
            if (!Files.exists(root)) {
                Files.createDirectory(root);
            }

            return root;
        }
        else if(ctx.isNix()) {
            // On Unix-like systems the whole chain under the home directory is created as needed.
            Path localCacheDir = Paths.get(getLocalCacheDir());
            if (!Files.exists(localCacheDir)) {
                Files.createDirectories(localCacheDir);
            }

            Path root = localCacheDir.resolve("Launcher");
            if (!Files.exists(root)) {
                Files.createDirectories(root);
            }

            return root;
        }

        return null;
    }

    /**
     * Protected, so overriding it moves the default root chosen by getOrCreateDefaultRootPath.
     */
    protected String getLocalCacheDir() {
        if(ctx.isWindows()) {
            return System.getenv("LOCALAPPDATA");
        }

        if(ctx.isNix()) {
            return String.format("%s/.2conciliate/local", System.getProperty("user.home"));
        }

        // unsupported OS
        return null;
    }

    /**
     * A file in the app-data location wins over one in the program directory.
     */
    private static Path findSettingsFile() {
        Path file = findSettingsFileInAppData();
        return file != null ? file : findSettingsFileInProgramDirectory();
    }

    /**
     * Uses user.dir as it is when load runs; in Main that happens before resetUserDir changes it.
     */
    private static Path findSettingsFileInProgramDirectory() {
        String userDir = System.getProperty("user.dir");
        if(userDir == null) return null;

        Path programDir = Paths.get(userDir);
        if (!Files.isDirectory(programDir)) return null;

        Path configDir = programDir.resolve("config");
        if(!Files.exists(configDir)) return null;

        Path settingsFile = configDir.resolve("settings.properties");
        if(!Files.exists(settingsFile)) return null;

        return settingsFile;
    }

    private static Path findSettingsFileInAppData() {
        Path settingsFile = getDefaultSettingsFileInAppData();

        if(settingsFile != null && Files.exists(settingsFile)) {
            return settingsFile;
        }

        return null;
    }

    public static String replaceEnv(String str) {
        return replaceEnv(str, Collections.EMPTY_MAP);
    }

    /**
     * Each %NAME% is resolved from override first, then environment variables, then system
     * properties, and is otherwise written back unchanged. Matching is non-greedy, so "%A%%B%"
     * holds two keys, and a lone "%" is copied as is.
     */
    public static String replaceEnv(String str, Map<String, String> override) {
        if(str == null) return null;
        if(str.length() == 0) return str;

        StringBuilder output = new StringBuilder();
        Pattern pattern = Pattern.compile("%(.*?)%");
        Matcher matcher = pattern.matcher(str);

        int previous = 0;
        while (matcher.find()) {
            // Copies the literal text between the previous placeholder and this one.
            output.append(str.substring(previous, matcher.start()));

            String key = matcher.group(1);
            if(override.containsKey(key)) {
                output.append(override.get(key));
            }
            else if (System.getenv(key) != null) {
                output.append(System.getenv(key));
            }
            else if (System.getProperty(key) != null) {
                output.append(System.getProperty(key));
            }
            else {
                // "%%" in the format is a literal percent sign, so the unresolved placeholder is
                // written back exactly as found.
                output.append(String.format("%%%s%%", key));
            }

            previous = matcher.end();
        }

        // Appends whatever follows the last placeholder, or the whole string if there was none.
        output.append(str.substring(previous));

        return output.toString();
    }
}
