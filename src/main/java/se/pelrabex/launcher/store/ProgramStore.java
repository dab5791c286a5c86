/*
 * Keeps the local record of installed programs and Java runtimes under a root directory, saved as
 * store.json beside the resources, var, jre and manifest subdirectories. load rebuilds that record
 * from store.json. installProducts brings it in line with the products authorized remotely: it
 * fetches descriptors from the RemoteRegistry, downloads new or changed manifests, reuses or
 * creates runtimes and uninstalls programs that are no longer used. installLocal adds a program
 * from a local directory with empty hashes. Most changes end in save, which rewrites the whole
 * store.json from the in-memory program and runtime lists.
 */
package se.pelrabex.launcher.store;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import se.pelrabex.launcher.Context;
import se.pelrabex.launcher.LauncherAuth;
import se.pelrabex.launcher.PrintableName;
import se.pelrabex.launcher.Versions;
import se.pelrabex.launcher.common.Version;
import se.pelrabex.launcher.common.hash.ContentHash;
import se.pelrabex.launcher.common.hash.ContentHashAlgorithm;
import se.pelrabex.launcher.common.hash.FileHash;
import se.pelrabex.launcher.common.hash.FileHashAlgorithm;
import se.pelrabex.launcher.common.manifest.AppManifest;
import se.pelrabex.launcher.common.manifest.AppManifestSerializer;
import se.pelrabex.launcher.common.manifest.ManifestFileUtil;
import se.pelrabex.launcher.license.LicenseKey;
import se.pelrabex.launcher.store.authorization.AuthorizedProduct;
import se.pelrabex.launcher.store.program.Claims;
import se.pelrabex.launcher.store.program.Program;
import se.pelrabex.launcher.store.remote.ProgramDescriptor;
import se.pelrabex.launcher.store.remote.RemoteRegistry;
import se.pelrabex.launcher.ui.LauncherProgress;
import se.pelrabex.mt.tools.file.FileUtil;

public class ProgramStore {

    private static final Logger LOG = Logger.getLogger(ProgramStore.class.getName());
    private final RemoteRegistry registry;
    private final List<Program> programs = new ArrayList<>();
    private final List<JavaRuntime> runtimes = new ArrayList<>();
    private final Path allResourcesDir;
    private final Path allVarsDir;
    private final Path jreDir;
    private final Path manifestDir;
    private final Path dbFile;
    private final Context ctx;
    /**
     * The downloader is given a supplier rather than a list, so each time it asks it sees the
     * files of the programs in the store at that moment.
     */
    private final Downloader downloader = new DownloaderImpl(this::files);
    private final LauncherAuth auth;


    /**
     * Creates any missing subdirectory with createDirectory, which needs the root to exist
     * already. It then registers the running JVM as the builtin runtime. store.json is not read
     * here; load does that.
     */
    public ProgramStore(Path root, String registryEndpoint, Context ctx, LauncherAuth auth) throws IOException {

        this.registry = new RemoteRegistry(registryEndpoint);
        this.auth = auth;
        allResourcesDir = root.resolve("resources");
        if (!Files.exists(allResourcesDir)) {
            Files.createDirectory(allResourcesDir);
        }
        allVarsDir = root.resolve("var");
        if (!Files.exists(allVarsDir)) {
            Files.createDirectory(allVarsDir);
        }
        jreDir = root.resolve("jre");
        if (!Files.exists(jreDir)) {
            Files.createDirectory(jreDir);
        }
        manifestDir = root.resolve("manifest");
        if (!Files.exists(manifestDir)) {
            Files.createDirectory(manifestDir);
        }

        dbFile = root.resolve("store.json");
        this.ctx = ctx;
        addBuiltinRuntime();
    }

    /**
     * Returns null in four cases: store.json is missing, it cannot be read or parsed, its version
     * is older, or its version is incompatible. Callers take null to mean that no usable store was
     * found. Runtimes are loaded before programs because Program.load resolves each program's
     * runtime through getOrCreateRuntime, which first looks in the runtimes list.
     */
    public static ProgramStore load(Path root, String registryEndpoint, Context ctx, LauncherAuth auth) throws IOException {

        ProgramStore store = new ProgramStore(root, registryEndpoint, ctx, auth);
        if (!Files.exists(store.dbFile)) {
            LOG.log(Level.INFO, String.format("No store database found. Creating '%s'", store.dbFile));
            return null;
        }
        JsonObject json;
        try {
            String jsonStr = new String(Files.readAllBytes(store.dbFile), "UTF-8");
            json = Json.createReader(new StringReader(jsonStr)).readObject();
        }
        catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to load store database", ex);
            return null;
        }
        Version fileVersion = Version.parseVersion(json.getString("version"));
        // For an older file version, store.json and all four subdirectories are deleted, so the
        // next start begins from an empty root.
        if (fileVersion.compareTo(Versions.getStoreDbVersion()) < 0) {
            LOG.info("store.json is older version, will remove all files and start fresh");
            removeAllFiles(root);
            return null;
        }

