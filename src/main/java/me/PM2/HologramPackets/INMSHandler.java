/*
 * Declares what a version-specific handler provides: name tags and extra lines on real entities,
 * creation of server-side entities (armor stands, items, giants), setters on those entities, and
 * builders for the packets that describe them. Every packet builder returns an Object that reaches
 * a client only through sendPacket, one player at a time. In this document the pattern is: create
 * an entity object, build its spawn, metadata and destroy packets, and send them to chosen
 * players, so the entity exists only for those clients. RewardPreviewDroppedItem works this way
 * for its floating items. ItemsAdderEntity instead uses a real armor stand and hides or shows it
 * per player with destroy, spawn, metadata and head-equipment packets.
 */
package me.PM2.HologramPackets;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Packet holograms for one server version: each version folder's NMSHandler implements it. The
 * Object parameters and results are that version's entities and packets.
 */
public interface INMSHandler {
    /**
     * Each single-player method here has an overload that takes a collection of players.
     */
    void setNameTag(Player player, Entity entity, String nameTag);
    void deleteNameTag(Player player, Entity entity);
    void setNameTag(Collection<? extends Player> players, Entity entity, String nameTag);
    void deleteNameTag(Collection<? extends Player> players, Entity entity);
    void addLine(Player player, Entity entity, String line);
    void addLine(Collection<? extends Player> collections, Entity entity, String line);
    void removeLine(Player player, Entity entity, int line);
    void removeLine(Collection<? extends Player> collections, Entity entity, int line);
    void startPipelineMonitoring(Player player);
    void abortPipelineMonitoring(Player player);
    /**
     * The only delivery method here; every Object packet from the builders is passed through it.
     */
    void sendPacket(Player player, Object packet);
    /**
     * Takes the Bukkit entity. Item entities use getItemDestroyPacket with the object from
     * getEntityItem instead.
     */
    Object getDestroyPacket(LivingEntity entityArmorStand);
    Object getSpawnPacket(LivingEntity armorStand);
    Object getTeleportPacket(LivingEntity entityArmorStand);
    /**
     * This overload takes the server-side entity object rather than the Bukkit entity.
     */
    Object getTeleportPacket(Object nmsEntityArmorStand);
    /**
     * Four overloads differ only in which of y, invisible and small are passed.
     */
    Object getEntityArmorStand(String customName, Location loc, double y, boolean invisible);
    Object getEntityArmorStand(String customName, Location loc, double y, boolean invisible, boolean small);
    Object getEntityArmorStand(String customName, Location loc, double y);
    void setInvisible(Object entityArmorStand, boolean state);
    Object getEntityArmorStand(String customName, Location loc, boolean small);
    /**
     * Converts a server-side armor stand object back to its Bukkit entity.
     */
    LivingEntity getLivingEntity(Object nmsArmorStand);
    Object getPacketEntityEquipmentHand(Object armorStand, ItemStack itemStack);
    void setRightArmPose(Object entityArmorStand, float rotX, float rotY, float rotZ);
    void setLeftArmPose(Object entityArmorStand, float rotX, float rotY, float rotZ);
    void setRightLegPose(Object entityArmorStand, float rotX, float rotY, float rotZ);
    void setLeftLegPose(Object entityArmorStand, float rotX, float rotY, float rotZ);
    void setBodyPose(Object entityArmorStand, float rotX, float rotY, float rotZ);
    void setHeadPose(Object entityArmorStand, float rotX, float rotY, float rotZ);
    /**
     * ItemsAdderEntity passes the object returned by the Bukkit entity's getHandle method, not the
     * Bukkit entity itself.
     */
    Object getPacketEntityMetadata(Object entityArmorStand);
    void setCustomName(Object entityArmorStand, String name);
    /**
     * ItemsAdderEntity sends this with the stand's helmet so the model reappears after a spawn
     * packet.
     */
    Object getPacketEntityEquipmentHead(Object armorStand, ItemStack itemStack);
    Object getPacketEntityEquipmentBody(Object armorStand, ItemStack itemStack);
    Object getPacketEntityEquipmentLegs(Object armorStand, ItemStack itemStack);
    Object getPacketEntityEquipmentBoots(Object armorStand, ItemStack itemStack);
    Object getLightningPacket(Location loc);
    Object getEntityGiant(Location loc);
    String getGiantUniqueID(Object entityGiant);
    Object getOpenEnderChestPacket(Location loc);
    Object getOpenEnderChestPacket(Location loc, boolean open);
    Object getOpenChestPacket(Location loc);
    Object getOpenChestPacket(Location loc, boolean open);
    void teleport(Location loc, Object entity);
    void sendPlayerHeadTexturePacket(Player player, Location loc);
    /**
     * RewardPreviewDroppedItem passes false for both flags, at the block's centre one block up.
     */
    Object getEntityItem(Location loc, ItemStack item, boolean small, boolean customNameVisible);
    void setCustomNameVisible(Object entity, boolean visible);
    /**
     * Takes the object from getEntityItem; RewardPreviewDroppedItem keeps this packet and the
     * metadata packet as the spawn pair for each location.
     */
    Object getItemSpawnPacket(Object entity);
    Object getItemDestroyPacket(Object entity);
    Object getItemVelocityPacket(Object entity);
    Object getItemMetaDataPacket(Object entity);
    /**
     * After this call RewardPreviewDroppedItem builds a new metadata packet, and that packet is
     * what carries the new item to viewers.
     */
    void changeItemTypePacket(Object entity, ItemStack item);
    void teleportItem(Location loc, Object entity);
    void setShowHands(Object entityArmorStand, boolean show);
}
