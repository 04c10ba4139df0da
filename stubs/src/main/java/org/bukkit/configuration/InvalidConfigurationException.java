// Stand-in for the Bukkit API class org.bukkit.configuration.InvalidConfigurationException (written for this project's calls).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    /**
     * This is the only constructor here; Bukkit also has no-argument, message-only and cause-only
     * ones.
     */
    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
