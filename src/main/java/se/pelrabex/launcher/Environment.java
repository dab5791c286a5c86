/*
 * Maps each deployment environment to its service hosts and a color pair, and works out once per
 * process which environment is running. getEnvironment derives the value from the
 * se.pelrabex.idpHost system property on its first call and caches it under a shared lock.
 * isInitialized reports whether that has happened without triggering it. Each instance method is a
 * switch over all seven constants that returns one host or color.
 */
package se.pelrabex.launcher;

import java.awt.Color;
import java.util.logging.Logger;

/**
 * An enum to represent different environments.
 *
 * E.g. each environment has its own URLs for each of
 * the internal components.
 * <p>
 *     Each environment is also associated with a color.
 *     This can be used in user interfaces to indicate
 *     what environment is running. There are two colors
 *     associated with each environment with the purpose
 *     to provide a contrast.
 * </p>
 */
public enum Environment {
    LABS,
    DEVELOPMENT,
    TEST,
    STAGE,
    DEMO,
    PRODUCTION,
    LOCALHOST;

    private static final Logger LOG = Logger.getLogger(Environment.class.getName());

    /**
     * Guards environment, so concurrent first calls to getEnvironment run detection only once and
     * every caller sees the same cached value.
     */
    private static final Object LOCK = new Object();
    private static Environment environment;

    /**
     * Unlike getEnvironment, this never triggers detection, so it can tell whether the environment
     * has been settled yet.
     */
    public static boolean isInitialized() {
        synchronized(LOCK) {
            return environment != null;
        }
    }

    /**
     * Attempts to find what environment we are working with.
     *
     * The following is checked.
     * <ol>
     *     <li>The idp host system property</li>
     * </ol>
     *
     * @return The environment we are running
     */
    public static Environment getEnvironment() {
        synchronized(LOCK) {
            // Detection runs at most once, so changing the system property after the first call
            // has no effect.
            if (environment == null) {
                environment = findEnvironment();
            }
            return environment;
        }
    }

    /**
     * A convenience method to check that we are on production.
     *
     * @return true if we are on production
     */
    public static boolean isProduction() {
        // Goes through getEnvironment, so it triggers detection too and returns true when the idp
        // host property is unset, blank or unrecognized.
        return getEnvironment() == Environment.PRODUCTION;
    }


    /**
     * @return An appropriate background color for the environment.
     */
    public Color getBackgroundColor() {
        // Background and foreground form a pair for each constant. For example, DEVELOPMENT draws
        // white on red, while TEST draws black on white.
        switch(this) {
            case LABS: return Color.BLUE;
            case DEVELOPMENT: return Color.RED;
            case TEST: return Color.WHITE;
            case STAGE: return Color.YELLOW;
            case DEMO: return Color.MAGENTA;
            case PRODUCTION: return Color.GREEN;
            case LOCALHOST: return Color.CYAN;
            // This default is reached only if a constant is added to the enum without a case here.
            default: throw new RuntimeException();
        }
    }

    /**
     * @return An appropriate foreground color for the environment.
     */
    public Color getForegroundColor() {
        // White goes with the dark backgrounds (blue, red, magenta) and black with the light ones
        // (white, yellow, green, cyan).
        switch(this) {
            case LABS:
            case DEVELOPMENT:
            case DEMO: return Color.WHITE;
            case TEST:
            case STAGE:
            case PRODUCTION:
            case LOCALHOST: return Color.BLACK;
            default: throw new RuntimeException();
        }
    }

