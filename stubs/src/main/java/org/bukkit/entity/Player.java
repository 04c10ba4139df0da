// Stand-in for the Bukkit API interface org.bukkit.entity.Player (written for this project's calls).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();

    String getDisplayName();

    InetSocketAddress getAddress();

    void sendBlockChange(Location loc, Material material, byte data);

    void sendBlockChange(Location loc, BlockData block);

    boolean isSneaking();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void stopSound(Sound sound);

    void playEffect(Location loc, Effect effect, int data);

    void sendTitle(String title, String subtitle);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    Block getTargetBlock(Set<Material> transparent, int maxDistance);

    Block getTargetBlockExact(int maxDistance);

    void spawnParticle(Particle particle, Location location, int count);

    <T> void spawnParticle(Particle particle, Location location, int count, T data);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    Spigot spigot();

    /**
     * This stub's Spigot class has no members, whereas the Spigot API class extends Entity.Spigot
     * and declares methods such as sendMessage and getRawAddress.
     */
    class Spigot {
    }
}
