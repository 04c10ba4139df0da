// Stand-in for the ItemsAdder plug-in (written for this project's calls): present under the name ItemsAdder.
package dev.lone.itemsadder.api;

import org.bukkit.plugin.java.JavaPlugin;

public class ItemsAdderPlugin extends JavaPlugin {
}
