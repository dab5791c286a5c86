/*
 * Represents one installed release of a product under one license key, and owns its resource and
 * variables directories, its icons and the saved state of its checked files. An instance comes
 * from the public constructor for a fresh install, or from load, which rebuilds it from the JSON
 * record that save writes. prepare checks the program files and the Java runtime, downloads
 * anything missing, then builds a Launcher. uninstall deletes both directories. The license key
 * and claims can be replaced while the program is in use, so those two fields are volatile.
 */
package se.pelrabex.launcher.store.program;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.launcher.Context;
import se.pelrabex.launcher.LauncherAuth;
import se.pelrabex.launcher.PrintableName;
import se.pelrabex.launcher.common.manifest.AppManifest;
import se.pelrabex.launcher.common.manifest.AppManifestSerializer;
import se.pelrabex.launcher.common.manifest.ManifestFileUtil;
import se.pelrabex.launcher.license.LicenseKey;
import se.pelrabex.launcher.store.CheckableFile;
import se.pelrabex.launcher.store.Downloader;
import se.pelrabex.launcher.store.JavaRuntime;
import se.pelrabex.launcher.store.ShowableException;
import se.pelrabex.launcher.store.remote.ProgramDescriptor;
import se.pelrabex.launcher.ui.LauncherProgress;

public class Program implements PrintableName
{

    private static final Logger LOG = Logger.getLogger(Program.class.getName());
    /**
     * Progress messages shown to the user are looked up in this bundle.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("LauncherTranslations");

    /**
     * Compared with a ProgramDescriptor's value by plain string equality and never parsed; may be
     * null.
     */
    private final String manifestLastModified;
    private final AppManifest manifest;
    /**
     * Resolves to <resources root>/<product>-<version>; the constructor creates it if absent and
     * uninstall deletes it.
     */
    private final Path resourcesPath;
    /**
     * Same naming as resourcesPath, under the vars root; uninstall also deletes it.
     */
    private final Path varsPath;
    private final JavaRuntime runtime;
    /**
     * Keyed by image height in pixels; filled once by loadIcons.
     */
    private final Map<Integer, Icon> icons;    
    private final ResourceList resourceList;
    private final Downloader downloader;
    private final Context ctx;
    private final LauncherAuth auth;
    /**
     * Volatile so that updateClaims or updateLicenseKey on one thread is seen by save, getName or
     * prepare on another.
     */
    private volatile Claims claims;
    private volatile LicenseKey licenseKey;    

    /**
     * Used for a program that has no saved record yet. Passing a null resource list makes the
     * private constructor build one from the manifest, so every file starts with the minimum
     * timestamp and is checked on the first prepare.
     */
    public Program(
        LicenseKey licenseKey,
        AppManifest manifest,
        String lastModified,
        boolean installed,
        Path globalRootResourcesDir,
        Path globalRootVarsDir,
        JavaRuntime runtime,
        Downloader downloader,
        Context ctx,
        LauncherAuth auth,
        Claims claims)
        throws IOException
    {
        this(licenseKey, manifest, lastModified,
            globalRootResourcesDir, globalRootVarsDir, runtime, null,
            downloader, ctx, auth, claims);
    }

