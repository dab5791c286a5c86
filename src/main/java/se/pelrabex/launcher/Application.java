/*
 * Runs the launcher's start-up sequence in two progress phases. start first takes an optional
 * -local directory out of the arguments. In the first window it either loads the user's authorized
 * products from the authorization server into the store and picks a program, or, once the user
 * confirms a warning dialog, installs the program from the local directory. In the second window
 * it prepares the chosen program with the remaining arguments, saves the store and starts the
 * launcher.
 */
package se.pelrabex.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import se.pelrabex.launcher.store.NetworkException;
import se.pelrabex.launcher.store.ProgramStore;
import se.pelrabex.launcher.store.ShowableException;
import se.pelrabex.launcher.store.authorization.AuthorizationServer;
import se.pelrabex.launcher.store.authorization.AuthorizedProduct;
import se.pelrabex.launcher.store.program.Launcher;
import se.pelrabex.launcher.store.program.Program;
import se.pelrabex.launcher.store.program.ProgramWithArguments;
import se.pelrabex.launcher.store.remote.RemoteRegistry;
import se.pelrabex.launcher.ui.LauncherProgress;
import se.pelrabex.launcher.ui.LauncherProgressFactory;
import se.pelrabex.launcher.ui.chooser.ProgramChooser;

public class Application {
    private final static Logger LOG = Logger.getLogger(Application.class.getName());

    private final ResourceBundle bundle = ResourceBundle.getBundle("LauncherTranslations");
    private final Settings settings;
    private final ProgramStore store;
    private final AuthorizationServer authServer;
    private final LauncherProgressFactory progressFactory;
    private final ProgramChooser chooser;

    /**
     * Every dependency goes through requireNonNull, so a null argument fails here with
     * NullPointerException and later code never checks for null.
     */
    public Application(final Settings settings, final ProgramStore store, final AuthorizationServer authServer,
      final ProgramChooser chooser, final LauncherProgressFactory progressFactory)
    {
        this.settings = Objects.requireNonNull(settings);
        this.store = Objects.requireNonNull(store);
        this.authServer = Objects.requireNonNull(authServer);
        this.progressFactory = Objects.requireNonNull(progressFactory);
        this.chooser = Objects.requireNonNull(chooser);
    }

    public void start(List<String> args) throws IOException {
        Path local = null;
        // Works on a copy, so removing -local and its value leaves the caller's list untouched and
        // also works when the caller passed an unmodifiable list.
        args = new ArrayList<>(args);
        ListIterator<String> it = args.listIterator();
        while (it.hasNext()) {
            final String current = it.next();
            if ("-local".equals(current)) {
                it.remove();
                local = Paths.get(it.next());
                if (!Files.isDirectory(local)) {
                    // A path that is not an existing directory is taken as a file inside the
                    // install directory. For example, lib/app.jar becomes the absolute path of
                    // lib, resolved against the working directory.
                    local = local.toAbsolutePath().getParent();
                }
                // The flag was removed before next(), so this second remove drops its value. Only
                // the first -local is handled, because the loop breaks here.
                it.remove();
                break;
            }
        }
        ProgramWithArguments program;
        // This first progress window covers authorization and program choice. Try-with-resources
        // closes it before preparation opens a second window.
        try (LauncherProgress progress = progressFactory.newInstance()) {
            if (local == null) {
                // Not a locally installed program
                progress.setHeading(bundle.getString("Application.starting"), null);
                progress.setIndeterminate(true);
                progress.start();

                final Path root = settings.getOrCreateRootPath();
                Logger.getLogger(Main.class.getName()).log(Level.INFO, String.format("Creating ProgramStore with root='%s'", root));
                progress.setDescription(bundle.getString("Application.initializing"));

                progress.setDescription(bundle.getString("Application.authorizing"));
                progress.setIndeterminate(true);
                // authorizePrograms only logs its failures, so the user can still pick from
                // whatever the store already holds.
                authorizePrograms(store);
                if (progress.isCancelled()) {
                    return;
                }

                // A null result means selectProgram has already shown an error or the chooser
                // returned nothing, so start just returns.
                program = selectProgram(args, store, progress);
                if (program == null) {
                    return;
                }
            } else {
                // A locally installed program
                int response = JOptionPane.showConfirmDialog(null,
                  "This will start a local application. The authenticity of the program can not be verified.",
                  "Untrusted source",
                  JOptionPane.OK_CANCEL_OPTION,
                  JOptionPane.WARNING_MESSAGE);
                if (response != JOptionPane.OK_OPTION) {
                    LOG.info("User did not accept locally installed program");
                    return;
                }
                program = ProgramWithArguments.createWithNoArguments(store.installLocal(local, progress));
            }
        }

        try (LauncherProgress progress = progressFactory.newInstance()){
            progress.start();
            progress.setDescription(bundle.getString("Application.lookingForUpdates"));
            progress.setHeading(program.program.getTitle(), program.program.getIcon(32));
            try {
                // The first argument is always dropped, because in the remote path it named the
                // product. For example, args [tool, --debug] with program arguments
                // [--prefer-claim=lite] give [--debug, --prefer-claim=lite].
                List<String> tailArgs = new ArrayList<>(args.size() > 1 ? args.subList(1, args.size()) : List.of());
                tailArgs.addAll(program.arguments);
                final Launcher launcher = program.program.prepare(tailArgs, progress);
                if (progress.isCancelled()) {
                    return;
                }
                // The store is saved only after preparation succeeds without cancellation. The
                // progress window is closed before control passes to the launcher.
                this.store.save();
                progress.close();

                launcher.start();
            } catch (final ShowableException ex) {
                Logger.getLogger(Application.class.getName()).log(Level.SEVERE, "failed to start program", ex);
                progress.closeWithError(ex.getDialogTitle(), ex.getDialogMessage());
            }
        }
    }

