// Stand-in for the Bukkit API class org.bukkit.plugin.SimplePluginManager (written for this project's calls).
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;
import org.bukkit.Server;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class SimplePluginManager implements PluginManager {
    private final Server server;
    private final SimpleCommandMap commandMap;
    private final Map<String, Plugin> lookupNames = new LinkedHashMap<>();

    public SimplePluginManager(Server instance, SimpleCommandMap commandMap) {
        this.server = instance;
        this.commandMap = commandMap;
    }

    /** Loads every *.jar of the folder by its plugin.yml, dependencies first, and calls onLoad on each. */
    public Plugin[] loadPlugins(File directory) {
        Map<String, File> jars = new TreeMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        File[] files = directory.listFiles((d, n) -> n.endsWith(".jar"));
        Arrays.sort(files == null ? new File[0] : files);
        for (File file : files == null ? new File[0] : files) {
            try (JarFile jar = new JarFile(file); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                // A second jar whose plugin.yml has the same name silently replaces the first
                // here; Bukkit also replaces it but logs an ambiguous plugin name error.
                jars.put(description.getName(), file);
                descriptions.put(description.getName(), description);
            } catch (Exception e) {
                server.getLogger().severe("Could not load '" + file.getPath() + "' in folder '" + directory.getPath() + "': " + e);
            }
        }
        List<Plugin> result = new ArrayList<>();
        Set<String> left = new HashSet<>(jars.keySet());
        while (!left.isEmpty()) {
            String next = null;
            for (String name : jars.keySet()) {
                if (left.contains(name) && next == null) {
                    PluginDescriptionFile d = descriptions.get(name);
                    List<String> deps = new ArrayList<>(d.getDepend());
                    deps.addAll(d.getSoftDepend());
                    if (deps.stream().noneMatch(left::contains)) {
                        next = name;
                    }
                }
            }
            if (next == null) {
                next = jars.keySet().stream().filter(left::contains).findFirst().get();
            }
            left.remove(next);
            PluginDescriptionFile description = descriptions.get(next);
            List<String> missing = new ArrayList<>();
            for (String dep : description.getDepend()) {
                if (!lookupNames.containsKey(dep)) {
                    missing.add(dep);
                }
            }
            if (!missing.isEmpty()) {
                server.getLogger().severe("Could not load '" + jars.get(next).getPath() + "': Unknown/missing dependency plugins: " + missing);
                continue;
            }
            try {
                Plugin plugin = JavaPluginLoader.loadPlugin(server, jars.get(next), description);
                lookupNames.put(description.getName(), plugin);
                result.add(plugin);
                plugin.onLoad();
            } catch (Throwable e) {
                server.getLogger().severe("Could not load '" + jars.get(next).getPath() + "' in folder '" + directory.getPath() + "'");
                e.printStackTrace(System.out);
            }
        }
        return result.toArray(new Plugin[0]);
    }

    @Override
    public Plugin getPlugin(String name) {
        return lookupNames.get(name.replace(' ', '_'));
    }

    @Override
    public Plugin[] getPlugins() {
        return lookupNames.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    private boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && lookupNames.containsValue(plugin) && plugin.isEnabled();
    }

    /** Registers the plug-in's plugin.yml commands, then calls onEnable. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        commandMap.registerAll(plugin.getDescription().getName(), PluginCommandYamlParser.parse(plugin));
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.enablePlugin(plugin);
        } catch (Throwable e) {
            server.getLogger().severe("Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)");
            e.printStackTrace(System.out);
        }
    }

    /** Calls onDisable, cancels the plug-in's tasks and drops its listeners. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.disablePlugin(plugin);
        } catch (Throwable e) {
            server.getLogger().severe("Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)");
            e.printStackTrace(System.out);
        }
        // Bukkit also unregisters the plug-in's services and plugin-messaging channels at this
        // point; this stub only cancels tasks and drops listeners.
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void disablePlugins() {
        Plugin[] plugins = getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            disablePlugin(plugins[i]);
        }
    }

    @Override
    public void callEvent(Event event) {
        // Unlike Bukkit, this stub never checks that asynchronous events are fired off the main
        // thread and synchronous ones on it, so it throws no IllegalStateException for a wrong
        // thread.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (registration.getPlugin().isEnabled()) {
                registration.callEvent(event);
            }
        }
    }

    /** Registers every @EventHandler method of the listener with its event's HandlerList. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException when the plug-in is not enabled; this stub
        // registers the listener regardless.
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<?> eventClass = method.getParameterTypes()[0];
            method.setAccessible(true);
            getEventListeners(eventClass).register(new RegisteredListener(listener, plugin, eh.priority(), eh.ignoreCancelled(), method, eventClass));
        }
    }

    private HandlerList getEventListeners(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }
}