        // A newer file that is still compatible is accepted. An incompatible one is left on disk
        // and null is returned.
        if (!Versions.getStoreDbVersion().isCompatible(fileVersion)) {
            LOG.log(Level.SEVERE, String.format("store.json found but was of a never version, expected '%s' was '%s'",
                    Versions.getStoreDbVersion(),
                    fileVersion));
            return null;
        }

        JsonArray runtimeList = json.getJsonArray("runtimes");
        for (int i = 0; i < runtimeList.size(); i++) {
            JsonObject runtimeJson = runtimeList.getJsonObject(i);
            try {
                // A saved runtime whose version equals the running JVM's is refused by addRuntime
                // as a duplicate of the builtin runtime, and that refusal is logged here like any
                // other load failure.
                store.addRuntime(JavaRuntime.load(runtimeJson, store.jreDir, ctx));
            }
            catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to load runtime: " + runtimeJson, ex);
            }
        }

        JsonArray programList = json.getJsonArray("programs");
        for (int i = 0; i < programList.size(); i++) {
            JsonObject programJson = programList.getJsonObject(i);
            // Programs saved with the local license are written by save but never rebuilt here, so
            // a local install does not outlive a restart.
            if (!isProgramLocallyInstalled(programJson)) {
                try {
                    store.addProgram(Program.load(programJson, store.manifestDir, store.allResourcesDir, store.allVarsDir, store::getOrCreateRuntime, store.downloader, ctx, auth));
                }
                catch (Exception ex) {
                    LOG.log(Level.SEVERE, "Failed to load program", ex);
                }
            }
            else {
                LOG.info("Ignoring locally installed program.");
            }
        }

        return store;
    }

    private static boolean isProgramLocallyInstalled(JsonObject programJson) {
        // JsonObject.getString throws when a key is absent. This call is outside the try below, so
        // such an entry ends the whole load with that exception.
        LicenseKey licenseKey = new LicenseKey(programJson.getString("license-key"), programJson.getString("license-key-description"));
        return LicenseKey.LOCAL_LICENSE.equals(licenseKey);

    }

    /**
     * Fetches a descriptor for each authorized product, then keeps, reinstalls or installs a
     * program for each descriptor. Finally it uninstalls every stored program not kept in this
     * pass. A registry error other than code 101 is rethrown before any program is touched.
     */
    public void installProducts(Collection<AuthorizedProduct> authorizedProducts) throws NetworkException, RemoteRegistry.RegistryServerException, IOException {
        LOG.info("Authorized products from AS: \n" + PrintableName.toString(authorizedProducts));

        List<ProgramDescriptor> availablePrograms = new ArrayList<>();
        for ( AuthorizedProduct product : authorizedProducts ) {
            try {
                ProgramDescriptor bundle = registry.getRequiredProgram(product.getLicenseKey(), product.getProduct(), product.getClaims());

                // A null descriptor means nothing to install for that product, so it is skipped.
                if ( bundle != null ) {
                    availablePrograms.add(bundle);
                }
            } catch (RemoteRegistry.RegistryServerException ex) {
                if (ex.getCode() == RemoteRegistry.RegistryServerException.NO_PRODUCT_FOR_LICENSE_KEY) {
                    LOG.log(Level.WARNING, "SLAS does not know of product '" + product.getProduct() + "': Server responded NO_PRODUCT_FOR_LICENSE_KEY (101).");
                    continue;
                }
                throw ex;
            }
        }
        
        List<Program> usedPrograms = new ArrayList<>();
        for (ProgramDescriptor availableProgram : availablePrograms) {

            Program installedProgram = findInstalledProgram(availableProgram);
            if (installedProgram != null) {
                // A changed manifest means the old program is removed and a fresh one is
                // downloaded. Only the new object goes into usedPrograms, so cleanup never sees
                // the old one.
                if (installedProgram.isManifestModified(availableProgram)) {
                    LOG.info("Local manifest for " + availableProgram.getName() + "exists but has changed on the server. Removing and reinstalling. Installed was " + installedProgram.getManifestLastModified() + ", server was " + availableProgram.getManifestLastModified());
                    removeProgram(installedProgram);
                    usedPrograms.add(install(availableProgram));
                }
                else {
                    LOG.info("Local manifest already exists and has not changed for " + availableProgram.getName());
                    // An unchanged program keeps its files and only takes the license key from the
                    // server's descriptor.
                    installedProgram.updateLicenseKey(availableProgram.getLicenseKey());
                    usedPrograms.add(installedProgram);
                }
            }
            else {
                LOG.info("Installing new program " + availableProgram.getName());
                usedPrograms.add(install(availableProgram));
            }
        }
        // update all claims, regardless if they are reinstalled or not.
        for (ProgramDescriptor availableProgram : availablePrograms) {

            // The program is looked up again because a reinstall replaced the object that the
            // first loop found.
            Program installedProgram = findInstalledProgram(availableProgram);
            if (installedProgram != null) {
                installedProgram.updateClaims(Claims.fromMap(availableProgram.getClaims()));
            }
        }
        // Any stored program not in usedPrograms is uninstalled unless it is running, and this
        // includes one added by installLocal.
        cleanup(usedPrograms);
    }

    public Stream<Program> programs() {
        // Streams the live list. Adding or removing programs while the stream is being used
        // changes what it sees.
        return programs.stream();
    }

    public boolean isEmpty() {
        return programs.isEmpty();
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + Objects.hashCode(this.registry);
        hash = 97 * hash + Objects.hashCode(this.programs);
        hash = 97 * hash + Objects.hashCode(this.runtimes);
        hash = 97 * hash + Objects.hashCode(this.allResourcesDir);
        hash = 97 * hash + Objects.hashCode(this.allVarsDir);
        hash = 97 * hash + Objects.hashCode(this.jreDir);
        hash = 97 * hash + Objects.hashCode(this.manifestDir);
        hash = 97 * hash + Objects.hashCode(this.dbFile);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ProgramStore other = (ProgramStore) obj;
        if (!Objects.equals(this.registry, other.registry)) {
            return false;
        }
        if (!Objects.equals(this.programs, other.programs)) {
            return false;
        }
        if (!Objects.equals(this.runtimes, other.runtimes)) {
            return false;
        }
        if (!Objects.equals(this.allResourcesDir, other.allResourcesDir)) {
            return false;
        }
        if (!Objects.equals(this.allVarsDir, other.allVarsDir)) {
            return false;
        }
        if (!Objects.equals(this.jreDir, other.jreDir)) {
            return false;
        }
        if (!Objects.equals(this.manifestDir, other.manifestDir)) {
            return false;
        }
        if (!Objects.equals(this.dbFile, other.dbFile)) {
            return false;
        }
        return true;
    }

    private Program findInstalledProgram(ProgramDescriptor descriptor) {
        // If several programs match the descriptor, any one of them may be returned.
        return programs().filter(program -> program.matches(descriptor)).findAny().orElse(null);
    }

    /**
     * Deletes the same names that the constructor creates, plus store.json. Each path is handled
     * on its own, so one failure does not stop the rest.
     */
    private static void removeAllFiles(Path root) {

        tryToRemove(root.resolve("store.json"));
        tryToRemove(root.resolve("jre"));
        tryToRemove(root.resolve("manifest"));
        tryToRemove(root.resolve("resources"));
        tryToRemove(root.resolve("var"));
    }

    /**
     * Paths that are missing, or that are neither a file nor a directory, are skipped. Deletion
     * errors are logged and not thrown.
     */
    private static void tryToRemove(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        try {
            if (Files.isRegularFile(path)) {
                Files.delete(path);
            }
            else if (Files.isDirectory(path)) {
                FileUtil.deltree(path.toFile());
            }
        }
        catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to clean old files", ex);
        }
    }

    /**
     * Supplies the downloader with the files of every program currently in the store.
     */
    private Stream<CheckableFile> files() {
        return programs().flatMap(Program::files);
    }

    private void removeUnusedRuntimes() {
        Set<JavaRuntime> usedRuntimes = programs().map(Program::getRuntime).collect(Collectors.toSet());
        List<JavaRuntime> runtimesToUninstall = runtimes.stream()
                .filter(runtime -> !usedRuntimes.contains(runtime))
                .collect(Collectors.toList());

        runtimesToUninstall.forEach(this::uninstall);
    }

    /**
     * The builtin runtime is left out because the constructor adds it again on every start. If it
     * were saved, load would refuse it as a duplicate version. The whole file is replaced, and a
     * write failure is only logged, so callers cannot tell that saving failed.
     */
    public void save() {
        JsonArrayBuilder programList = Json.createArrayBuilder();
        for (Program program : programs) {
            programList = programList.add(program.save());
        }
        JsonArrayBuilder runtimeList = Json.createArrayBuilder();
        for (JavaRuntime runtime : runtimes) {
            if (!runtime.isBuiltin()) {
                runtimeList = runtimeList.add(runtime.save());
            }
        }

        JsonObjectBuilder json = Json.createObjectBuilder()
                .add("version", Versions.getStoreDbVersion().toString())
                .add("programs", programList)
                .add("runtimes", runtimeList);
        // Encoded as UTF-8 to match the decoding in load.
        try (InputStream input = new ByteArrayInputStream(json.build().toString().getBytes("UTF-8"));) {
            Files.copy(input, dbFile, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to save store", ex);
        }
    }

    /**
     * Membership is tested with List.contains, that is with Program.equals. Each removal goes
     * through uninstall, which saves the store after every program it removes.
     */
    private void cleanup(Collection<Program> programsToKeep) {
        List<Program> programsToRemove = programs()
                .filter(Predicate.not(programsToKeep::contains))
                .collect(Collectors.toList());

        if ( programsToRemove.isEmpty() ) {
            return;
        }
        LOG.info("Will remove non used programs:\n" + PrintableName.toString(programsToRemove));
        for ( Program program : programsToRemove ) {
            uninstall(program);
        }
    }

    /**
     * Downloads the descriptor's manifest into manifest/<license key>/, checks it against the
     * descriptor and adds a program whose resources and var directories are named after the
     * license key. The store is saved before returning.
     */
    private Program install(ProgramDescriptor bundle) throws IOException {

        Logger.getLogger(ProgramStore.class.getName()).log(Level.INFO,
                String.format("'%s %s' is not in store. Downloading and adding.",
                        bundle.getProduct(),
                        bundle.getVersion()));

        Path resourcesDir = allResourcesDir.resolve(bundle.getLicenseKey().getLicenseKey());
        Path varsDir = allVarsDir.resolve(bundle.getLicenseKey().getLicenseKey());
        Path manifestFile = manifestDir
                .resolve(bundle.getLicenseKey().getLicenseKey())
                .resolve(ManifestFileUtil.getFileName(bundle.getProduct(), bundle.getVersion()));

        // The per-license-key manifest directory may not exist yet for a first install under that
        // key.
        if (!Files.exists(manifestFile.getParent())) {
            Files.createDirectories(manifestFile.getParent());
        }

        // Overwrites any manifest file already at this path.
        downloadManifest(bundle.getManifestURL(), manifestFile);

        AppManifest manifest;
        try (InputStream input = Files.newInputStream(manifestFile)) {
            manifest = AppManifestSerializer.read(input);
        }

        String actual = String.format("%s-%s",
                manifest.getRelease().getProduct(),
                manifest.getRelease().getVersion());

        String expected = String.format("%s-%s",
                bundle.getProduct(),
                bundle.getVersion());

        // Guards against the server's manifest disagreeing with its descriptor. For example, a
        // descriptor for app 1.2 with a manifest for app 1.3 compares "app-1.2" with "app-1.3" and
        // throws before anything is added to the store.
        if (!actual.equals(expected)) {
            throw new RuntimeException(String.format("Inconsistent versions from server. Bundle said '%s' but manifest says '%s'",
                    expected, actual));
        }

        // May create a runtime, and so save the store, before the program exists.
        JavaRuntime runtime = getOrCreateRuntime(manifest.getRun().getJre());
        Program program = new Program(bundle.getLicenseKey(),
                manifest,
                bundle.getManifestLastModified(),
                false,
                resourcesDir,
                varsDir,
                runtime,
                downloader, ctx, auth, Claims.fromMap(bundle.getClaims()));
        // Throws if an equal program is already stored.
        addProgram(program);
        save();
        return program;
    }

    /**
     * Builds a manifest from release.properties in the given directory, reading the keys product,
     * version, launcher.runtime, launcher.vmoptions, launcher.arguments, launcher.proxy and
     * launcher.file. It lists the bundle's zip file to fill the resource list. The program gets
     * the local license, fixed claims and a downloader that reads from that zip.
     */
    public Program installLocal(Path path, LauncherProgress progress) throws IOException {

        progress.start();
        progress.setIndeterminate(true);
        progress.setDescription("Discovering local bundles");

        Logger.getLogger(ProgramStore.class.getName()).log(Level.INFO,
                "Installing local program: " + path);

        LicenseKey licenseKey = LicenseKey.LOCAL_LICENSE;
        FileHashAlgorithm fileHashAlgorithm = new FileHashAlgorithm("SHA-256");
        ContentHashAlgorithm contentHashAlgorithm = new ContentHashAlgorithm("SHA-256");

        if (!Files.isDirectory(path)) {
            throw new IOException("Does not exist or is not a directory: " + path);
        }

        Path releasePropFile = path.resolve("release.properties");
        if (!Files.exists(releasePropFile)) {
            throw new IOException("Could not find property file: " + releasePropFile);
        }
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(releasePropFile)) {
            properties.load(reader);
        }

        Path resourcesDir = allResourcesDir.resolve(licenseKey.getLicenseKey());
        Path varsDir = allVarsDir.resolve(licenseKey.getLicenseKey());

        String product = properties.getProperty("product");
        String version = properties.getProperty("version");
        String title = "<locally installed>";
        List<AppManifest.ReleaseNotes> releaseNotes = new ArrayList<>();
        ZonedDateTime released = ZonedDateTime.now();
        List<String> icons = Collections.emptyList();

        AppManifest.Release release = new AppManifest.Release(product, version, title, releaseNotes, released, icons);

        String runtimeVersion = properties.getProperty("launcher.runtime");
        String vmOptions = properties.getProperty("launcher.vmoptions");
        String arguments = properties.getProperty("launcher.arguments");
        // A missing or non-"true" launcher.proxy value gives false.
        boolean proxy = Boolean.parseBoolean(properties.getProperty("launcher.proxy"));

        // The runtime version must appear in the list from CloudOrange, or this throws a
        // RuntimeException.
        AppManifest.Jre jre = getJre(runtimeVersion);

        AppManifest.Run run = new AppManifest.Run(vmOptions, arguments, jre, proxy);

        List<AppManifest.Resource> resources = new ArrayList<>();

        progress.setDescription("Inspecting local bundle");

        // resources get empty hashes, the local bundle is not verified
        Path zipFile = path.resolve(properties.getProperty("launcher.file"));
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
            // Every entry, directories included, becomes a resource. ZipInputStream often reports
            // a size of -1 for an entry until its data has been read.
            for ( ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry() ) {
                String name = entry.getName();
                FileHash fh = new FileHash(fileHashAlgorithm, "");
                ContentHash ch = new ContentHash(contentHashAlgorithm, "");
                AppManifest.Resource resource;
                // The ".jar" test ignores case, so "Lib.JAR" also becomes a jar resource.
                if (name.toLowerCase().endsWith(".jar")) {
                    resource = AppManifest.Resource.createJarResource(fh, ch, entry.getSize(), Collections.emptyList(), Paths.get(name));
                }
                else {
                    resource = AppManifest.Resource.createFileResource(fh, entry.getSize(), Collections.emptyList(), Paths.get(name));
                }
                resources.add(resource);
            }
        }

        AppManifest manifest = new AppManifest(release, run, resources, fileHashAlgorithm, contentHashAlgorithm);
        JavaRuntime runtime = getOrCreateRuntime(manifest.getRun().getJre());

        // The local program has no server manifest, so its last-modified value is empty.
        String lastModified = "";
        Map<String, String> claims = new HashMap<>();
        claims.put("modeling-tool", "true");
        claims.put("lite", "true");

        // The LocalDownloaderImpl serves resources from the zip file instead of downloading them.
        Program program = new Program(licenseKey, manifest, lastModified, false, resourcesDir, varsDir, runtime, new LocalDownloaderImpl(zipFile), ctx, auth, Claims.fromMap(claims));
        addProgram(program);

        save();

        return program;
    }

    /**
     * Matches by exact string equality, so a version of "17" does not match a runtime whose
     * version is "17.0.2".
     */
    private AppManifest.Jre getJre(String version) throws IOException {

        CloudOrange co = new CloudOrange();
        List<AppManifest.Jre> runtimes = co.getRuntimes();

        for ( AppManifest.Jre jre : runtimes ) {
            if ( jre.getVersion().equals(version) ) {
                return jre;
            }
        }

        throw new RuntimeException("This application specifies runtime (jre) '" + version + "'. But that was not found in Cloud Orange: " + runtimes);
    }

    /**
     * Uses Program.equals to find duplicates, so an equal but separate object is also refused.
     */
    private void addProgram(Program program) {
        if (programs.contains(program)) {
            throw new IllegalArgumentException("Program is already in store");
        }

        programs.add(program);
    }

    /**
     * A running program is left in the store without notice and becomes a candidate again in the
     * next cleanup. Otherwise it is removed from the list and its manifest deleted before its own
     * files are uninstalled, and the store is then saved.
     */
    private void uninstall(Program program) {
        if ( program.isRunning() ) {
            // don't uninstall running program.
            return;
        }
            
        removeProgram(program);
        program.uninstall();
        save();
    }
    
    /**
     * Deletes the manifest at the same path that install builds from the license key, product and
     * version. A failed delete is only logged and the program stays removed from the list. Nothing
     * is saved here, so callers save.
     */
    private void removeProgram(Program program) {
        if ( !programs.contains(program) ) {
            throw new IllegalArgumentException("program is not in store");
        }

        programs.remove(program);

        Path manifestFile = manifestDir
                .resolve(program.getLicenseKey().getLicenseKey())
                .resolve(ManifestFileUtil.getFileName(program.getProduct(), program.getVersion()));
        try {
            Files.delete(manifestFile);
        }
        catch (IOException ex) {
            LOG.log(Level.SEVERE, String.format("Failed to remove manifest file '%s'", manifestFile), ex);
        }
    }

    /**
     * Returns the first runtime in list order that fits, and saves the store only when a new
     * runtime is created. The constructor adds the builtin runtime first, so on *nix the loop
     * returns it at the first step. Elsewhere the first runtime compatible with the manifest's
     * version wins, and only when none fits is a new one made from the manifest's jre download
     * data.
     */
    private JavaRuntime getOrCreateRuntime(AppManifest.Jre jre) {
        for (JavaRuntime runtime : runtimes) {
            if (ctx.isNix() && runtime.isBuiltin()) {
                return runtime; // on *nix the builtin runtime is always used
            }
            if (runtime.isCompatible(jre.getVersion())) {
                return runtime;
            }
        }

        JavaRuntime runtime = new JavaRuntime(jre.getVersion(),
                jre.getZipFileURIs(),
                jre.getZipFileHash(),
                jre.getZipFileSize(),
                jreDir,
                ctx);
        addRuntime(runtime);
        save();

        return runtime;
    }

    private void addRuntime(JavaRuntime runtime) {
        // Runtimes are unique by version string, so a second entry with the same version throws.
        for (JavaRuntime r : runtimes) {
            if (r.getVersion().equals(runtime.getVersion())) {
                throw new IllegalArgumentException("Runtime is already in store");
            }
        }
        runtimes.add(runtime);
    }

    private void uninstall(JavaRuntime runtime) {
        // The builtin runtime is never removed, but the store is saved either way.
        if (!runtime.isBuiltin()) {
            runtimes.remove(runtime);
            runtime.uninstall();
        }
        save();
    }

    private void downloadManifest(String url, Path file) throws IOException {
        Logger.getLogger(ProgramStore.class.getName()).log(Level.INFO, String.format("Downloading '%s'", url));
        // I/O errors from opening or copying the URL propagate to the caller unchanged.
        try (InputStream input = new URL(url).openStream()) {
            Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void addBuiltinRuntime() {
        // The builtin runtime is the JVM running the launcher, located by java.home and versioned
        // by java.version.
        Path path = Paths.get(System.getProperty("java.home"));
        String version = System.getProperty("java.version");
        addRuntime(new JavaRuntime(version, path, ctx));
    }

    /**
     * @param product product. if <code>null</code> then all programs will be returned
     * @return programs (never <code>null</code>)
     */
    public Collection<Program> getPrograms(String product) {

        // Both branches return a new list, so callers may change it without touching the store.
        // Products are matched by exact string equality.
        return product == null
                ? new ArrayList<>(programs)
                : programs.stream().filter(program -> product.equals(program.getProduct())).collect(Collectors.toList());

    }

}