    private Program(
        LicenseKey licenseKey,
        AppManifest manifest,
        String manifestLastModified,
        Path resourcesRootDir,
        Path varsRootDir,
        JavaRuntime runtime,
        ResourceList resourceList,
        Downloader downloader,
        Context ctx,
        LauncherAuth auth,
        Claims claims)
        throws IOException
    {        
        // Only the license key and manifest are null-checked here.
        this.licenseKey = Objects.requireNonNull(licenseKey);
        this.downloader = downloader;
        this.manifestLastModified = manifestLastModified;
        this.manifest = Objects.requireNonNull(manifest);
        this.runtime = runtime;

        this.ctx = ctx;
        // Product and version are joined with a dash, so product "editor" at version "2.1" gets
        // <root>/editor-2.1, and two releases of one product never share a folder.
        this.resourcesPath = resourcesRootDir.resolve(
            String.format(
                "%s-%s",
                manifest.getRelease().getProduct(),
                manifest.getRelease().getVersion()));
        

        this.auth = auth;
        this.claims = claims;

        // Creates the directory here so it exists before anything is downloaded into it or
        // launched from it; an IOException aborts construction.
        if(!Files.exists(this.resourcesPath))
        {            
            Files.createDirectories(this.resourcesPath);
        }

        this.varsPath = varsRootDir.resolve(
            String.format(
                "%s-%s",
                manifest.getRelease().getProduct(),
                manifest.getRelease().getVersion()));
        if(!Files.exists(varsPath))
        {
            Files.createDirectories(this.varsPath);
        }
        
        // Null means a fresh install, and load passes the list it restored from JSON.
        this.resourceList = resourceList != null
            ? resourceList
            : new ResourceList(manifest, resourcesPath);

        // Icons that fail to decode are skipped, so a bad icon never stops construction.
        this.icons = loadIcons(manifest.getRelease().getIcons());

        LOG.info("Created program with "
        + "\n\tresources=" + resourcesPath
        + ", \n\tvars=" + varsPath);
    }

    public Stream<CheckableFile> files()
    {
        return resourceList.files();
    }

    public boolean isRunning()
    {
        return false;
    }

    public JavaRuntime getRuntime()
    {
        return this.runtime;
    }

    /**
     * Returns null when no icon has exactly this height; no scaling is done.
     */
    public Icon getIcon(int size)
    {
        return this.icons.get(size);
    }

    public String getManifestLastModified()
    {
        return this.manifestLastModified;
    }

    /**
     * Two null timestamps count as unmodified, while a null on only one side counts as modified.
     */
    public boolean isManifestModified(ProgramDescriptor descriptor)
    {
        return !Objects.equals(
            this.getManifestLastModified(),
            descriptor.getManifestLastModified());
    }

    public String getProduct()
    {
        return this.manifest.getRelease().getProduct();
    }

    public String getVersion()
    {
        return this.manifest.getRelease().getVersion();
    }
    public String getTitle() { return this.manifest.getRelease().getTitle(); } 

    public LicenseKey getLicenseKey()
    {
        return this.licenseKey;
    }

    /**
     * Rejects null so that getName, save and prepare can always use the key.
     */
    public void updateLicenseKey(LicenseKey licenseKey)
    {
        this.licenseKey = Objects.requireNonNull(licenseKey);
    }

    public void updateClaims(Claims claims)
    {
        this.claims = claims;
    }

    public Claims getClaims() { return this.claims; }

    @Override
    public String getName()
    {
        // Includes the license key, so the same release under two keys prints differently, e.g.
        // editor,ver=2.1,lic=<key>.
        return String.format(
            "%s,ver=%s,lic=%s",
            getProduct(), getVersion(), licenseKey.getLicenseKey());
    }

