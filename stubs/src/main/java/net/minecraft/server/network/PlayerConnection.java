// Stand-in for the Minecraft server class net.minecraft.server.network.PlayerConnection (written for this project's calls).
package net.minecraft.server.network;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Collections;
import java.util.WeakHashMap;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.game.PacketPlayOutBlockAction;
import net.minecraft.network.protocol.game.PacketPlayOutBlockChange;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.protocol.game.PacketPlayOutTileEntityData;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * A player's connection: applies the packets the player is sent to what the player sees (packet
 * entities, block changes and actions).
 */
public class PlayerConnection {
    private static final Map<Player, PlayerConnection> connections = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<Integer, Seen> entities = new LinkedHashMap<>();
    private final Map<String, String> blocks = new LinkedHashMap<>();

    /** An entity the player sees only through packets. */
    private static class Seen {
        final int id;
        final EntityTypes<?> type;
        double x, y, z;
        float yaw, pitch;
        Vec3D velocity;
        final Map<DataWatcherObject<?>, Object> data = new LinkedHashMap<>();
        final Map<EnumItemSlot, ItemStack> equipment = new EnumMap<>(EnumItemSlot.class);

        Seen(int id, EntityTypes<?> type, double x, double y, double z, float yaw, float pitch) {
            this.id = id;
            this.type = type;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /** The connection of this online player (a new one each time the player joins), made on first use. */
    public static PlayerConnection get(Player player) {
        // The server keeps each player's connection on the player's handle; this stub instead keys
        // connections by the Bukkit player in a weak map.
        return connections.computeIfAbsent(player, p -> new PlayerConnection());
    }

    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        sendPacket(packet);
    }

    /**
     * Unlike the server's connection, which writes the packet to the client, this stub sends
     * nothing: it only updates the per-player record of packet entities and blocks that describe
     * prints, and it drops any packet type not listed here.
     */
    public synchronized void sendPacket(Object packet) {
        if (packet instanceof PacketPlayOutSpawnEntityLiving p) {
            EntityLiving e = p.a();
            spawn(e.id, e.type, e.x, e.y, e.z, e.yaw, e.pitch, e.aD().c());
        } else if (packet instanceof PacketPlayOutSpawnEntity p) {
            if (p.h() == EntityTypes.LIGHTNING_BOLT) {
                // The client would show a strike; this stub only keeps a text line for it, under
                // one fixed key, so each new bolt replaces the previous line.
                blocks.put("lightning", String.format(Locale.ROOT, "lightning at %.2f %.2f %.2f", p.c(), p.d(), p.e()));
            } else {
                spawn(p.a(), p.h(), p.c(), p.d(), p.e(), p.f(), p.g(), List.of());
            }
        } else if (packet instanceof PacketPlayOutEntityTeleport p) {
            Seen seen = entities.get(p.a());
            if (seen != null) {
                seen.x = p.b().a().x();
                seen.y = p.b().a().y();
                seen.z = p.b().a().z();
                seen.yaw = p.b().c();
                seen.pitch = p.b().d();
            }
        } else if (packet instanceof PacketPlayOutEntityMetadata p) {
            Seen seen = entities.get(p.a());
            if (seen != null) p.b().forEach(value -> seen.data.put(value.a(), value.b()));
        } else if (packet instanceof PacketPlayOutEntityEquipment p) {
            Seen seen = entities.get(p.a());
            if (seen != null) p.b().forEach(pair -> seen.equipment.put(pair.getFirst(), pair.getSecond()));
        } else if (packet instanceof PacketPlayOutEntityVelocity p) {
            Seen seen = entities.get(p.a());
            if (seen != null) seen.velocity = p.b();
        } else if (packet instanceof PacketPlayOutEntityDestroy p) {
            for (int id : p.a()) entities.remove(id);
        } else if (packet instanceof PacketPlayOutBlockChange p) {
            blocks.put(p.a() + " change", "block " + p.a().x() + " " + p.a().y() + " " + p.a().z() + " changed to " + p.b().a());
        } else if (packet instanceof PacketPlayOutBlockAction p) {
            blocks.put(p.a() + " action", "block " + p.a().x() + " " + p.a().y() + " " + p.a().z() + " " + p.b() + " action " + p.c() + " " + p.d());
        } else if (packet instanceof PacketPlayOutTileEntityData p) {
            blocks.put(p.a() + " data", "block " + p.a().x() + " " + p.a().y() + " " + p.a().z() + " " + p.b().a() + " data");
        }
    }

    private void spawn(int id, EntityTypes<?> type, double x, double y, double z, float yaw, float pitch, List<DataWatcher.c<?>> data) {
        Seen seen = new Seen(id, type, x, y, z, yaw, pitch);
        data.forEach(value -> seen.data.put(value.a(), value.b()));
        entities.put(id, seen);
    }

    /**
     * What the player sees from packets: one line per packet entity (id, type, position, custom
     * name, whether the name shows, equipment or item), then the block changes and actions.
     */
    public static String describe(Player player) {
        return get(player).describe();
    }

    private synchronized String describe() {
        List<String> lines = new ArrayList<>();
        for (Seen seen : entities.values()) {
            StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%d %s %.2f %.2f %.2f", seen.id, seen.type.key.toUpperCase(Locale.ROOT), seen.x, seen.y, seen.z));
            IChatBaseComponent name = (IChatBaseComponent) seen.data.get(Entity.CUSTOM_NAME);
            if (name != null) line.append(" name=").append(ChatColor.stripColor(name.getString()));
            line.append(" nameVisible=").append(Boolean.TRUE.equals(seen.data.get(Entity.bn)));
            Object item = seen.data.get(EntityItem.ITEM);
            if (item != null) line.append(" item=").append(item);
            seen.equipment.forEach((slot, stack) -> line.append(' ').append(slot.slot).append('=').append(stack));
            lines.add(line.toString());
        }
        lines.addAll(blocks.values());
        return lines.isEmpty() ? "sees no packet entities" : String.join("\n", lines);
    }
}
