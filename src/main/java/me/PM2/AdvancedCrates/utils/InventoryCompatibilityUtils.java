/*
 * Fetches the top inventory of a player's open view by calling getTopInventory reflectively on the
 * view's runtime class, printing the trace and returning null on any failure.
 */
package me.PM2.AdvancedCrates.utils;

import java.lang.reflect.Method;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryCompatibilityUtils {
    public static Inventory getTopInventory(Player player) {
        try {
            InventoryView view = player.getOpenInventory();
            Method method = view.getClass().getMethod("getTopInventory");
            method.setAccessible(true);
            return (Inventory) method.invoke(view);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