    /**
     * Returns null instead of a Launcher whenever progress is cancelled or the thread is
     * interrupted, so callers must check the result. Both checks run before anything is
     * downloaded, so the user can cancel after seeing the check results but before any transfer.
     */
    public Launcher prepare(
        List<String> args,
        LauncherProgress progress)
        throws
            ShowableException,
            IOException
    {
                
        Logger.getLogger(Program.class.getName())
            .log(
                Level.INFO,
                String.format("Starting '%s %s' with args %s",
                    getProduct(),
                    getVersion(),
                    args));

        try
        {
            List<CheckableFile> missingResources =
                resourceList.findMissingFiles(progress);

            // Checked after every long step, because findMissingFiles returns an empty list on
            // cancel and that would otherwise read as all files being present.
            if(progress.isCancelled())
            {
                return null;
            }

            List<CheckableFile> missingRuntime =
                runtime.findMissingFiles(progress);

            if(progress.isCancelled())
            {
                return null;
            }
                        
            if(missingResources.isEmpty())
            {
                Logger.getLogger(Program.class.getName())
                    .log(
                        Level.INFO,
                        "All program resources are present and correct.");

            }
            else
            {
                Logger.getLogger(Program.class.getName())
                    .log(
                        Level.INFO,
                        String.format(
                            "%s program resources are missing or corrupt",
                            missingResources.size()));
                                    
                List<Path> downloadedResources =
                    downloader.download(missingResources, progress);
                        
                if(progress.isCancelled())
                {
                    return null;
                }
                        
                // Passes only the paths that were actually downloaded, so only those entries have
                // their stored state updated.
                resourceList.downloaded(downloadedResources, progress);

                if(progress.isCancelled())
                {
                    return null;
                }
            }

            if(missingRuntime.isEmpty())
            {
                Logger.getLogger(Program.class.getName())
                    .log(
                        Level.INFO,
                        "The runtime is present and correct.");

            }
            else
            {
                Logger.getLogger(Program.class.getName())
                    .log(
                        Level.INFO,
                        "The runtime is missing or corrupt. Will download.");
                            
                List<Path> downloadedRuntime =
                    downloader.download(missingRuntime, progress);                        
                        
                if(progress.isCancelled())
                {
                    return null;
                }
                        
                runtime.downloaded(downloadedRuntime, progress);

                if(progress.isCancelled())
                {
                    return null;
                }
            }
                        
            // Set only after both downloads have finished, just before the Launcher is built.
            progress.setDescription(
                bundle.getString("Program.starting"));

            // Launches from the versioned resources directory and hands over the current license
            // key and the session token read at this moment.
            return new Launcher(
                this.manifest,
                this.getResourcesPath(),
                this.runtime,
                args,
                this.licenseKey,
                this.auth.getSessionToken(),
                this.ctx);                                    
        }
        catch(InterruptedException ex)
        {
            Logger.getLogger(Program.class.getName())
                .log(
                    Level.WARNING,
                    "Interrupted",
                    ex);
            // Catching the exception cleared the thread's interrupt flag, so it is set again for
            // code further up; the method then falls through and returns null.
            Thread.currentThread().interrupt();
        }

        return null;
    }

    /**
     * Failures are logged, not thrown. Both deletions share one try, so if deleting the resources
     * fails, the vars directory is left in place.
     */
    public void uninstall()
    {
        Logger.getLogger(Program.class.getName())
            .log(
                Level.INFO,
                String.format("Uninstalling %s %s", getProduct(), getVersion()));

        try
        {
            // Delete recursively all files and subdirectories
            deleteRecursively(this.getResourcesPath());
            deleteRecursively(this.getVarsPath());
        }
        catch(IOException ex)
        {
            Logger.getLogger(Program.class.getName())
                .log(
                    Level.SEVERE,
                    "Failed to uninstall program",
                    ex);
        }
    }

    private Path getResourcesPath()
    {
        return this.resourcesPath;
    }

    private Path getVarsPath()
    {
        return this.varsPath;
    }

