/*
 * Tests an Application wired from its real parts over a fresh temporary root. It checks three
 * paths: a plain start with no authorized products, a local bundle installed and run, and bundles
 * that must be refused. Each test signs in through Fixtures.auth. A single TestProgress gathers
 * the errors the application reports, so assertions can read them afterwards.
 */
package se.pelrabex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.launcher.store.ProgramStore;
import se.pelrabex.launcher.store.authorization.AuthorizationServer;
import se.pelrabex.launcher.ui.chooser.ProgramChooser;

/**
 * The launcher joined as Main joins it, against the vendor stand-in.
 */
class ApplicationTest {

    @TempDir
    Path root;

    /**
     * Is the same object for every Application built here, because the progress factory below
     * always returns this field.
     */
    final TestProgress progress = new TestProgress();

    @BeforeAll
    static void vendor() throws Exception {
        Vendor.data();
    }

    Application application(ProgramStore store, LauncherAuth auth) {
        return new Application(new Settings(new Context()), store, new AuthorizationServer(auth.getServerConnection()),
                ProgramChooser.createUIChooser(), () -> progress);
    }

    ProgramStore store(LauncherAuth auth) throws Exception {
        return new ProgramStore(root, Environment.getEnvironment().getRegistryEndpoint(), new Context(), auth);
    }

    Path bundle(String runtime) throws Exception {
        return Fixtures.bundle(root.resolve("bundle"), root.resolve("out.txt"), runtime, "Hello.java fromManifest");
    }

    @Test
    void plainStartEndsInNoAuthorizedProducts() throws Exception {
        LauncherAuth auth = Fixtures.auth();
        // Precondition: the sign-in grants no products, so the start has nothing to install.
        assertTrue(new AuthorizationServer(auth.getServerConnection()).getAuthorizedProducts().isEmpty());
        ProgramStore store = store(auth);

        application(store, auth).start(List.of());

        assertTrue(store.isEmpty());
        // The only reported error must be the translated no-authorized-products message.
        assertEquals(List.of(ResourceBundle.getBundle("LauncherTranslations").getString("Application.noAuthorizedProducts")), progress.errors);
    }

    @Test
    void localBundleIsInstalledAndStartedWithItsArgumentsAndToken() throws Exception {
        LauncherAuth auth = Fixtures.auth();
        Path bundle = bundle("17.0.1");
        Vendor.answer("Untrusted source", JOptionPane.OK_OPTION);

        // After -local come the bundle folder and the product name, and a1 and a2 follow as extra
        // program arguments.
        application(store(auth), auth).start(List.of("-local", bundle.toString(), "hello", "a1", "a2"));

        Path installed = root.resolve("resources/0000-0000-0000-0000-00/hello-1.0");
        // Hello.java is the source file that java runs, so the program's arguments are
        // fromManifest followed by a1 and a2. The token comes from the environment, the working
        // folder is the installed release, and the proxy host is null because none is set.
        assertEquals("fromManifest a1 a2|test-token|" + installed + "|null", Fixtures.awaitOutput(root.resolve("out.txt")));
    }

    @Test
    void localBundleWithARuntimeCloudOrangeLacksOrAFileOutsideItsFolderIsRefused() throws Exception {
        LauncherAuth auth = Fixtures.auth();
        // Runtime 9.9.9 must be refused, with the version quoted in the message.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> store(auth).installLocal(bundle("9.9.9"), progress));
        assertTrue(ex.getMessage().contains("'9.9.9'"), ex.getMessage());

        Path bundle = bundle("17.0.1");
        // Writes a zip with an entry ../../escape.txt, whose target lies outside the install
        // folder. installLocal must refuse it.
        Files.write(bundle.resolve("hello.zip"), Vendor.zip("Hello.java", Fixtures.HELLO, "../../escape.txt", "out"));
        ex = assertThrows(RuntimeException.class, () -> store(auth).installLocal(bundle, progress));
        assertTrue(ex.getMessage().contains("must be inside root"), ex.getMessage());
    }
}
