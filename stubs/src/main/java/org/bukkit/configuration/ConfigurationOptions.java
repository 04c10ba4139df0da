// Stand-in for the Bukkit API class org.bukkit.configuration.ConfigurationOptions (written for this project's calls).
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    /**
     * Ignores the configuration, unlike Bukkit.
     */
    protected ConfigurationOptions(Configuration configuration) {
    }

    /** Whether the defaults count as set and are written out on save. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
