// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer: a player driven from the console.
package org.bukkit.craftbukkit.v1_21_R7.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.v1_21_R7.CraftOfflinePlayer;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventoryView;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class CraftPlayer extends CraftLivingEntity implements Player {
    private final String name;
    private final CraftInventoryPlayer inventory = new CraftInventoryPlayer(this);
    private final CraftInventoryView defaultView = new CraftInventoryView(this, new CraftInventory(this, InventoryType.CRAFTING, null));
    private InventoryView openView = defaultView;
    private final List<String> chatLog = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;

    public CraftPlayer(CraftWorld world, String name) {
        super(world, world.getSpawnLocation(), EntityType.PLAYER, offlineUuid(name));
        this.name = name;
    }

    /** The UUID an offline-mode server gives the name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Every message and title the player got, in order. */
    @Override
    public net.minecraft.server.level.EntityPlayer getHandle() {
        return handle != null ? (net.minecraft.server.level.EntityPlayer) handle : net.minecraft.server.level.EntityPlayer.of(this);
    }

    public List<String> getChatLog() {
        synchronized (chatLog) {
            return new ArrayList<>(chatLog);
        }
    }

    /**
     * Messages go to the chat log and the server console instead of to a client.
     */
    @Override
    public void sendMessage(String message) {
        synchronized (chatLog) {
            chatLog.add(message);
        }
        ((CraftServer) Bukkit.getServer()).print(name, message);
    }

    @Override
    public void sendTitle(String title, String subtitle) {
        sendMessage("[title] " + title + " | " + subtitle);
    }

    /**
     * Fade times are ignored and the title arrives as one chat line.
     */
    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendTitle(title, subtitle);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    @Override
    public boolean hasPlayedBefore() {
        return CraftOfflinePlayer.PLAYED.contains(getUniqueId());
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean isOp() {
        return CraftOfflinePlayer.OPERATORS.contains(getUniqueId());
    }

    @Override
    public void setOp(boolean value) {
        new CraftOfflinePlayer(getUniqueId(), name).setOp(value);
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /**
     * Always the loopback address on port 25565, not the client's address.
     */
    @Override
    public InetSocketAddress getAddress() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    /** The console verbs press or release the sneak key for one action. */
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public CraftInventoryPlayer getInventory() {
        return inventory;
    }

    @Override
    public EntityEquipment getEquipment() {
        return inventory;
    }

    @Override
    public ItemStack getItemInHand() {
        return inventory.getItemInMainHand();
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    /**
     * No InventoryOpenEvent is fired, so opening cannot be cancelled and never returns null as it
     * can in CraftBukkit.
     */
    @Override
    public InventoryView openInventory(Inventory inv) {
        if (openView != defaultView) {
            closeInventory();
        }
        openView = new CraftInventoryView(this, inv);
        ((CraftInventory) inv).onOpen(this);
        return openView;
    }

    /** Fires InventoryCloseEvent for an open menu, puts the cursor back into the inventory and shows the player's own inventory again. */
    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == defaultView) {
            return;
        }
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        ((CraftInventory) view.getTopInventory()).onClose(this);
        if (view.getCursor() != null && view.getCursor().getType() != Material.AIR) {
            for (ItemStack left : inventory.addItem(view.getCursor()).values()) {
                getWorld().dropItem(getLocation(), left);
            }
            view.setCursor(null);
        }
        if (openView == view) {
            openView = defaultView;
        }
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    /** The first block along the line of sight that is not in transparent (air when null), else the block at maxDistance. */
    @Override
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        Block last = null;
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.05) {
            last = eye.getBlock();
            Material type = last.getType();
            if (transparent == null ? type != Material.AIR : !transparent.contains(type)) {
                return last;
            }
            eye.add(step);
        }
        return last;
    }

    /**
     * Water and lava count as hits here, since only air is skipped; CraftBukkit's exact target
     * ignores fluids.
     */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Block block = getTargetBlock(null, maxDistance);
        return block.getType() == Material.AIR ? null : block;
    }

    // Sounds, effects, particles and block changes sent to one player are what the client draws: accepted, nothing else happens.
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void stopSound(Sound sound) {
    }

    @Override
    public void playEffect(Location loc, Effect effect, int data) {
    }

    @Override
    public void sendBlockChange(Location loc, Material material, byte data) {
        net.minecraft.server.network.PlayerConnection.get(this).sendPacket(new net.minecraft.network.protocol.game.PacketPlayOutBlockChange(
                new net.minecraft.core.BlockPosition(loc.getBlock().getX(), loc.getBlock().getY(), loc.getBlock().getZ()),
                new net.minecraft.world.level.block.Block(material.name().toLowerCase()).n()));
    }

    /**
     * Only the material is sent, so the state in the block data is lost.
     */
    @Override
    public void sendBlockChange(Location loc, BlockData block) {
        sendBlockChange(loc, block.getMaterial(), (byte) 0);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
    }

    @Override
    public Spigot spigot() {
        return new Spigot();
    }
}
