// Stand-in for the Bukkit API class org.bukkit.WorldCreator (written for this project's calls).
package org.bukkit;

public class WorldCreator {
    private final String name;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
