package me.PM2.AdvancedCrates.previeweditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The packet-only item lying on top of each placed crate that cycles through the crate's rewards,
 * with a per-player hologram above it naming the current reward (placeholders filled for that
 * player). MonthlyCrate.updateCrateDroppedItemPreview drives it once a second.
 */
public class RewardPreviewDroppedItem {
    private final Crate crate;
    private final INMSHandler handler;
    private int index = 0;
    /**
     * All maps are keyed by the crate block location. updateItem must run for a location before
     * createHologram, which appends to its destroy list.
     */
    private final Map<Location, Object> droppedItems = new HashMap<>();
    private final Map<Location, List<Object>> droppedItemsSpawnPackets = new HashMap<>();
    private final Map<Location, List<Object>> droppedItemsDestroyPackets = new HashMap<>();
    private final Map<Location, Object> droppedItemsNewMetaDataPackets = new HashMap<>();
    /**
     * Players sent the spawn packets at each location. hideFromPlayer leaves them in.
     */
    private final Map<Location, Set<Player>> shownToPlayers = new HashMap<>();
    private final Map<Location, Map<Player, PacketHologram>> holograms = new HashMap<>();
    // Destroy packets of holograms hidden with hideFromPlayer, still sent by the hide callers.
    private final Map<Location, Map<Player, Object>> hidePackets = new HashMap<>();

    public RewardPreviewDroppedItem(Crate crate) {
        this.crate = crate;
        this.handler = crate.getHandler();
    }

    private Reward getReward() {
        List<Reward> rewards = crate.getAllRewards();
        // Wraps by the current reward count, so it stays valid if the list changes. An empty list
        // throws (modulo zero).
        return rewards.get(index % rewards.size());
    }

    private String getText(Player player) {
        return Common.colorizePAPIPlayer(getReward().getDisplayBuilder().getDisplayName(), player);
    }

    private Map<Player, PacketHologram> holograms(Location loc) {
        // Creates the per-player map on first use, so callers never get null here.
        return holograms.computeIfAbsent(loc, l -> new HashMap<>());
    }

    /**
     * Moves on to the next reward of the crate.
     */
    public void increment() {
        // Wraps before Integer.MAX_VALUE, so the index never overflows to a negative value.
        index = (index + 1) % Integer.MAX_VALUE;
    }

    /**
     * Shows the current reward on the item at loc, creating the item on top of the crate the
     * first time. The spawn packets always carry the current item, the metadata packet updates
     * players who already see it.
     */
    public void updateItem(Location loc) {
        Object entity = droppedItems.get(loc);
        // First call at this location: builds the entity half a block in and one block up, on top
        // of the crate.
        if (entity == null) {
            entity = handler.getEntityItem(loc.clone().add(0.5, 1, 0.5), getReward().getDisplayBuilder().toItemStack(), false, false);
            droppedItems.put(loc, entity);
            // A mutable list, because createHologram appends each hologram's destroy packet.
            droppedItemsDestroyPackets.put(loc, new ArrayList<>(Arrays.asList(handler.getItemDestroyPacket(entity))));
            // Replaces any shown set that addShownToPlayer made earlier for this location.
            shownToPlayers.put(loc, new HashSet<>());
        } else {
            // Reuses the entity, so the destroy packets stored for it still match.
            handler.changeItemTypePacket(entity, getReward().getDisplayBuilder().toItemStack());
        }
        // Built after the item change, so both the metadata and spawn packets carry the current
        // reward.
        Object meta = handler.getItemMetaDataPacket(entity);
        droppedItemsNewMetaDataPackets.put(loc, meta);
        // Spawn, then metadata: a player seeing the item for the first time gets the entity with
        // its current item.
        droppedItemsSpawnPackets.put(loc, Arrays.asList(handler.getItemSpawnPacket(entity), meta));
    }

    public void addShownToPlayer(Location loc, Player player) {
        shownToPlayers.computeIfAbsent(loc, l -> new HashSet<>()).add(player);
    }

    /**
     * Forgets the player's hologram at loc; its destroy packet stays available from
     * getHologramHidePacket. The player is left in the shown set, which the caller manages.
     */
    public void hideFromPlayer(Player player, Location loc) {
        // Once removed, the next updateHologram for this player recreates the hologram and resends
        // everything.
        PacketHologram hologram = holograms(loc).remove(player);
        if (hologram != null)
            hidePackets.computeIfAbsent(loc, l -> new HashMap<>()).put(player, hologram.getDestroyPacket());
    }

    public void createHologram(Location loc, Player player) {
        // 0.6 above the item, which sits one block up, so the name floats over it.
        Location at = loc.clone().add(0.5, 1.6, 0.5);
        PacketHologram hologram = new PacketHologram(getText(player), at, at.getY(), handler);
        holograms(loc).put(player, hologram);
        // Removing the crate sends only the item's destroy packets: the holograms go with them.
        droppedItemsDestroyPackets.get(loc).add(hologram.getDestroyPacket());
        // A fresh hologram supersedes the stored hide packet for this player.
        if (hidePackets.containsKey(loc))
            hidePackets.get(loc).remove(player);
    }

    public void updateHologram(Location loc, Player player) {
        PacketHologram hologram = holograms(loc).get(player);
        if (hologram == null) {
            // Hidden (while the player opened this crate) but left in the shown set: shown anew.
            createHologram(loc, player);
            // Sends the player everything again: the new hologram, then the item with its current
            // reward.
            getHologramShowPacket(loc, player).forEach(p -> handler.sendPacket(player, p));
            droppedItemsSpawnPackets.get(loc).forEach(p -> handler.sendPacket(player, p));
            return;
        }
        // Only rebuilds the metadata packet. The caller sends it, via getHologramUpdatePacket.
        hologram.setCustomName(getText(player));
        hologram.createMetadataPacket();
    }

    public List<Object> getHologramShowPacket(Location loc, Player player) {
        // Throws when the player has no hologram at loc. Call after createHologram.
        return holograms(loc).get(player).getAllPackets(true);
    }

    public Object getHologramUpdatePacket(Location loc, Player player) {
        // Throws when the player has no hologram at loc.
        return holograms(loc).get(player).getMetadataPacket();
    }

    /**
     * The destroy packet of the player's hologram at loc, or null when the player has none.
     */
    public Object getHologramHidePacket(Location loc, Player player) {
        PacketHologram hologram = holograms(loc).get(player);
        if (hologram != null)
            return hologram.getDestroyPacket();
        // After hideFromPlayer, returns the stored destroy packet of the removed hologram.
        return hidePackets.containsKey(loc) ? hidePackets.get(loc).get(player) : null;
    }

    public INMSHandler getHandler() {
        return handler;
    }

    public Map<Location, Object> getDroppedItems() {
        return droppedItems;
    }

    public Map<Location, List<Object>> getDroppedItemsSpawnPackets() {
        return droppedItemsSpawnPackets;
    }

    public Map<Location, List<Object>> getDroppedItemsDestroyPackets() {
        return droppedItemsDestroyPackets;
    }

    public Map<Location, Object> getDroppedItemsNewMetaDataPackets() {
        return droppedItemsNewMetaDataPackets;
    }

    public Map<Location, Set<Player>> getShownToPlayers() {
        return shownToPlayers;
    }
}