    /**
     * Rebuilds a program from a record written by save. license-key, license-key-description,
     * product, version and resource-list are required. manifest-last-modified must be present but
     * may be JSON null, and claims may be absent. Directories are grouped per license key, and the
     * constructor then adds the <product>-<version> folder.
     */
    public static Program load(
        JsonObject programJson,
        Path globalManifestDir,
        Path globalResourcesDir,
        Path globalVarsDir,
        Function<AppManifest.Jre, JavaRuntime> getRuntime,
        Downloader downloader,
        Context ctx,
        LauncherAuth auth)
        throws IOException
    {        
        LicenseKey licenseKey = new LicenseKey(
            programJson.getString("license-key"),
            programJson.getString("license-key-description"));

        String product = programJson.getString("product");
        String version = programJson.getString("version");

        // For example, with key K the resources end up in <resources root>/K/<product>-<version>.
        Path manifestDir = globalManifestDir.resolve(licenseKey.getLicenseKey());
        Path resourcesDir = globalResourcesDir.resolve(licenseKey.getLicenseKey());
        Path varsDir = globalVarsDir.resolve(licenseKey.getLicenseKey());

        Path manifestFile = manifestDir.resolve(ManifestFileUtil.getFileName(product, version));

        AppManifest manifest;

        // The manifest itself is not stored in the record; it is read from the per-license
        // manifest directory, so a missing manifest file makes load throw.
        try(InputStream input = Files.newInputStream(manifestFile))
        {
            manifest = AppManifestSerializer.read(input);
        }

        String manifestLastModified =
            programJson.isNull("manifest-last-modified") ? null : programJson.getString("manifest-last-modified");

        // The caller's function picks the runtime from the manifest's JRE requirement.
        JavaRuntime runtime =
            getRuntime.apply(manifest.getRun().getJre());

        ResourceList resourceList =
            ResourceList.load(
                programJson.get("resource-list"),
                manifest,
                resourcesDir,
                runtime);

        // Records without claims get empty claims; save always writes them, so the key is present
        // after the next save.
        Claims claims =
            programJson.containsKey("claims")
                ? Claims.fromJson(programJson.getJsonObject("claims"))
                : Claims.emptyClaims();

        return new Program(
            licenseKey,
            manifest,
            manifestLastModified,
            resourcesDir,
            varsDir,
            runtime,
            resourceList,
            downloader,
            ctx,
            auth,
            claims);
    }

    /**
     * Writes every key that load reads, using an explicit JSON null for a missing timestamp so
     * that load's isNull check still finds the key.
     */
    public JsonObject save()
    {
        return Json.createObjectBuilder()
            .add("license-key", licenseKey.getLicenseKey())
            .add("license-key-description", licenseKey.getDescription())
            .add("product", getProduct())
            .add("version", getVersion())
            .add("manifest-last-modified", getManifestLastModified() == null ? JsonValue.NULL : Json.createValue(getManifestLastModified()))
            .add("resource-list", resourceList.save())
            .add("claims", claims.toJson())
            .build();
    }

    /**
     * Identity against a remote descriptor: license key, product and version only, with the
     * manifest content and timestamp ignored.
     */
    public boolean matches(ProgramDescriptor descriptor)
    {
        return Objects.equals(licenseKey, descriptor.getLicenseKey())
            && Objects.equals(getProduct(), descriptor.getProduct())
            && Objects.equals(getVersion(), descriptor.getVersion());
    }

    /**
     * Unlike matches, this compares the full manifest, so two programs with the same product and
     * version but different manifests are not equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        Program program = (Program)o;

        return manifest.equals(program.manifest)
            && licenseKey.equals(program.licenseKey);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(manifest, licenseKey);
    }

    /**
     * An icon whose height equals an earlier one replaces it. ImageIO.read returns null for an
     * unsupported format, which makes getHeight throw; the catch logs that like a Base64 error and
     * moves on to the next icon.
     */
    private static Map<Integer, Icon> loadIcons(
        List<String> icons)
    {
        Map<Integer, Icon> result = new HashMap<>();

        for(String base64Encoded : icons)
        {
            try
            {
                byte[] bytes = Base64.getDecoder().decode(base64Encoded);

                BufferedImage img =
                    ImageIO.read(new ByteArrayInputStream(bytes));

                result.put(img.getHeight(), new ImageIcon(img));
            }
            catch(Exception ex)
            {
                Logger.getLogger(Program.class.getName())
                    .log(
                        Level.SEVERE,
                        "Failed to load icon",
                        ex);
            }
        }

        return result;
    }

    /**
     * Each file is deleted in visitFile and each directory in postVisitDirectory, after its
     * entries are gone, so every directory is already empty when it is deleted. A start directory
     * that does not exist makes the walk throw.
     */
    private static void deleteRecursively(Path directory) throws IOException
    {
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
            {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }


}
