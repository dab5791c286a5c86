/*
 * End-to-end tests of installing, repairing and starting products. Each test publishes .mtmf
 * manifests into the shared data folder from Vendor.data(), then builds a ProgramStore under a
 * JUnit temporary root. The store is driven either directly through installProducts and prepare,
 * or through Application.start with a progress factory. Granted products come from
 * AuthorizationServer over MockAuthorizationServerConnection, and the asserted license keys follow
 * from that connection. Every manifest passes -Dout=root/out.txt, so a test sees that a program
 * started when that file holds output.
 */
package se.pelrabex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.launcher.store.ProgramStore;
import se.pelrabex.launcher.store.authorization.AuthorizationServer;
import se.pelrabex.launcher.store.authorization.AuthorizedProduct;
import se.pelrabex.launcher.store.authorization.MockAuthorizationServerConnection;
import se.pelrabex.launcher.store.program.Program;
import se.pelrabex.launcher.ui.LauncherProgressFactory;
import se.pelrabex.launcher.ui.chooser.ProgramChooser;
import se.pelrabex.launcher.ui.progress.LauncherProgressDialog;
import se.pelrabex.launcher.ui.progress.LauncherProgressDialogFactory;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * What the launcher does with granted products, granted here only by the mock authorization data
 * among the tests, against the vendor stand-in's registry.
 */
class StoreFlowTest {

    static final String HELLO_URI = "https://lic.vendor.example/releases/hello/Hello.java";

    @TempDir
    Path root;

    Path data;
    /**
     * One progress shared by the calls in a test. Its errors list shows whether any start reported
     * a failure.
     */
    final TestProgress progress = new TestProgress();
    final LauncherAuth auth = Fixtures.auth();
    final AuthorizationServer authServer = new AuthorizationServer(new MockAuthorizationServerConnection());

    @BeforeEach
    void vendor() throws Exception {
        data = Vendor.data();
        // Rewritten before every test, because one test deletes it to prove that a second start
        // downloads nothing.
        Fixtures.write(data.resolve("releases/hello/Hello.java"), Fixtures.HELLO);
    }

