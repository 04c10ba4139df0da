// Stand-in for the Bukkit API enum org.bukkit.event.inventory.InventoryType (written for this project's calls).
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27, "Chest"),
    PLAYER(41, "Player"),
    CREATIVE(9, "Creative"),
    ANVIL(3, "Repairing"),
    ENCHANTING(2, "Enchanting"),
    CRAFTING(5, "Crafting");

    private final int size;
    private final String title;

    InventoryType(int defaultSize, String defaultTitle) {
        size = defaultSize;
        title = defaultTitle;
    }

    public int getDefaultSize() {
        return size;
    }

    public String getDefaultTitle() {
        return title;
    }

    public enum SlotType {
        CONTAINER,
        QUICKBAR,
        OUTSIDE
    }
}
