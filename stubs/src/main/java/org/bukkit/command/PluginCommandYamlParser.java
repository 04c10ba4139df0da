// Stand-in for the Bukkit API class org.bukkit.command.PluginCommandYamlParser (written for this project's calls).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;

/** Builds the PluginCommands a plugin.yml declares under "commands". */
public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> map = entry.getValue();
            if (map.get("description") != null) {
                command.setDescription(map.get("description").toString());
            }
            if (map.get("usage") != null) {
                command.setUsage(map.get("usage").toString());
            }
            // Unlike Bukkit, permission keys are ignored and aliases containing ':' are kept, not
            // skipped.
            Object aliases = map.get("aliases");
            List<String> list = new ArrayList<>();
            if (aliases instanceof List) {
                ((List<?>) aliases).forEach(a -> list.add(a.toString()));
            } else if (aliases != null) {
                list.add(aliases.toString());
            }
            command.setAliases(list);
            result.add(command);
        }
        return result;
    }
}
