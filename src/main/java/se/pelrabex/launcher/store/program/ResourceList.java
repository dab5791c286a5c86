/*
 * Holds one CheckableFile per resource of a program release and finds the ones that are missing or
 * changed on disk. The list is built either from the manifest for a fresh install, or from the
 * JSON array that save writes. findMissingFiles reports the entries to download, and after
 * downloading, downloaded runs the check again on those entries. Entries keep the order of the
 * manifest or of the saved array, and save preserves that order.
 */
package se.pelrabex.launcher.store.program;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.launcher.common.manifest.AppManifest;
import se.pelrabex.launcher.store.CheckableFile;
import se.pelrabex.launcher.store.JavaRuntime;
import se.pelrabex.launcher.ui.LauncherProgress;

/**
 * Checks program resources.
 */
class ResourceList
{
    private final ResourceBundle bundle =
        ResourceBundle.getBundle("LauncherTranslations");

    /**
     * Never replaced after construction, and read in index order by findMissingFiles.
     */
    private final List<CheckableFile> resources;
        
    /**
     * Program passes the already versioned directory as resourcesRoot, so each resource path
     * resolves directly under it.
     */
    public ResourceList(
        AppManifest manifest,
        Path resourcesRoot)
    {
        // initialize all last modified to the minimum timestamp
        resources = manifest.getResources()
            .stream()
            .map((resource) -> CheckableFile.fromResource(
                resourcesRoot,
                resource,
                LocalDateTime.MIN))
            .collect(Collectors.toList());
    }

    private ResourceList(List<CheckableFile> resources)
    {
        this.resources = resources;
    }

    /**
     * Adds the <product>-<version> folder here because Program.load passes the per-license root,
     * not the versioned directory. The value must be a JSON array of objects; anything else fails
     * with a cast exception, and a missing value fails on null.
     */
    public static ResourceList load(
        JsonValue jsonValue,
        AppManifest manifest,
        Path resourcesRoot,
        JavaRuntime runtime)
    {
        List<CheckableFile> entries = new ArrayList<>();

        Path resourcesDir = resourcesRoot.resolve(
            String.format(
                "%s-%s",
                manifest.getRelease().getProduct(),
                manifest.getRelease().getVersion()));

        JsonArray arr = (JsonArray)jsonValue;

        for(int i = 0; i < arr.size(); i++)
        {
            JsonObject jsonEntry = arr.getJsonObject(i);

            entries.add(CheckableFile.load(jsonEntry, resourcesDir));
        }

        return new ResourceList(entries);
    }

    public JsonValue save()
    {
        JsonArrayBuilder arr = Json.createArrayBuilder();
        for(CheckableFile entry : resources)
        {
            // Appends in list order, so load restores the same entry order.
            arr = arr.add(entry.save());
        }

        return arr.build();
    }

    public Stream<CheckableFile> files()
    {
        return this.resources.stream();
    }

    /**
     * Returns an empty list on cancel, the same result as when nothing is missing, so callers must
     * call progress.isCancelled to tell the two apart.
     */
    public List<CheckableFile> findMissingFiles(LauncherProgress progress)
    {
        List<CheckableFile> missing = new ArrayList<>();

        progress.setDescription(bundle.getString("ResourceList.checkingResources"));        
        progress.setIndeterminate(false);
               
        for(int i = 0; i < resources.size(); i++)
        {
            if(progress.isCancelled())
            {
                return Collections.emptyList();
            }

            CheckableFile entry = resources.get(i);

            if(entry.isModified())
            {
                missing.add(entry);
            }
            
            // Counts the entry just checked: with 3 entries, i = 0, 1 and 2 give 33, 67 and 100.
            int percent = Math.round((float)(i +1) / resources.size() * 100);
            progress.setProgress(percent);
        }

        // Covers an empty list, where the loop never runs, so the bar still ends at 100.
        progress.setProgress(100);

        return missing;
    }

    /**
     * Entries are matched with Path.equals against each entry's absolute path, so the downloaded
     * paths must use the same absolute form; entries that do not match keep their old state.
     */
    public void downloaded(
        List<Path> files,
        LauncherProgress progress)
    {
        // The check verifies each new file and remembers its actual last-modified time, so the
        // next start trusts it without hashing.
        resources.stream()
            .filter(entry -> files.contains(entry.getAbsolutePath()))
            .forEach(CheckableFile::isModified);
    }

    /**
     * Uses only the resource list, consistent with equals.
     */
    @Override
    public int hashCode()
    {
        int hash = 5;
        hash = 11 * hash + Objects.hashCode(this.resources);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj == null)
        {
            return false;
        }
        if(getClass() != obj.getClass())
        {
            return false;
        }
        final ResourceList other = (ResourceList)obj;
        if(!Objects.equals(this.resources, other.resources))
        {
            return false;
        }
        return true;
    }
}