    /**
     * Fetches the authorized products and installs them into the store. A failed fetch skips
     * installation entirely. Every failure is logged as a warning and swallowed.
     */
    private void authorizePrograms(final ProgramStore store) {
        final Set<AuthorizedProduct> authorizedProducts;
        try {
            authorizedProducts = this.authServer.getAuthorizedProducts();
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to fetch authorized products from AS", ex);
            return;
        }

        try {
            store.installProducts(authorizedProducts);
        } catch (final IOException ex) {
            LOG.log(Level.WARNING, "Failed to install products", ex);
        } catch (final NetworkException ex) {
            LOG.log(Level.WARNING, "Failed to install products", ex);
        } catch (final RemoteRegistry.RegistryServerException ex) {
            LOG.log(Level.WARNING, "Failed to install products", ex);
        }
    }

    /**
     * Returns null after showing an error when the store is empty or holds no program for the
     * requested product. A single candidate is returned directly, and two or more go to the
     * chooser.
     */
    private ProgramWithArguments selectProgram(final List<String> args, final ProgramStore store, LauncherProgress progress) {
        if (store.isEmpty()) {
            LOG.info("The store is empty, user is not authorized to run any programs. Will exit");
            progress.closeWithError("Error", bundle.getString("Application.noAuthorizedProducts"));
            return null;
        }
        final String selectedProduct = getSelectedProduct(args);
        final Collection<ProgramWithArguments> possiblePrograms = createProgramsWithArguments(store.getPrograms(selectedProduct));
        // createProgramWithArgument yields at least one entry per program, so this is empty only
        // when the store returned no programs for the product.
        if (possiblePrograms.isEmpty()) {
            LOG.info("Store does not contain any programs with product " + selectedProduct + ". Will exit");
            progress.closeWithError("Error", bundle.getString("Application.noAuthorizedProducts"));
            return null;
        }
        if (possiblePrograms.size() == 1) {
            return possiblePrograms.iterator().next();
        } else {
            // User has to select which program to run
            progress.close();
            return this.chooser.choose(possiblePrograms.stream());
        }
    }

    private static String getSelectedProduct(final List<String> args) {
        return args.isEmpty() ? null : args.get(0);
    }

    private static Collection<ProgramWithArguments> createProgramsWithArguments(final Collection<Program> programs) {
        return programs.stream().flatMap(Application::createProgramWithArgument).collect(Collectors.toList());
    }

    /**
     * A modeling-tool program gets one entry for each boolean claim it holds among modeling-tool
     * and lite, each with a label and a matching --prefer-claim argument. With both claims the
     * user picks between two entries. With neither claim, or for any other product, there is a
     * single entry without arguments.
     */
    private static Stream<ProgramWithArguments> createProgramWithArgument(final Program program) {
        if ("modeling-tool".equals(program.getProduct())) {
            List<ProgramWithArguments> result = new ArrayList<>();
            // If we have modeling-tool the user may have tool and lite version to choose from
            if (program.getClaims().hasBooleanClaim("modeling-tool")) {
                result.add(ProgramWithArguments.createWithArguments(program, "modeling-tool", "--prefer-claim=modeling-tool"));
            }
            if (program.getClaims().hasBooleanClaim("lite")) {
                // Yes we have lite version
                result.add(ProgramWithArguments.createWithArguments(program, "lite", "--prefer-claim=lite"));
            }
            // Without this fallback, a modeling-tool program holding neither claim would produce
            // no entry and drop out of selection.
            if (!program.getClaims().hasBooleanClaim("modeling-tool") && !program.getClaims().hasBooleanClaim("lite")) {
                // Do not select anything and let the application decide
                result.add(ProgramWithArguments.createWithNoArguments(program));
            }
            return result.stream();
        } else {
            return Stream.of(ProgramWithArguments.createWithNoArguments(program));
        }
    }
}
