package me.PM2.AdvancedCrates.config;

import java.io.File;
import java.io.IOException;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.files.FileHandler;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A YAML file of the plug-in (a crate or pouch file), kept in memory as a YamlConfiguration and
 * written back with saveConfig.
 */
public class SimpleConfig extends YamlConfiguration {

    public final File file;

    public SimpleConfig(File file) {
        this.file = file;
        if (file.exists()) {
            try {
                // A load error is only printed and construction goes on.
                load(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * path is relative to the data folder. copyResource copies the bundled file of the same path
     * when the file does not exist yet; create writes an empty file when it still does not exist.
     */
    public SimpleConfig(String path, boolean copyResource, boolean create) {
        // prepare runs before load, so a freshly copied or created file is the one read.
        this(prepare(path, copyResource, create));
    }

    private static File prepare(String path, boolean copyResource, boolean create) {
        File file = new File(MonthlyCrate.getInstance().getDataFolder(), path);
        if (copyResource && !file.exists()) MonthlyCrate.getInstance().saveResource(path, false);
        // Saving an empty config writes an empty file.
        if (create && !file.exists()) new SimpleConfig(file).saveConfig();
        return file;
    }

    public void saveConfig() {
        try {
            save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every value of this file into the target file and saves it.
     */
    public void copy(FileHandler target) {
        for (String key : getKeys(true)) {
            // Only leaf values are copied, since setting a path rebuilds its sections. Example:
            // a.b is copied, a is skipped.
            if (!isConfigurationSection(key)) target.set(key, get(key));
        }
        target.save();
    }
}
