// Stand-in for CraftBukkit's server org.bukkit.craftbukkit.v1_21_R7.CraftServer (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.PlayerVerbs;
import org.bukkit.craftbukkit.v1_21_R7.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.v1_21_R7.command.GameModeCommand;
import org.bukkit.craftbukkit.v1_21_R7.command.GiveCommand;
import org.bukkit.craftbukkit.v1_21_R7.command.TeamCommand;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftItemFactory;
import org.bukkit.craftbukkit.v1_21_R7.scheduler.CraftScheduler;
import org.bukkit.craftbukkit.v1_21_R7.scoreboard.CraftScoreboardManager;
import org.bukkit.craftbukkit.v1_21_R7.util.CraftMagicNumbers;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.SimplePluginManager;

/**
 * The stand-in server. {@link #start(File)} boots it in a run folder and enables the plug-ins of
 * its plugins/ folder; {@link #runCommandLine(String)} runs a console line; {@link #shutdown()} stops it.
 */
public final class CraftServer implements Server {
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final SimplePluginManager pluginManager = new SimplePluginManager(this, commandMap);
    private final CraftScheduler scheduler = new CraftScheduler();
    private final CraftScoreboardManager scoreboardManager = new CraftScoreboardManager();
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender(this);
    private final Logger logger = new PluginLogger("Server");
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, CraftPlayer> players = new LinkedHashMap<>();

    private CraftServer(File runDir) {
        Bukkit.setServer(this);
        // Ops and played-before records belong to one server run (nothing saves them).
        CraftOfflinePlayer.OPERATORS.clear();
        CraftOfflinePlayer.PLAYED.clear();
        // Only these three vanilla commands are registered, and only the one world named "world"
        // exists; a real server registers every vanilla command and by default also loads a nether
        // and an end world.
        commandMap.register("minecraft", new TeamCommand(scoreboardManager.getMainScoreboard()));
        commandMap.register("minecraft", new GiveCommand());
        commandMap.register("minecraft", new GameModeCommand());
        worlds.put("world", new CraftWorld("world"));
    }

    /** Boots a server in runDir: writes plugins/bStats/config.yml (enabled: false) if absent, then loads and enables plugins/*.jar on the main thread. */
    public static CraftServer start(File runDir) {
        CraftServer server = new CraftServer(runDir);
        File plugins = new File(runDir, "plugins");
        File bStats = new File(plugins, "bStats/config.yml");
        try {
            if (!bStats.exists()) {
                bStats.getParentFile().mkdirs();
                Files.write(bStats.toPath(), "enabled: false\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.scheduler.runAndWait(() -> {
            for (Plugin plugin : server.pluginManager.loadPlugins(plugins)) {
                server.pluginManager.enablePlugin(plugin);
            }
        });
        return server;
    }

    /**
     * Runs one console line on the main thread and returns when it has run: a player verb
     * ({@link PlayerVerbs#run}) if it is one, else a server command as the console. "stop" stops
     * the server; the result is false then, true otherwise.
     */
    public boolean runCommandLine(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return true;
        }
        String[] words = trimmed.split("\\s+");
        boolean[] stop = new boolean[1];
        scheduler.runAndWait(() -> {
            if (!PlayerVerbs.run(this, words)) {
                if (words[0].equals("stop")) {
                    stop[0] = true;
                } else {
                    dispatchCommand(console, trimmed);
                }
            }
        });
        if (stop[0]) {
            shutdown();
            return false;
        }
        return true;
    }

    /** Disables the plug-ins (on the main thread) and stops ticking. */
    public void shutdown() {
        // Only the plug-ins are disabled; a real shutdown also kicks the players and saves worlds
        // and player data, none of which happens here.
        scheduler.runAndWait(pluginManager::disablePlugins);
        scheduler.shutdown();
    }

    /** Prints each line of the message as "[recipient] text", with section-sign colour codes removed. */
    public void print(String recipient, String message) {
        print0(recipient, message);
    }

    /** See {@link #print}. */
    public static void print0(String recipient, String message) {
        synchronized (System.out) {
            for (String line : ChatColor.stripColor(String.valueOf(message)).split("\n")) {
                System.out.println("[" + recipient + "] " + line);
            }
        }
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    /** Brings the player online (the join verb fires the join event). */
    public void addPlayer(CraftPlayer p) {
        synchronized (players) {
            players.put(p.getUniqueId(), p);
        }
    }

    /** Takes the player offline (the quit verb fires the quit event). */
    public void removePlayer(CraftPlayer p) {
        synchronized (players) {
            players.remove(p.getUniqueId());
        }
    }

    @Override
    public String getName() {
        return "CraftBukkit";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.10)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.10-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here; a real server returns its online-mode setting from server.properties.
        return false;
    }

    /** Sends the message to every online player and the console; returns how many got it. */
    @Override
    public int broadcastMessage(String message) {
        Collection<? extends Player> online = getOnlinePlayers();
        for (Player player : online) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
        return online.size() + 1;
    }

    /** The player with that name (ignoring case), else the one whose name starts with it most closely. */
    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) {
            return found;
        }
        String lower = name.toLowerCase(Locale.ENGLISH);
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ENGLISH).startsWith(lower)) {
                int curDelta = player.getName().length() - lower.length();
                if (curDelta < delta) {
                    found = player;
                    delta = curDelta;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        return new CraftOfflinePlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new CraftOfflinePlayer(id, null);
    }

    @Override
    public SimplePluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    @Override
    public World createWorld(WorldCreator creator) {
        synchronized (worlds) {
            return worlds.computeIfAbsent(creator.name().toLowerCase(Locale.ROOT), k -> new CraftWorld(creator.name()));
        }
    }

    @Override
    public World getWorld(String name) {
        synchronized (worlds) {
            return worlds.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    /** Runs the command line (no leading slash) as the sender; an unknown command is answered as a server does. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) {
                return true;
            }
        } catch (Throwable t) {
            logger.severe("Unhandled exception executing '" + commandLine + "'");
            t.printStackTrace(System.out);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public CraftConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public CraftScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type) {
        return createInventory(owner, type, null);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new CraftInventory(owner, type, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, "Chest");
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new CraftInventory(owner, size, title);
    }

    @Override
    public ItemFactory getItemFactory() {
        return CraftItemFactory.instance();
    }

    @Override
    public UnsafeValues getUnsafe() {
        return CraftMagicNumbers.INSTANCE;
    }
}
