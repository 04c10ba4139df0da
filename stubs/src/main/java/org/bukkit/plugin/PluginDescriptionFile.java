// Stand-in for the Bukkit API class org.bukkit.plugin.PluginDescriptionFile (written for this project's calls).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** The contents of a plug-in's plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing name gives the text "null" here and spaces in the name are kept, while Bukkit
        // throws InvalidDescriptionException for a missing or invalid name and turns spaces into
        // underscores.
        name = String.valueOf(map.get("name"));
        main = String.valueOf(map.get("main"));
        version = String.valueOf(map.get("version"));
        List<String> names = new ArrayList<>(list(map.get("author")));
        names.addAll(list(map.get("authors")));
        authors = Collections.unmodifiableList(names);
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map) {
            ((Map<String, Object>) map.get("commands")).forEach((k, v) -> cmds.put(k, v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
        commands = cmds;
    }

    private static List<String> list(Object o) {
        List<String> l = new ArrayList<>();
        if (o instanceof List) {
            for (Object e : (List<?>) o) {
                l.add(String.valueOf(e));
            }
        } else if (o != null) {
            l.add(String.valueOf(o));
        }
        return Collections.unmodifiableList(l);
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
