package me.PM2.HologramPackets.Main;

import java.util.ArrayList;
import java.util.List;

import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Entry point of the packet holograms: hands out the NMSHandler of the running server version and
 * keeps the plugin that owns the hologram tasks.
 */
public class NameTagAPI {
    /** Registered by the owning plugin's onEnable. */
    public static final List<Listener> listeners = new ArrayList<>();
    /**
     * Null until initModules runs; every PacketUpdateTask reads the plugin through it, so
     * initModules must come first.
     */
    private static NameTagAPI instance;
    /**
     * Resolved on the first getNMSHandler call and reused from then on.
     */
    private static INMSHandler nmsHandler;
    private final Plugin plugin;

    static {
        // Built when the class loads, so listeners already holds it when the owning plugin
        // registers the list.
        listeners.add(new PipelineListener());
    }

    private NameTagAPI(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call replaces the previous instance and its plugin.
     */
    public static void initModules(Plugin plugin) {
        instance = new NameTagAPI(plugin);
    }

    public static NameTagAPI getInstance() {
        return instance;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    /**
     * The handler is me.PM2.HologramPackets.<version>.NMSHandler, where <version> is the last part
     * of the server class's package (org.bukkit.craftbukkit.v1_21_R7 gives v1_21_R7).
     */
    public static INMSHandler getNMSHandler() {
        if (nmsHandler == null) {
            String serverPackage = Bukkit.getServer().getClass().getPackage().getName();
            // For "org.bukkit.craftbukkit.v1_21_R7" the last dot is followed by "v1_21_R7". A
            // package without dots gives lastIndexOf -1, so the whole name is used.
            String version = serverPackage.substring(serverPackage.lastIndexOf('.') + 1);
            try {
                // The handler class needs a public no-argument constructor.
                nmsHandler = (INMSHandler) Class.forName("me.PM2.HologramPackets." + version + ".NMSHandler").getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // The field stays null on failure, so the next call tries the lookup again.
                throw new IllegalStateException("No packet hologram handler for server version " + version, e);
            }
        }
        return nmsHandler;
    }

    /** Starts the pipeline monitoring for the players already online; PipelineListener does it for those who join. */
    public static void setupPipelineMonitoring() {
        // Covers only the players online at this call.
        Bukkit.getOnlinePlayers().forEach(player -> getNMSHandler().startPipelineMonitoring(player));
    }

    public static class PipelineListener implements Listener {
        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            getNMSHandler().startPipelineMonitoring(event.getPlayer());
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            getNMSHandler().abortPipelineMonitoring(event.getPlayer());
        }
    }
}
