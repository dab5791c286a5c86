/*
 * Checks how Settings finds and reads its properties file. Each test points the user.home and
 * user.dir system properties at a JUnit temporary folder, writes settings files there, and
 * compares what Settings.load and the getters return. These properties are JVM-wide, so the
 * @AfterEach hook puts them back and clears launcher.test.dir. The tests show the lookup order:
 * the file under the home folder is read first, config under the working directory is the
 * fallback, and load returns null when neither file exists.
 */
package se.pelrabex.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @TempDir
    Path home;

    /**
     * Captured when the test instance is built, before any test changes the property, so restore
     * can put back the value the JVM started with.
     */
    private final String userHome = System.getProperty("user.home");
    private final String userDir = System.getProperty("user.dir");

    @AfterEach
    void restore() {
        System.setProperty("user.home", userHome);
        System.setProperty("user.dir", userDir);
        System.clearProperty("launcher.test.dir");
    }

    @Test
    void settingsFileIsReadFromAppData() throws Exception {
        System.setProperty("user.home", home.toString());
        // The file below refers to %launcher.test.dir%, so this system property is what the store
        // path must resolve against: home/elsewhere/store.
        System.setProperty("launcher.test.dir", home.resolve("elsewhere").toString());
        // The lines test parsing rules. Blanks around '=' are trimmed, and a line with no '=' is
        // skipped without failing the load. The password "s=cret" is split only at the first '=',
        // so the value keeps its own '='.
        Fixtures.write(home.resolve(".2conciliate/local/Launcher/settings.properties"), String.join("\n",
                "store.path = %launcher.test.dir%/store",
                "store.logLevel=FINE",
                "no equals sign here",
                "proxy.enabled=true",
                "proxy.host=proxy.example",
                "proxy.port=3128",
                "proxy.username=anna",
                "proxy.password=s=cret",
                "proxy.nonHosts=localhost|*.vendor.example",
                "environment.selectable=true"));

        Settings settings = Settings.load(new Context());

        assertEquals(home.resolve("elsewhere/store"), settings.getOrCreateRootPath());
        assertEquals(Level.FINE, settings.getLogLevel());
        assertTrue(settings.isProxyEnabled());
        assertEquals("proxy.example", settings.getProxyHost());
        // The port comes back as the text written, not as a number.
        assertEquals("3128", settings.getProxyPort());
        assertEquals("anna", settings.getProxyUser());
        assertEquals("s=cret", settings.getProxyPassword());
        assertEquals("localhost|*.vendor.example", settings.getProxyNonHosts());
        assertTrue(settings.isEnvironmentSelectable());
    }

    @Test
    void withoutAnAppDataFileTheProgramFoldersConfigIsReadElseNothing() throws Exception {
        System.setProperty("user.home", home.toString());
        System.setProperty("user.dir", home.toString());
        // With no file in either place, load gives null, yet a Settings built directly still has a
        // root: the Launcher folder under home.
        assertNull(Settings.load(new Context()));
        assertEquals(home.resolve(".2conciliate/local/Launcher"), new Settings(new Context()).getOrCreateRootPath());

        // With no file under home, config/settings.properties under user.dir is read, and
        // getSettingsFile reports that exact path.
        Path config = Fixtures.write(home.resolve("config/settings.properties"), "store.logLevel=WARNING");
        Settings settings = Settings.load(new Context());
        assertEquals(Level.WARNING, settings.getLogLevel());
        assertEquals(config, settings.getSettingsFile().get());
    }

    @Test
    void unknownVariablesStayAsWritten() {
        // A name that matches no variable stays in the text with its percent signs, instead of
        // being replaced by an empty string.
        assertEquals("%NO_SUCH_VAR_42%/x", Settings.replaceEnv("%NO_SUCH_VAR_42%/x"));
    }
}
