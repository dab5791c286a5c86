/*
 * Starts the launcher: it loads settings (or falls back to defaults), takes an auth token from a
 * "-uri" argument and exits with code 7 if another instance already runs. It then configures the
 * JavaFX cache, logging, HTTPS trust, proxy, look and feel, working directory, environment and
 * product system properties, in that order. After that it logs in, loads or creates the program
 * store for the chosen environment, and runs the application until it returns. The environment
 * must be chosen before the root path and store are computed, because both read
 * Environment.getEnvironment(). The token future is shared by the single-instance check and the
 * login, and is always completed before the store is built.
 */
package se.pelrabex.launcher;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import se.pelrabex.launcher.store.ProgramStore;
import se.pelrabex.launcher.store.authorization.AuthorizationServer;
import se.pelrabex.launcher.ui.ExceptionDialog;
import se.pelrabex.launcher.ui.chooser.ProgramChooser;
import se.pelrabex.launcher.ui.envpicker.EnvironmentPicker;
import se.pelrabex.launcher.ui.progress.LauncherProgressDialogFactory;
import se.pelrabex.mt.proxy.ProxySettings;
import se.pelrabex.mt.proxy.ProxySetup;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;

public class Main {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("LauncherTranslations");
    /**
     * Parent logger of every logger in this package; setupLogging opens it to ALL so the handlers
     * alone decide what is shown.
     */
    private static final Logger LAUNCHER_LOGGER = Logger.getLogger("se.pelrabex.launcher");

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {

        ProxySetup.initialize();
        // From here on, an uncaught exception on any thread is routed to ExceptionDialog, so later
        // startup failures are reported there.
        installExceptionHandler();
        Context ctx = new Context();

        // load settings
        Settings settings = Settings.load(ctx);
        // Settings.load returns null when no settings file exists; the empty settings mean default
        // root path, INFO log level, proxy off and no environment picker.
        if (settings == null) settings = new Settings(ctx);

        // Null unless the arguments hold "-uri" followed by a URI with host "authenticated" and
        // exactly one non-null token value.
        String authToken = checkForAuthToken(Arrays.asList(args));
        CompletableFuture<String> tokenFuture = new CompletableFuture<>();
        // The token and its future go to the single-instance check before anything else touches
        // the root directory, so a second instance exits before it opens the log file or changes
        // global state.
        boolean singleInstance = SingleInstanceProcess.isSingleAndBringToFront(settings.getOrCreateRootPath(), true, authToken, tokenFuture);
        if (!singleInstance) {
            System.out.println("Other instance is already running, will exit");
            System.exit(7);
        }
        setupJFX(settings.getOrCreateRootPath());
        // Logging is set up only after the single-instance exit, so only the surviving process
        // attaches a FileHandler to launcher.log.
        setupLogging(settings.getOrCreateRootPath(), settings.getLogLevel());
        initHTTPS(ctx);
        setupProxy(settings);
        installLAF();
        resetUserDir();
        // Arguments are logged through createCleanArgList so a token value never reaches the log.
        Logger.getLogger(Main.class.getName()).log(Level.INFO, String.format("Starting 2c8 Launcher %s with arguments %s", Versions.getLauncherVersion(), createCleanArgList(args)));
        Logger.getLogger(Main.class.getName()).log(Level.INFO, String.format("Starting launcher in directory '%s'", System.getProperty("user.dir")));
        // Must run before getCustomRootPath and createStore, which both switch on
        // Environment.getEnvironment(); it throws if the environment is already initialized.
        initEnvironment(settings);
        // The first raw argument chooses the product system properties.
        setupProductInformation(Arrays.asList(args));

        LauncherAuth auth = LauncherAuth.login(ctx, settings, authToken, tokenFuture);

        // If nothing completed the future during login, completing it exceptionally releases
        // anything still waiting on it with an error instead of leaving it blocked.
        if (!tokenFuture.isDone()) {
            tokenFuture.completeExceptionally(new RuntimeException("Not completed during login"));
        }

        // Production uses the settings root itself; every other environment gets its own
        // subdirectory.
        Path root = getCustomRootPath(settings);
        ProgramStore store = createStore(root, Environment.getEnvironment().getRegistryEndpoint(), ctx, auth);

        Application application = new Application(
                settings,
                store,
                new AuthorizationServer(auth.getServerConnection()),
                ProgramChooser.createUIChooser(),
                new LauncherProgressDialogFactory()
        );
        // The "-uri" argument and its value are removed, so the application never sees the token.
        application.start(removeUnwantedArgs(args));

        Logger.getLogger(Main.class.getName()).log(Level.INFO, "2c8 Launcher closing");
        // The explicit exit ends the JVM even if Swing or other non-daemon threads are still
        // running.
        System.exit(0);
    }

