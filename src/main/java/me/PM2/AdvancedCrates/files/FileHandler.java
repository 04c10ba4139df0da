/*
 * Wraps one file and its parsed configuration. The constructors build the path under the data
 * folder, register the handler in the static map, optionally create an empty file and read it.
 * Reads and writes go through the in-memory configuration, which reaches disk only on save and is
 * replaced whole by every load.
 */
package me.PM2.AdvancedCrates.files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One YAML file in the plug-in's data folder or a sub-folder of it. Every handler is listed in
 * getMap by its file name.
 */
public class FileHandler {

    /**
     * Keyed by the bare file name, so a later handler for the same name in another folder replaces
     * the earlier entry.
     */
    private static final HashMap<String, FileHandler> map = new HashMap<>();

    private final JavaPlugin plugin;
    private final File file;
    private final boolean hasDefault;
    private FileConfiguration config = new YamlConfiguration();

    public FileHandler(JavaPlugin plugin, String name, boolean load, boolean hasDefault) {
        this(plugin, name, "", load, hasDefault, false);
    }

    public FileHandler(JavaPlugin plugin, File file, boolean load, boolean hasDefault) {
        this(plugin, file, load, hasDefault, false);
    }

    /**
     * load reads the file now; hasDefault lets saveDefaults copy the bundled file of the same path;
     * create writes an empty file when none exists yet.
     */
    public FileHandler(JavaPlugin plugin, String name, String folder, boolean load, boolean hasDefault, boolean create) {
        // An empty folder puts the file straight in the data folder.
        this(plugin, new File(new File(plugin.getDataFolder(), folder), name), load, hasDefault, create);
    }

    private FileHandler(JavaPlugin plugin, File file, boolean load, boolean hasDefault, boolean create) {
        this.plugin = plugin;
        this.file = file;
        this.hasDefault = hasDefault;
        map.put(file.getName(), this);
        // Writing the still-empty configuration creates the file, so the load that follows reads
        // an empty file rather than a missing one.
        if (create && !file.exists()) save();
        if (load) loadFile();
    }

    public static HashMap<String, FileHandler> getMap() {
        return map;
    }

    /**
     * Copies the bundled file when the file does not exist yet, then reads the file.
     */
    public void saveDefaults() {
        if (hasDefault && !file.exists()) {
            // The resource path is the file's path relative to the data folder, with '/' as
            // separator. For example, a file in the crates sub-folder becomes crates/basic.yml
            // even on a system that uses backslashes.
            plugin.saveResource(plugin.getDataFolder().toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'), false);
        }
        loadFile();
    }

    public void loadFile() {
        // Replaces the configuration object, so values set but not yet saved are lost. A reference
        // taken from get() earlier keeps the old values.
        config = YamlConfiguration.loadConfiguration(file);
    }

    public void reload() {
        loadFile();
    }

    public void save() {
        try {
            config.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public FileConfiguration get() {
        return config;
    }

    public String getName() {
        return file.getName();
    }

    public void set(String path, Object value) {
        config.set(path, value);
    }

    public boolean isSet(String path) {
        return config.isSet(path);
    }

    public boolean contains(String path) {
        return config.contains(path);
    }

    public String getString(String path) {
        return config.getString(path);
    }

    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    /**
     * As with getDouble and getBoolean, a missing path reads as 0 or false rather than failing.
     */
    public int getInt(String path) {
        return config.getInt(path);
    }

    public double getDouble(String path) {
        return config.getDouble(path);
    }

    public boolean getBoolean(String path) {
        return config.getBoolean(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return config.getConfigurationSection(path);
    }
}
