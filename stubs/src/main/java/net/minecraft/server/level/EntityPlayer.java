// Stand-in for the Minecraft server class net.minecraft.server.level.EntityPlayer (XSeries' ReflectionUtils looks it up).
package net.minecraft.server.level;

import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;

/** The server side of a player: its Bukkit view is the player, its connection the player's. */
public class EntityPlayer extends EntityLiving {
    private static final ThreadLocal<CraftPlayer> MAKING = new ThreadLocal<>();
    public final PlayerConnection connection;

    public EntityPlayer(CraftPlayer player) {
        super(EntityTypes.PLAYER, making(player).getHandle(), player.getLocation().getX(), player.getLocation().getY(), player.getLocation().getZ());
        MAKING.remove();
        connection = PlayerConnection.get(player);
    }

    private static CraftWorld making(CraftPlayer player) {
        MAKING.set(player);
        return (CraftWorld) player.getWorld();
    }

    @Override
    protected CraftEntity createBukkitEntity(Location location) {
        return MAKING.get();
    }
}
