package me.PM2.HologramPackets.Main.runnable;

import java.util.List;

import me.PM2.HologramPackets.EntityHitbox;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;
import me.PM2.HologramPackets.Main.cache.LineCacheManager;
import me.PM2.HologramPackets.Main.cache.PacketUpdateTaskManager;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Keeps one packet stand of a name tag above its entity for one viewer: every tick the entity has
 * moved, the stand is moved to the entity's hitbox top plus the line offset and the viewer gets the
 * teleport packet. It stops once the viewer leaves, the entity is gone or the line is deleted.
 */
public class PacketUpdateTask extends BukkitRunnable {
    private final Player player;
    private final LivingEntity armorStand;
    private final Entity entity;
    private final double offset;
    /**
     * Target of the last teleport. It is null until the first run, so the first run always sends.
     */
    private Location last;

    public PacketUpdateTask(Player player, LivingEntity armorStand, Entity entity) {
        // Offset 0 puts the stand right at the hitbox top.
        this(player, armorStand, entity, 0);
    }

    public PacketUpdateTask(Player player, LivingEntity armorStand, Entity entity, double offset) {
        this.player = player;
        this.armorStand = armorStand;
        this.entity = entity;
        this.offset = offset;
        // Registers and schedules itself, so creating the task starts it. This needs
        // NameTagAPI.initModules to have run.
        PacketUpdateTaskManager.addEntry(armorStand, this);
        runTaskTimer(NameTagAPI.getInstance().getPlugin(), 1L, 1L);
    }

    @Override
    public void run() {
        List<LivingEntity> lines = LineCacheManager.getLines(entity, player);
        // The task also stops when the stand was removed from the viewer's lines, not only when
        // the viewer or entity is gone.
        if (!player.isOnline() || entity.isDead() || lines == null || !lines.contains(armorStand)) {
            clear();
            return;
        }
        // Example: entity at y 64, hitbox modifier y 1.8 and offset 0.3 put the stand at y 66.1.
        Location target = entity.getLocation().add(0, EntityHitbox.getFromEntity(entity).getLocationModifier().getY() + offset, 0);
        // Location.equals also compares world, yaw and pitch, so a turn in place counts as a move.
        if (target.equals(last)) return;
        last = target;
        INMSHandler handler = NameTagAPI.getNMSHandler();
        try {
            // The server-side stand is moved before the packet is built, so the packet carries the
            // new position.
            handler.teleport(target, armorStand.getClass().getMethod("getHandle").invoke(armorStand));
        } catch (ReflectiveOperationException e) {
            // run cannot throw checked exceptions, so the reflective failure is wrapped.
            throw new IllegalStateException(e);
        }
        handler.sendPacket(player, handler.getTeleportPacket(armorStand));
    }

    /** Stops the task and unregisters it. */
    public void clear() {
        // Cancelled before it is unregistered, so the task cannot run again after this call.
        cancel();
        PacketUpdateTaskManager.removeEntry(armorStand);
    }
}
