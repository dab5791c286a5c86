/*
 * Builds and starts a separate process for an application described by its manifest. The command
 * line is the runtime executable, then the proxy properties from this JVM if the manifest requests
 * them, then host overrides and the Linux UI scale, then the manifest's VM options and arguments.
 * Those last two are split into tokens and passed through Settings.replaceEnv with the "lic"
 * variable, and the caller's extra arguments come at the end. The child runs in the resources
 * directory with the session token in its environment and shares this process's output. start does
 * not wait for the child, and the logged command has proxy passwords masked.
 */
package se.pelrabex.launcher.store.program;

import java.io.IOException;
import java.nio.file.Path;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.launcher.Context;
import se.pelrabex.launcher.Settings;
import se.pelrabex.launcher.common.manifest.AppManifest;
import se.pelrabex.launcher.license.LicenseKey;
import se.pelrabex.launcher.store.JavaRuntime;
import se.pelrabex.launcher.store.ShowableException;

public class Launcher {
    private final ResourceBundle bundle = ResourceBundle.getBundle("LauncherTranslations");
    private final AppManifest mf;
    private final Path resources;
    private final JavaRuntime runtime;
    private final List<String> cmdLineArgs;
    private final String sessionToken;
    private final Context ctx;
    /**
     * Holds only "lic", mapped to the license key string, and is the substitution map for manifest
     * options and arguments.
     */
    private final Map<String, String> varSubs = new HashMap<>();

    Launcher(AppManifest mf, Path resources, JavaRuntime runtime, List<String> cmdLineArgs,
             LicenseKey licenseKey, String sessionToken, Context ctx) {
        this.mf = mf;
        this.resources = resources;
        this.runtime = runtime;
        this.cmdLineArgs = cmdLineArgs;
        this.sessionToken = sessionToken;
        this.ctx = ctx;
        this.varSubs.put("lic", licenseKey.getLicenseKey());
    }

    public void start() throws ShowableException {
        List<String> command = createCommand();

        Logger.getLogger(Launcher.class.getName()).log(Level.INFO, "Now launching {0}", maskPasswords(command));
        ProcessBuilder pb = new ProcessBuilder(command);

        // The token goes in the environment rather than the command, so it stays out of the
        // command list and its log line.
        pb.environment().put("se.pelrabex.idp.sessionToken", sessionToken);

        pb.directory(resources.toFile());
        // Child output goes to this process's output, and redirectErrorStream(true) merges stderr
        // into that same stream.
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectErrorStream(true);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        try {
            // The Process handle is not kept, so start returns as soon as the child is spawned.
            pb.start();
        } catch (IOException ex) {
            throw new ShowableException("failed to start process",
                    bundle.getString("Launcher.failedToStartTitle"),
                    bundle.getString("Launcher.failedToStartMessage"),
                    ex);
        }
    }

    // Hides proxy password values so they do not end up in the log.
    private static List<String> maskPasswords(List<String> command) {
        // For example, "-Dhttps.proxyPassword=abc" becomes "-Dhttps.proxyPassword=****", and all
        // other arguments pass through unchanged.
        return command.stream()
                .map(arg -> arg.matches("-Dhttps?\\.proxyPassword=.*")
                        ? arg.substring(0, arg.indexOf('=') + 1) + "****"
                        : arg)
                .collect(Collectors.toList());
    }

    private List<String> createCommand() {
        List<String> command = new ArrayList<>();
        command.add(runtime.getExePath());
        // Proxy flags come first so they precede the manifest's own VM options.
        if (mf.getRun().isProxy()) {
            command.addAll(getProxySettingsFlags());
        }
        command.addAll(getEnvironmentFlags());
        command.addAll(substVars(splitCommands(mf.getRun()
                .getVMOptions())));
        command.addAll(substVars(splitCommands(mf.getRun()
                .getArguments())));
        // Caller arguments are appended last and are neither split nor substituted.
        command.addAll(cmdLineArgs);
        return command;
    }

    private List<String> substVars(List<String> command) {
        return command
                .stream()
                .map(cmd -> Settings.replaceEnv(cmd, varSubs))
                .collect(Collectors.toList());
    }

    /**
     * Splits on spaces, with double quotes grouping text. For example, -Xmx1g "-Da=b c" x gives
     * [-Xmx1g, -Da=b c, x], and x"y z" gives [xy z] because the quote continues the current token.
     * A closing quote always ends a token, so "" yields an empty token and "a"b yields [a, b].
     * Tabs are not separators.
     */
    private static List<String> splitCommands(String commandLine) {
        // Only \n is replaced, so a \r in the text stays inside tokens.
        commandLine = commandLine.replaceAll("\n", " ");
        List<String> commands = new ArrayList<>();
        CharacterIterator it = new StringCharacterIterator(commandLine);
        StringBuilder builder = new StringBuilder();
        // While gobble is true, spaces are kept and only a closing quote ends the token.
        boolean gobble = false;
        while (it.current() != CharacterIterator.DONE) {
            char cur = it.current();
            if (gobble) {
                switch (cur) {
                    case '"':
                        gobble = false;
                        commands.add(builder.toString());
                        builder.setLength(0);
                        break;
                    default:
                        builder.append(cur);
                }
            } else {
                switch (cur) {
                    case ' ':
                        if (builder.length() > 0) {
                            commands.add(builder.toString());
                            builder.setLength(0);
                        }
                        break;
                    case '"':
                        gobble = true;
                        break;
                    default:
                        builder.append(cur);
                }
            }
            it.next();
        }
        // Flushes the last token, which also covers an unclosed quote, whose text runs to the end
        // of the line.
        if (builder.length() > 0) {
            commands.add(builder.toString());
        }

        return commands;
    }

    /**
     * Only properties set in this JVM are forwarded, in list order. Each value becomes a single
     * argument, so no quoting is needed.
     */
    private List<String> getProxySettingsFlags() {
        List<String> result = new ArrayList<>();
        List<String> properties = Arrays.asList(
                "java.net.useSystemProxies",
                "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.nonProxyHosts",
                "https.proxyHost", "https.proxyPort", "https.proxyUser", "https.nonProxyHosts",
                "http.proxyPassword", "https.proxyPassword");
        for (String key : properties) {
            String value = System.getProperty(key, null);
            if (value != null) {
                result.add(String.format("-D%s=%s", key, value));
            }
        }
        return result;
    }

    private List<String> getEnvironmentFlags() {
        List<String> flags = new ArrayList<>();
        String idpHost = System.getProperty("se.pelrabex.idpHost");
        // Host overrides are forwarded only when they are set and not blank.
        if (idpHost != null && !idpHost.isBlank()) {
            flags.add("-Dse.pelrabex.idpHost=" + idpHost);
        }
        String portalHost = System.getProperty("se.pelrabex.portalHost");
        if (portalHost != null && !portalHost.isBlank()) {
            flags.add("-Dse.pelrabex.portalHost=" + portalHost);
        }
        String asHost = System.getProperty("se.pelrabex.asHost");
        if (asHost != null && !asHost.isBlank()) {
            flags.add("-Dse.pelrabex.asHost=" + asHost);
        }
        // The UI scale is forwarded only on Linux, and there even if its value is blank.
        if (ctx.isLinux()) {
            String uiScale = System.getProperty("sun.java2d.uiScale");
            if (uiScale != null) {
                flags.add(String.format("-Dsun.java2d.uiScale=%s", uiScale));
            }
        }
        return flags;
    }
}