    /**
     * The registry endpoint is the host that getSlasHost returns for the same constant, with a
     * fixed API path appended.
     */
    public String getRegistryEndpoint() {
        switch(this) {
            case LABS:
                return "https://lic.labs.vendor.example/portal/api/v2/launcher/registry";
            case DEVELOPMENT:
                return "https://lic.dev.vendor.example/portal/api/v2/launcher/registry";
            case TEST:
                return "https://lic.test.vendor.example/portal/api/v2/launcher/registry";
            case STAGE:
                return "https://lic.stage.vendor.example/portal/api/v2/launcher/registry";
            case DEMO:
                return "https://lic.demo.vendor.example/portal/api/v2/launcher/registry";
            case PRODUCTION:
                return "https://lic.vendor.example/portal/api/v2/launcher/registry";
            case LOCALHOST:
                return "https://lic.dev.localhost/portal/api/v2/launcher/registry";
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Host getters return a scheme-qualified base with no path and no trailing slash, so any path
     * has to be appended by the caller.
     */
    public String getAsHost() {
        switch(this) {
            case LABS: return "https://as.labs.vendor.example";
            case DEVELOPMENT: return "https://as.dev.vendor.example";
            case TEST: return "https://as.test.vendor.example";
            case STAGE: return "https://as.stage.vendor.example";
            case DEMO: return "https://as.demo.vendor.example";
            case PRODUCTION: return "https://as.vendor.example";
            case LOCALHOST: return "https://as.dev.localhost";
            default: throw new RuntimeException();
        }
    }

    public String getIdpHost() {
        switch(this) {
            case LABS: return "https://idp.labs.vendor.example";
            case DEVELOPMENT: return "https://idp.dev.vendor.example";
            case TEST: return "https://idp.test.vendor.example";
            case STAGE: return "https://idp.stage.vendor.example";
            case DEMO: return "https://idp.demo.vendor.example";
            case PRODUCTION: return "https://idp.vendor.example";
            case LOCALHOST: return "https://idp.dev.localhost";
            default: throw new RuntimeException();
        }
    }

    public String getPortalHost() {
        switch(this) {
            case LABS: return "https://portal.labs.vendor.example";
            case DEVELOPMENT: return "https://portal.dev.vendor.example";
            case TEST: return "https://portal.test.vendor.example";
            case STAGE: return "https://portal.stage.vendor.example";
            case DEMO: return "https://portal.demo.vendor.example";
            case PRODUCTION: return "https://portal.vendor.example";
            case LOCALHOST: return "https://portal.dev.localhost";
            default: throw new RuntimeException();
        }
    }

    public String getCloudOrangeHost() {
        switch(this) {
            case LABS: return "https://cloudorange.labs.vendor.example";
            case DEVELOPMENT: return "https://cloudorange.dev.vendor.example";
            case TEST: return "https://cloudorange.test.vendor.example";
            case STAGE: return "https://cloudorange.stage.vendor.example";
            case DEMO: return "https://cloudorange.demo.vendor.example";
            case PRODUCTION: return "https://cloudorange.vendor.example";
            case LOCALHOST: return "https://cloudorange.dev.localhost";
            default: throw new RuntimeException();
        }
    }

    public String getSlasHost() {
        switch(this) {
            case LABS:
                return "https://lic.labs.vendor.example";
            case DEVELOPMENT:
                return "https://lic.dev.vendor.example";
            case TEST:
                return "https://lic.test.vendor.example";
            case STAGE:
                return "https://lic.stage.vendor.example";
            case DEMO:
                return "https://lic.demo.vendor.example";
            case PRODUCTION:
                return "https://lic.vendor.example";
            case LOCALHOST:
                return "https://lic.dev.localhost";
            default:
                throw new RuntimeException();
        }
    }

    private static Environment findEnvironment() {
        // Currently only support idp environment
        return findIDPEnvironment();
    }

    /**
     * Matches by prefix, so text after the expected host, such as a port or path, still matches.
     * An unset or blank property skips the checks silently, an unrecognized value logs a warning,
     * and both fall through to PRODUCTION.
     */
    private static Environment findIDPEnvironment() {
        final String idpHost = System.getProperty("se.pelrabex.idpHost");
        if ((idpHost != null) && !idpHost.isBlank()) {
            // Each expected prefix diverges from every other before it ends, so at most one branch
            // can match and the order of these checks does not change the result.
            if (idpHost.startsWith("https://idp.vendor.example")) {
                return Environment.PRODUCTION;
            } else if (idpHost.startsWith("https://idp.stage.vendor.example")) {
                return Environment.STAGE;
            } else if (idpHost.startsWith("https://idp.dev.vendor.example")) {
                return Environment.DEVELOPMENT;
            } else if (idpHost.startsWith("https://idp.test.vendor.example")) {
                return Environment.TEST;
            } else if (idpHost.startsWith("https://idp.demo.vendor.example")) {
                return Environment.DEMO;
            } else if (idpHost.startsWith("https://idp.labs.vendor.example")) {
                return Environment.LABS;
            } else if (idpHost.startsWith("https://idp.dev.localhost")) {
                return Environment.LOCALHOST;
            } else {
                LOG.warning("Unexpected se.pelrabex.idpHost: " + idpHost);
            }
        }
        // Default is PRODUCTION if the system property is not set or not recognized
        return Environment.PRODUCTION;
    }
}
