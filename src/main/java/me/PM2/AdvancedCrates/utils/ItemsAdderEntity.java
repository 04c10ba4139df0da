package me.PM2.AdvancedCrates.utils;

import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The armor stand an ItemsAdder custom block is made of (its model worn on the head). While a
 * crate opens, the animations hide it from the opener and show it again afterwards, to that player
 * only, with packets; the entity itself stays in the world.
 */
public class ItemsAdderEntity {

    private final ArmorStand armorStand;

    public ItemsAdderEntity(Entity entity) {
        // Throws ClassCastException when the entity is not an armor stand.
        this.armorStand = (ArmorStand) entity;
    }

    /**
     * Spawns the stand for the player again: spawn, metadata (invisible, small ...) and the head
     * item carrying the model.
     */
    public void sendShowPacket(Player player) {
        INMSHandler handler = NameTagAPI.getNMSHandler();
        // Spawn goes first, because the metadata and head packets refer to an entity the client
        // must already have.
        handler.sendPacket(player, handler.getSpawnPacket(armorStand));
        try {
            // Reflection reaches the server-side entity without a compile-time tie to the server's
            // classes.
            Object nmsStand = armorStand.getClass().getMethod("getHandle").invoke(armorStand);
            handler.sendPacket(player, handler.getPacketEntityMetadata(nmsStand));
            handler.sendPacket(player, handler.getPacketEntityEquipmentHead(nmsStand, armorStand.getHelmet()));
        } catch (ReflectiveOperationException e) {
            // On failure only the spawn packet has gone out, so the player sees the stand without
            // its metadata or model.
            e.printStackTrace();
        }
    }

    public void sendHidePacket(Player player) {
        INMSHandler handler = NameTagAPI.getNMSHandler();
        handler.sendPacket(player, handler.getDestroyPacket(armorStand));
    }
}
