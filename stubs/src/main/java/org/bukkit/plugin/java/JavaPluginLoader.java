// Stand-in for the Bukkit API class org.bukkit.plugin.java.JavaPluginLoader (written for this project's calls).
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Creates a plug-in from its jar (own class loader, parent the server's) and switches it on and off. */
public final class JavaPluginLoader {
    static final ThreadLocal<Object[]> PENDING = new ThreadLocal<>();

    private JavaPluginLoader() {
    }

    public static Plugin loadPlugin(Server server, File jar, PluginDescriptionFile description) throws Exception {
        // Each jar gets its own URLClassLoader; Bukkit's loader also resolves classes from other
        // plug-ins.
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, JavaPluginLoader.class.getClassLoader());
        File dataFolder = new File(jar.getParentFile(), description.getName());
        PENDING.set(new Object[] {server, description, dataFolder, jar, loader});
        try {
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            return main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    public static void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public static void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
