/*
 * Runs Main through MainDriver in a child JVM whose user.home is a temporary folder, so each test
 * has its own launcher root under that home. A test can write settings.properties there before
 * starting. start copies this JVM's class path, host-file and trust-store properties into the
 * child, appends all its output to console.txt, and sets LAUNCHER_TEST_BASE in its environment.
 * exit waits for the child to end. The tests then check exit codes, the program's out.txt, the
 * launcher log and the folders left behind.
 */
package se.pelrabex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.launcher.store.NetworkException;
import se.pelrabex.launcher.ui.ExceptionDialog;

/**
 * Main run as a user runs it: its own process, with its own home folder.
 */
class MainTest {

    @TempDir
    Path home;

    @BeforeAll
    static void vendor() throws Exception {
        Vendor.data();
    }

    Path root() {
        return home.resolve(".2conciliate/local/Launcher");
    }

    void settings(String... lines) throws Exception {
        Fixtures.write(root().resolve("settings.properties"), String.join("\n", lines));
    }

    Path bundle(String... extra) throws Exception {
        return Fixtures.bundle(home.resolve("bundle"), home.resolve("out.txt"), "17.0.1", "Hello.java", extra);
    }

    Process start(String driver, List<String> jvm, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Ddriver=" + driver,
                "-Ddriver.dump=" + home.resolve("dump.txt")));
        // Hands on the host file and trust store, so the child resolves and trusts the same hosts
        // as this JVM.
        for (String key : List.of("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")) {
            command.add("-D" + key + "=" + System.getProperty(key));
        }
        command.addAll(jvm);
        command.add(MainDriver.class.getName());
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("console.txt").toFile()));
        // Settings can refer to %LAUNCHER_TEST_BASE%. The first test uses it to move the store to
        // home/elsewhere.
        builder.environment().put("LAUNCHER_TEST_BASE", home.resolve("elsewhere").toString());
        return builder.start();
    }

    int exit(Process process) throws Exception {
        // Kills a child still running after 60 s and fails, showing its console output.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("still running: " + Files.readString(home.resolve("console.txt")));
        }
        return process.exitValue();
    }

    @Test
    void settingsMoveTheStoreSetTheLogLevelAndHandTheProxyToTheProgram() throws Exception {
        // Moves the store, raises the log level to FINEST and enables a proxy with credentials and
        // hosts to bypass.
        settings("store.path=%LAUNCHER_TEST_BASE%/store", "store.logLevel=FINEST", "proxy.enabled=true",
                "proxy.host=proxy.invalid", "proxy.port=3128", "proxy.username=anna", "proxy.password=secret42",
                "proxy.nonHosts=localhost|127.0.0.1|*.vendor.example");

        // The bundle adds launcher.proxy=true, and the driver answers the Untrusted source dialog.
        assertEquals(0, exit(start("answer:Untrusted source", List.of(), "-local", bundle("launcher.proxy=true").toString(), "hello")));

        // Hello writes the proxy host last, so the output must end with the configured host.
        assertTrue(Fixtures.awaitOutput(home.resolve("out.txt")).endsWith("|proxy.invalid"));
        String log = Files.readString(home.resolve("elsewhere/store/launcher.log"));
        assertTrue(log.contains("Logging is now initialized"), "FINEST reaches the log file");
        // The proxy password goes to the program as a VM option, but the log must show it only
        // masked.
        assertTrue(log.contains("-Dhttp.proxyPassword=****") && !log.contains("secret42"));
        // The release must be installed under the moved store.
        assertTrue(Files.isDirectory(home.resolve("elsewhere/store/resources/0000-0000-0000-0000-00/hello-1.0")));
    }

    @Test
    void pickedEnvironmentIsPublishedAndKeepsItsOwnStore() throws Exception {
        settings("environment.selectable=true");

        // Picks LABS in the environment picker before the install asks about the untrusted source.
        assertEquals(0, exit(start("click:LABS;answer:Untrusted source", List.of(), "-local", bundle().toString(), "hello")));

        Fixtures.awaitOutput(home.resolve("out.txt"));
        // The chosen environment's host must be handed on as a system property and show in the
        // log.
        assertTrue(Files.readString(root().resolve("launcher.log")).contains("-Dse.pelrabex.asHost=https://as.labs.vendor.example"));
        // A non-default environment keeps its store under other-environment-root/labs.
        assertTrue(Files.isDirectory(root().resolve("other-environment-root/labs/resources/0000-0000-0000-0000-00/hello-1.0")));
    }

    @Test
    void closingTheEnvironmentPickerExitsWithZero() throws Exception {
        settings("environment.selectable=true");
        // Closing the picker must exit with 0 and create no resources folder.
        assertEquals(0, exit(start("close:2c8 Launcher: Select environment", List.of())));
        assertFalse(Files.exists(root().resolve("resources")));
    }

    @Test
    void idpHostPicksTheEnvironmentWithoutThePicker() throws Exception {
        settings("environment.selectable=true");
        // The idpHost property must preselect the test environment without showing the picker.
        // With an empty store an Error dialog appears, which the driver answers.
        assertEquals(0, exit(start("answer:Error", List.of("-Dse.pelrabex.idpHost=https://idp.test.vendor.example"))));
        assertTrue(Files.isDirectory(root().resolve("other-environment-root/test/resources")));
        assertTrue(Files.readString(root().resolve("launcher.log")).contains("The store is empty"));
    }

    @Test
    void secondStartExitsWithSevenAndHandsOverFocusOrToken() throws Exception {
        Process first = start("", List.of());
        try {
            // The first instance counts as started once its log file exists, polling up to about
            // 10 s.
            for (int i = 0; i < 100 && !Files.exists(root().resolve("launcher.log")); i++) {
                Thread.sleep(100);
            }
            // A second plain start must exit 7 and ask the first to come to the front, which the
            // first logs.
            assertEquals(7, exit(start("", List.of())));
            for (int i = 0; i < 50 && !Files.readString(root().resolve("launcher.log")).contains("platform.request.focus"); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(root().resolve("launcher.log")).contains("To foreground listener got message: platform.request.focus"));

            // A second start carrying a token must also exit 7, and the token message must appear
            // in the .intraprocess file, read as UTF-16BE.
            assertEquals(7, exit(start("", List.of(), "-uri", "2connector://authenticated?token=T0K3N")));
            String channel = new String(Files.readAllBytes(root().resolve(".intraprocess")), StandardCharsets.UTF_16BE);
            assertTrue(channel.contains("response.authenticatedT0K3N"));
        } finally {
            // Waits after the kill so the first instance has ended before the windowless check.
            first.destroyForcibly().waitFor();
        }

        // Writes a one-file program that calls isSingleAndBringToFront with false and null, and
        // runs it in java's source mode.
        Path windowless = Fixtures.write(home.resolve("Windowless.java"), "public class Windowless { public static void main(String[] a) {"
                + " se.pelrabex.launcher.SingleInstanceProcess.isSingleAndBringToFront(java.nio.file.Path.of(a[0]), false, null,"
                + " new java.util.concurrent.CompletableFuture<>()); } }");
        Process alone = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), windowless.toString(), home.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        boolean ended = alone.waitFor(30, TimeUnit.SECONDS);
        alone.destroyForcibly();
        // The single instance must not keep its process alive once main returns.
        assertTrue(ended, "a first instance without windows ends when its main returns");
    }

    @Test
    void signInTokenIsUsedMaskedInTheLogAndNotPassedOn() throws Exception {
        // The token from -uri must reach the program through its environment, while a1 stays its
        // only argument.
        assertEquals(0, exit(start("answer:Untrusted source", List.of(),
                "-uri", "2connector://authenticated?token=T0K3N", "-local", bundle().toString(), "hello", "a1")));

        String out = Fixtures.awaitOutput(home.resolve("out.txt"));
        assertTrue(out.startsWith("a1|T0K3N|"), out);
        String log = Files.readString(root().resolve("launcher.log"));
        // The log must show the token only as token=CLEANED.
        assertTrue(log.contains("token=CLEANED") && !log.contains("T0K3N"));
    }

    @Test
    void uncaughtExceptionOpensTheExceptionDialog() throws Exception {
        Files.createDirectories(home.resolve("empty"));

        // An empty bundle folder makes the install fail with exit 255. Before that, the driver
        // opens the details, dumps the dialog and closes it.
        assertEquals(255, exit(start("answer:Untrusted source;click:Show more...;dump:;click:Close", List.of(),
                "-local", home.resolve("empty").toString())));

        String dialog = Files.readString(home.resolve("dump.txt"));
        assertTrue(dialog.contains("Could not find property file"), dialog);
        assertTrue(dialog.contains("button: Log file...\n") && dialog.contains("button: Settings...\n"), dialog);
        // Once Show more... has been clicked, it must be disabled.
        assertTrue(dialog.contains("button: Show more... (disabled)"), dialog);
    }

    @Test
    void networkProblemsShowTheirProblemAndSolution() throws Exception {
        // Builds the dialog in this JVM: its label must hold the exception's problem and solution,
        // and the problem must name the unknown host.
        NetworkException ex = NetworkException.createFrom(new UnknownHostException("lic.vendor.example"), new URL("https://lic.vendor.example/x"));
        String text = Vendor.find(new ExceptionDialog(null, false, ex), JLabel.class).getText();
        assertTrue(text.contains(ex.getProblem()) && text.contains(ex.getSolution()) && ex.getProblem().contains("lic.vendor.example"), text);
    }
}
