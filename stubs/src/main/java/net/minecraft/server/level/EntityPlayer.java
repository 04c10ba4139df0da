// Stand-in for the Minecraft server class net.minecraft.server.level.EntityPlayer (XSeries reaches its connection by reflection).
package net.minecraft.server.level;

import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;

/** The server side of a player. */
public class EntityPlayer extends Entity {
    public final PlayerConnection connection;

    public EntityPlayer(CraftPlayer player) {
        super(EntityTypes.PLAYER, player);
        connection = PlayerConnection.login(player);
    }

    @Override
    protected CraftEntity createBukkitEntity(Location location) {
        return getBukkitEntity();
    }
}
