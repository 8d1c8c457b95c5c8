/*
 * Loads every configuration bundled in the app's assets. Each folder named in CONFIGS_FOLDERS is
 * listed, and each file in it is parsed as one KoloConfiguration JSON document. A listing or file
 * that fails is logged and skipped, so the result holds only the configurations that parsed.
 */
package org.elretia.kololibrary.configuration;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;

public class KoloConfigurationUtils {
    // Asset folders for loading configuration files.
    public enum FolderName {
        REGIONS,
        FEATURED
    }

    /**
     * Every FolderName needs an entry here, or loadConfigurations gets a null folder to list.
     */
    public static final Map<FolderName, String> CONFIGS_FOLDERS = new HashMap<>();
    static {
        CONFIGS_FOLDERS.put(FolderName.REGIONS, "configs_regions");
        CONFIGS_FOLDERS.put(FolderName.FEATURED, "configs_featured");
    }

    /**
     * Folders are read in enum order, REGIONS then FEATURED, so region configurations come first
     * in the list.
     */
    public static List<KoloConfiguration> loadAllConfigurations(Context context) {
        final List<KoloConfiguration> configs = new ArrayList<>();
        for (FolderName folderName: FolderName.values()) {
            configs.addAll(loadConfigurations(context, folderName));
        }
        return configs;
    }

    public static List<KoloConfiguration> loadConfigurations(Context context, FolderName folderName) {
        List<KoloConfiguration> configs = new ArrayList<>();
        String resourceFolder = CONFIGS_FOLDERS.get(folderName);
        // Starts empty so a failed listing simply loops zero times and returns an empty list.
        String[] entries = new String[0];

        try {
            entries = context.getAssets().list(resourceFolder);
        } catch (IOException e) {
            e.printStackTrace();
            Log.w("Kolo", "Failed to read listing of " + resourceFolder + e.getMessage());
        }

        for (String fileName : entries) {
            InputStream bis = null;
            try {
                // Asset paths are relative to the assets root; for example, REGIONS and a file
                // named a.json give configs_regions/a.json.
                String fullFileName = resourceFolder + File.separator + fileName;
                bis = context.getAssets().open(fullFileName);
                // Reads the whole asset as text in the platform default charset before parsing;
                // JSONException from a bad file is caught below so the remaining files still load.
                KoloConfiguration configuration = new KoloConfiguration(context, IOUtils.toString(bis, Charset.defaultCharset()));
                configs.add(configuration);
            } catch (IOException e) {
                Log.w("Kolo", "getConfigurationItems: IOException reading " + resourceFolder + ": " + e.getMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                Log.w("Kolo", "getConfigurationItems: JSONException reading " + resourceFolder + ": " + e.getMessage());
                e.printStackTrace();
            } finally {
                // The stream is closed on every path, and an exception from close is ignored.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) { }
                }
            }
        }

        return configs;
    }
}