    /**
     * Only acts on Windows, and only when the running code comes from an existing file named
     * launcher.exe. In that case user.dir becomes that file's directory; otherwise user.dir is
     * left as it is and a warning is logged.
     */
    private static void resetUserDir() {

        if(System.getProperty("os.name", "").toLowerCase().contains("win")) {
            // On Windows, reset user.dir to the directory containing launcher.exe, if found.
            try {
                // Converting the code-source URL through toURI turns percent-encoded characters
                // such as spaces into a real file path; any failure here, including a missing code
                // source, lands in the catch below.
                Path codeSourceLocation =
                        Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());

                Logger.getLogger(Main.class.getName()).info("Code source gives location: '" + codeSourceLocation + "'");
                if (codeSourceLocation.toString().endsWith("launcher.exe") && Files.exists(codeSourceLocation)) {
                    Path dir = codeSourceLocation.getParent();

                    Logger.getLogger(Main.class.getName()).info("Resetting user.dir from '" + System.getProperty("user.dir") + "' to '" + dir + "'.");
                    System.setProperty("user.dir", dir.toString());
                }
                else {
                    Logger.getLogger(Main.class.getName()).warning("Could not reset 'user.dir', no launcher.exe found. Will remain '" + System.getProperty("user.dir") + "'.");
                }
            }
            catch(Exception ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Failed to switch user.dir", ex);
            }
        }
    }

    /**
     * Example: with root R and environment TEST the result is R/other-environment-root/test,
     * created with any missing parents. This keeps each non-production environment's store apart
     * from the production one.
     */
    private static Path getCustomRootPath(Settings settings) throws IOException {
        Path root = settings.getOrCreateRootPath();

        // A value not listed here fails startup with a RuntimeException.
        switch(Environment.getEnvironment()) {
            case PRODUCTION:
                return root;
            case DEMO:
                return Files.createDirectories(root.resolve("other-environment-root/demo"));
            case DEVELOPMENT:
                return Files.createDirectories(root.resolve("other-environment-root/development"));
            case TEST:
                return Files.createDirectories(root.resolve("other-environment-root/test"));
            case STAGE:
                return Files.createDirectories(root.resolve("other-environment-root/stage"));
            case LABS:
                return Files.createDirectories(root.resolve("other-environment-root/labs"));
            case LOCALHOST:
                return Files.createDirectories(root.resolve("other-environment-root/localhost"));
            default:
                throw new RuntimeException("Unknown environment: " + Environment.getEnvironment());
        }
    }

    /**
     * Examples: no arguments give "launcher"/"Launcher"; "lite" gives "lite"/"Lite"; an unknown
     * first argument "foo" keeps product "foo" but gets productName "Launcher".
     */
    private static void setupProductInformation(List<String> args) {
        String product = args.isEmpty() ? "launcher" : args.get(0);
        String productName;

        if (product.equals("modeling-tool")) {
            productName = "Modeling Tool";
        }
        else if (product.equals("lite")) {
            productName = "Lite";
        }
        else {
            productName = "Launcher";
        }

        System.setProperty("2c8.product", product);
        System.setProperty("2c8.productName", productName);
        System.setProperty("2c8.os", System.getProperty("os.name"));
    }

    /**
     * An se.pelrabex.idpHost system property wins. Next comes the picker, when the settings
     * allow it. Otherwise the standard environment is used. Cancelling the picker exits with code
     * 0.
     */
    private static void initEnvironment(Settings settings) {
        String idpHost = System.getProperty("se.pelrabex.idpHost", null);

        // Guards the one-time setup; a second call, or any earlier code that initialized
        // Environment, fails startup.
        if (Environment.isInitialized()) {
            throw new RuntimeException("Environment is already initialized");
        }

        if (idpHost == null && settings.isEnvironmentSelectable()) {
            LAUNCHER_LOGGER.info("Showing environment selector because environment.selectable=true in " + settings.getSettingsFile().orElse(null));
            Environment env = EnvironmentPicker.pickEnvironment();
            if (env == null) {
                System.exit(0);
            }

            // The picked environment is passed on only through these three system properties,
            // which must be set before Environment is first read.
            System.setProperty("se.pelrabex.idpHost", env.getIdpHost());
            System.setProperty("se.pelrabex.asHost", env.getAsHost());
            System.setProperty("se.pelrabex.portalHost", env.getPortalHost());
        }
        else if (idpHost != null) {
            LAUNCHER_LOGGER.info("Environment was set via startup argument: " + idpHost);
        }
        else {
            LAUNCHER_LOGGER.info("Using standard environment, no environment.selectable=true in " + settings.getSettingsFile().orElse(Settings.getDefaultSettingsFileInAppData()));
        }
    }

    /**
     * A load that throws or returns null is logged and replaced by a new store on the same root,
     * endpoint, context and auth, so a damaged store never stops startup; only the constructor's
     * IOException propagates.
     */
    private static ProgramStore createStore(Path root, String endpoint, Context ctx, LauncherAuth auth) throws IOException {
        try {
            ProgramStore store = ProgramStore.load(root, endpoint, ctx, auth);
            if(store != null) return store;
        }
        catch(Exception ex) {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, "Failed to load store", ex);
        }

        // no store, create one
        return new ProgramStore(root, endpoint, ctx, auth);
    }

    /**
     * Only the exact value "true" (any case) enables each option; any other value, such as "yes",
     * disables it. The trust-store part applies on Windows only, the AIA part on every OS.
     */
    private static void initHTTPS(Context ctx) {
        if (ctx.isWindows()) {
            String enableTrustStore = System.getProperty("se.pelrabex.enableTrustStore", "true");

            if ("true".equalsIgnoreCase(enableTrustStore)) {
                Logger.getLogger(Main.class.getName()).info("Setting javax.net.ssl.trustStoreType=WINDOWS-ROOT");

                try {
                    // Probes whether the Windows-ROOT key store type is available; if it is not,
                    // the KeyStoreException skips the property and the JVM keeps its default trust
                    // store.
                    KeyStore.getInstance("Windows-ROOT");
                    System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
                } catch (KeyStoreException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Failed to set javax.net.ssl.trustStoreType=WINDOWS-ROOT", ex);
                }
            } else {
                Logger.getLogger(Main.class.getName()).info("Skipping javax.net.ssl.trustStoreType, se.pelrabex.enableTrustStore is false");
            }
        }

        String enableAIAcaIssuers = System.getProperty("se.pelrabex.enableAIAcaIssuers", "true");

        if ("true".equalsIgnoreCase(enableAIAcaIssuers)) {
            Logger.getLogger(Main.class.getName()).info("Setting com.sun.security.enableAIAcaIssuers=true");
            // Lets the JDK fetch missing intermediate CA certificates from the location named in a
            // server certificate's Authority Information Access extension.
            System.setProperty("com.sun.security.enableAIAcaIssuers", "true");
        } else {
            Logger.getLogger(Main.class.getName()).info("Skipping com.sun.security.enableAIAcaIssuers, se.pelrabex.enableAIAcaIssuers is false");
        }
    }

    public static void installLAF() {
        try {
            // The custom look and feel replaces the system one right away; a failure in either
            // call aborts startup through a RuntimeException.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIManager.setLookAndFeel(new PelrabexLookAndFeel());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            throw new RuntimeException(ex);
        }
        UISwingUtils.initLAF(false);
    }

    private static void installExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(ExceptionDialog::uncaughtException);
    }

    /**
     * The adapter reads the settings object on every call rather than copying values; the
     * authenticator is installed after the settings source is in place.
     */
    private static void setupProxy(Settings settings) {
        ProxySetup.install(new ProxySettings() {
            @Override
            public boolean isProxyEnabled() {
                return settings.isProxyEnabled();
            }

            @Override
            public String getProxyHost() {
                return settings.getProxyHost();
            }

            @Override
            public String getProxyPort() {
                return settings.getProxyPort();
            }

            @Override
            public String getProxyUser() {
                return settings.getProxyUser();
            }

            @Override
            public String getProxyPassword() {
                return settings.getProxyPassword();
            }

            @Override
            public String getNonProxyHosts() {
                return settings.getProxyNonHosts();
            }
        });
        ProxySetup.installAuthenticator();

    }

    private static void setupLogging(Path rootPath, Level level) throws IOException {
        // configure top level logger
        Logger topLevelLogger = Logger.getLogger("");

        // Existing console handlers on the root logger are opened to ALL, so the console shows
        // everything the loggers let through.
        for (Handler handler : topLevelLogger.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                handler.setLevel(Level.ALL);
            }
        }

        // create log file
        Path logFile = rootPath.resolve("launcher.log");
        // Writes a single launcher.log of about 1 MiB at most, appending across runs; with a file
        // count of one, hitting the limit starts the file over.
        FileHandler fileHandler = new FileHandler(logFile.toString(), 1024 * 1024, 1, true);
        fileHandler.setEncoding("UTF-8");
        // Only the file handler is limited to the configured level, which is INFO unless
        // store.logLevel says otherwise.
        fileHandler.setLevel(level);
        fileHandler.setFormatter(new SimpleFormatter());
        topLevelLogger.addHandler(fileHandler);

        LAUNCHER_LOGGER.setLevel(Level.ALL);

        // Worked case: FINEST passes the ALL package logger and the ALL console handler, but the
        // file handler at INFO drops it.
        Logger.getLogger(Main.class.getName()).log(Level.FINEST, "Logging is now initialized. This message should by default only show up on the console not the log file.");
        // Points the exception dialog at the root directory and the log file set up above.
        ExceptionDialog.setFiles(rootPath, logFile);
    }

    private static void setupJFX(Path root) throws IOException {
        Path varDir = root.resolve("var/jfx");

        if(!Files.exists(varDir)) {
            Files.createDirectories(varDir);
        }

        // java.util.logging formats parameters with MessageFormat, where '' prints one literal
        // quote, so the path appears in single quotes.
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "javafx.cachedir=''{0}''", varDir);
        System.setProperty("javafx.cachedir", varDir.toString());
    }

    /**
     * Scans for every "-uri" that has a following argument. An unparsable URI ends the search with
     * null, while a valid URI without a usable token lets the scan go on.
     */
    private static String checkForAuthToken(List<String> args) {
        // looking for  -uri 2connector://authenticated?token=<token>
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).equals("-uri") && args.size() > i + 1) {
                String uriString = args.get(i+1);
                URI uri;

                try {
                    // java.net.URI rejects a scheme that starts with a digit, such as 2connector, so
                    // only what follows the scheme is parsed.
                    uri = new URI(uriString.substring(uriString.indexOf(':') + 1));
                } catch (URISyntaxException e) {
                    // invalid URI, no token
                    return null;
                }

                if ("authenticated".equals(uri.getHost())) {
                    Map<String, List<String>> query = splitQuery(uri);
                    if (query.containsKey("token")) {
                        List<String> tokenValues = query.get("token");
                        // Duplicates are refused: "token=a&token=b" gives two values and "token"
                        // alone gives [null], and both return null.
                        if (tokenValues.size() == 1 && tokenValues.get(0) != null) {
                            return tokenValues.get(0);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds an insertion-ordered map of key to all its values. Example: query "a=1&a=2&b" gives
     * {a=[1, 2], b=[null]}. A pair without '=' after its first character keeps the raw pair as its
     * key, and a missing or empty value is stored as null.
     */
    private static Map<String, List<String>> splitQuery(URI uri) {
        final Map<String, List<String>> query_pairs = new LinkedHashMap<>();
        if (uri.getQuery() == null) {
            return query_pairs;
        }
        final String[] pairs = uri.getQuery().split("&");
        for (String pair : pairs) {
            final int idx = pair.indexOf("=");
            final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8) : pair;
            if (!query_pairs.containsKey(key)) {
                query_pairs.put(key, new LinkedList<>());
            }
            final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8) : null;
            query_pairs.get(key).add(value);
        }
        return query_pairs;
    }

    private static List<String> createCleanArgList(String[] args) {
        List<String> safeCopy = new ArrayList<>();
        // Masks only the first token value in each argument: "x?token=abc&y=1" becomes
        // "x?token=CLEANED&y=1".
        Pattern p = Pattern.compile("(token=)([^&]*)");

        for(String arg : args) {
            Matcher m = p.matcher(arg);
            if(m.find()) {
                arg = m.replaceFirst("$1CLEANED");
            }
            safeCopy.add(arg);
        }
        return safeCopy;
    }

    /**
     * Drops every "-uri" together with the argument after it. Example: ["lite", "-uri", "u", "x"]
     * gives ["lite", "x"]; a trailing "-uri" is dropped on its own.
     */
    private static List<String> removeUnwantedArgs(String[] args) {
        List<String> argsCopy = new ArrayList<>();
        boolean isUriArg = false;

        for(String arg : args) {
            if(arg.equals("-uri")) {
                isUriArg = true;
                continue;
            }
            else if(isUriArg) {
                isUriArg = false;
                continue;
            }

            argsCopy.add(arg);
        }

        return argsCopy;
    }
}