    @AfterEach
    void unpublish() throws Exception {
        // Only published manifests are removed. The shared data folder outlives each test, so a
        // leftover release would leak into the next test's registry.
        try (Stream<Path> files = Files.list(data.resolve("releases"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".mtmf")).collect(Collectors.toList())) {
                Files.delete(file);
            }
        }
    }

    /**
     * Publishes releases/<product>-<version>.mtmf. The manifest holds the -Dout option, the
     * program arguments, and the runtime version with the zip's SHA-256 and length. The runtime
     * URL is runtimes/jdk-<jre>.zip. The resources are Hello.java followed by any extra entries.
     * The returned path lets a test move the manifest's modified time.
     */
    Path publish(String product, String version, String arguments, String jre, byte[] zip, String... extra) throws Exception {
        String[] resources = Stream.concat(Stream.of(Fixtures.resource("Hello.java", Fixtures.HELLO.getBytes(StandardCharsets.UTF_8), HELLO_URI)),
                Stream.of(extra)).toArray(String[]::new);
        return Fixtures.write(data.resolve("releases/" + product + "-" + version + ".mtmf"), Fixtures.manifest(product, version,
                "-Dout=" + root.resolve("out.txt"), arguments, jre, Fixtures.sha256(zip), zip.length,
                "https://lic.vendor.example/runtimes/jdk-" + jre + ".zip", resources));
    }

    Path publish(String product, String version, String arguments, String... extra) throws Exception {
        // Uses runtime 17.0.1, described by the hash and length of an empty byte array.
        return publish(product, version, arguments, "17.0.1", new byte[0], extra);
    }

    ProgramStore store(Context ctx) throws Exception {
        String registry = Environment.getEnvironment().getRegistryEndpoint();
        // Reuses the store saved under root when load finds one; otherwise builds an empty store
        // on the same root and registry.
        ProgramStore store = ProgramStore.load(root, registry, ctx, auth);
        return store != null ? store : new ProgramStore(root, registry, ctx, auth);
    }

    void start(LauncherProgressFactory progressFactory, String... args) throws Exception {
        // Builds the application from fresh Settings and a freshly loaded store. In args, the
        // product name comes first and the program arguments follow.
        new Application(new Settings(new Context()), store(new Context()), authServer, ProgramChooser.createUIChooser(), progressFactory)
                .start(List.of(args));
    }

    Set<String> keys(ProgramStore store, String product) {
        // Collects the license keys of the product's installed programs, so a product with nothing
        // installed gives an empty set.
        return store.getPrograms(product).stream().map(p -> p.getLicenseKey().getLicenseKey()).collect(Collectors.toSet());
    }

    @Test
    void grantedProductsAreInstalledFromTheRegistryAndLoadBack() throws Exception {
        publish("modeling-tool", "1.0", "Hello.java");
        publish("lite", "2.0", "Hello.java");
        ProgramStore store = store(new Context());

        store.installProducts(authServer.getAuthorizedProducts());

        assertEquals(Set.of("1000-0000-0000-0000-01"), keys(store, "modeling-tool"));
        assertEquals(Set.of("1000-0000-0000-0000-02", "1000-0000-0000-0000-03"), keys(store, "lite"));
        // slas is granted but has no published release here, so it must be skipped while the other
        // products still install.
        assertEquals(Set.of(), keys(store, "slas"), "code 101 skips only the product that has no release");
        assertTrue(Files.exists(root.resolve("manifest/1000-0000-0000-0000-03/lite-2.0.mtmf")));
        // A second store loaded from the same root must hold the same programs, which shows that
        // installProducts saved what it installed.
        assertEquals(new HashSet<>(store.getPrograms(null)), new HashSet<>(store(new Context()).getPrograms(null)));
    }

    @Test
    void changedReleasesAreReinstalledAndProductsNoLongerGrantedRemoved() throws Exception {
        publish("modeling-tool", "1.0", "Hello.java");
        Path lite = publish("lite", "2.0", "Hello.java");
        ProgramStore store = store(new Context());
        Set<AuthorizedProduct> granted = authServer.getAuthorizedProducts();
        store.installProducts(granted);
        String installedAt = store.getPrograms("lite").iterator().next().getManifestLastModified();

        // Rewrites the lite manifest with new arguments. Its modified time is then pushed 60,000
        // ms later, so the store sees a newer manifest even if the rewrite kept the old timestamp.
        publish("lite", "2.0", "Hello.java changed");
        Files.setLastModifiedTime(lite, FileTime.fromMillis(Files.getLastModifiedTime(lite).toMillis() + 60_000));
        // Passing only lite as granted makes modeling-tool ungranted, so its program and its
        // resources folder must go.
        store.installProducts(granted.stream().filter(p -> p.getProduct().equals("lite")).collect(Collectors.toSet()));

        assertEquals(Set.of(), keys(store, "modeling-tool"));
        assertFalse(Files.exists(root.resolve("resources/1000-0000-0000-0000-01/modeling-tool-1.0")));
        Program reinstalled = store.getPrograms("lite").iterator().next();
        assertNotEquals(installedAt, reinstalled.getManifestLastModified());
        assertTrue(Files.readString(root.resolve("manifest/1000-0000-0000-0000-02/lite-2.0.mtmf")).contains("Hello.java changed"));
        // The saved store is left with two programs: the two lite license keys.
        assertEquals(2, Fixtures.json(root.resolve("store.json")).getJsonArray("programs").size());
    }

    @Test
    void productIsDownloadedAndStartedWithItsClaimAndArgumentsThenStartsWithoutDownloading() throws Exception {
        publish("modeling-tool", "1.0", "Hello.java fromManifest");
        Path out = root.resolve("out.txt");
        // Expected output layout: the manifest's argument "fromManifest", then the command-line x1
        // x2, then one --prefer-claim value. That value is the product, token, install folder and
        // null, joined by '|'.
        String expected = "fromManifest x1 x2 --prefer-claim=modeling-tool|test-token|"
                + root.resolve("resources/1000-0000-0000-0000-01/modeling-tool-1.0") + "|null";

        start(() -> progress, "modeling-tool", "x1", "x2");
        assertEquals(expected, Fixtures.awaitOutput(out));

        Files.delete(out);
        // With Hello.java gone from the registry, the second start can only succeed from the
        // installed copy.
        Files.delete(data.resolve("releases/hello/Hello.java"));
        start(() -> progress, "modeling-tool", "x1", "x2");
        assertEquals(expected, Fixtures.awaitOutput(out));
        assertEquals(List.of(), progress.errors);
    }

    @Test
    void chosenProgramIsTheOneThatStarts() throws Exception {
        publish("lite", "2.0", "Hello.java");
        // The clicker thread is started before the launch. It waits for a ProgramView that holds a
        // label with this text, then clicks it, which selects the lite program under key ...-03.
        Vendor.click(c -> c.getClass().getSimpleName().equals("ProgramView")
                && Vendor.find(c, l -> l instanceof JLabel label && String.valueOf(label.getText()).contains("Bertil med servrar")) != null);

        start(() -> progress, "lite");

        assertTrue(Fixtures.awaitOutput(root.resolve("out.txt")).contains(root.resolve("resources/1000-0000-0000-0000-03/lite-2.0").toString()));
    }

    @Test
    void closingTheProgressWindowAbortsTheDownloadAndNothingStarts() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch dropped = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 1_000_000);
            // Counted down once headers are sent, so the clicker thread knows the download has
            // begun.
            requested.countDown();
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    body.write(new byte[1000]);
                    body.flush();
                    Vendor.sleep(50);
                }
            } catch (IOException ex) {
                // A write fails once the launcher closes the connection; reaching this catch is
                // the proof that the download was aborted.
                dropped.countDown();
            }
        });
        slow.start();
        try {
            String uri = "http://localhost:" + slow.getAddress().getPort() + "/big.bin";
            publish("modeling-tool", "1.0", "Hello.java",
                    Fixtures.resource("big.bin", new byte[1_000_000], uri));
            // Waits up to 30 s for the first request, then clicks the label whose icon is a
            // HiDpiIcon, which this test treats as the dialog's close control.
            new Thread(() -> {
                try {
                    requested.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    return;
                }
                Vendor.click(c -> c instanceof JLabel label && label.getIcon() instanceof HiDpiIcon);
            }).start();

            start(new LauncherProgressDialogFactory(), "modeling-tool");

            assertTrue(dropped.await(10, TimeUnit.SECONDS), "the download was not aborted");
            // Gives a start that wrongly followed the abort one second to write out.txt before its
            // absence is checked.
            Thread.sleep(1000);
            assertFalse(Files.exists(root.resolve("out.txt")));
            assertFalse(Files.exists(root.resolve("resources/1000-0000-0000-0000-01/modeling-tool-1.0/big.bin")));
        } finally {
            // Stopped in finally, so the server thread and port are released even when an
            // assertion fails.
            slow.stop(0);
        }

        LauncherProgressDialog closedAtOnce = new LauncherProgressDialog();
        // start and close run in one event-thread task. The empty task after it lets anything
        // start queued for later run first, so isShowing is read after the deferred show.
        SwingUtilities.invokeAndWait(() -> {
            closedAtOnce.start();
            closedAtOnce.close();
        });
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(closedAtOnce.isShowing(), "a close before the deferred show leaves the window hidden");
    }

    @Test
    void windowsRuntimeIsDownloadedUnpackedRecordedAndRepaired() throws Exception {
        // A context that reports Windows and nothing else, so the store takes the Windows runtime
        // path with bin/java.exe.
        Context windows = new Context() {
            @Override
            public boolean isWindows() {
                return true;
            }

            @Override
            public boolean isNix() {
                return false;
            }

            @Override
            public boolean isLinux() {
                return false;
            }
        };
        // A two-entry runtime zip. The saved store must record both unpacked files under the
        // runtime.
        byte[] zip = Vendor.zip("bin/java.exe", "java 11", "lib/modules", "modules");
        Files.write(data.resolve("runtimes/jdk-11.0.2.zip"), zip);
        publish("slas", "4.0", "Hello.java", "11.0.2", zip);
        ProgramStore store = store(windows);
        store.installProducts(authServer.getAuthorizedProducts());
        Program program = store.getPrograms("slas").iterator().next();

        assertNotNull(program.prepare(List.of(), progress));
        store.save();

        Path java = root.resolve("jre/11.0.2/bin/java.exe");
        assertEquals("java 11", Files.readString(java));
        assertEquals(2, Fixtures.json(root.resolve("store.json"))
                .getJsonArray("runtimes").getJsonObject(0).getJsonArray("files").size());

        // Corrupts java.exe, then loads a fresh store from disk; its prepare must restore the
        // original content.
        Files.writeString(java, "changed");
        assertNotNull(store(windows).getPrograms("slas").iterator().next().prepare(List.of(), progress));
        assertEquals("java 11", Files.readString(java));

        Files.writeString(java, "changed");
        Files.delete(root.resolve("jre/11.0.2/lib/modules"));
        // checks stays -1 until a description starting with "Unpacking" sets it to 0. The first
        // isCancelled call after that raises it to 1 and returns false. The second raises it to 2
        // and returns true. So unpacking is cancelled after its first file.
        TestProgress cancelsAfterTheFirstUnpackedFile = new TestProgress() {
            int checks = -1;

            @Override
            public void setDescription(String description) {
                checks = description.startsWith("Unpacking") ? 0 : checks;
            }

            @Override
            public boolean isCancelled() {
                return checks >= 0 && ++checks > 1;
            }
        };
        // A cancelled prepare returns null. The next prepare must unpack again, so lib/modules,
        // deleted above, has to come back.
        assertNull(program.prepare(List.of(), cancelsAfterTheFirstUnpackedFile));
        assertNotNull(program.prepare(List.of(), progress));
        assertEquals("modules", Files.readString(root.resolve("jre/11.0.2/lib/modules")), "a cancelled unpack is not taken as installed");
    }
}
