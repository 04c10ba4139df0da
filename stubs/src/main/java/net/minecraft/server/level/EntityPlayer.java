// Stand-in for the Minecraft server class net.minecraft.server.level.EntityPlayer (written for this project's calls).
package net.minecraft.server.level;

import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;

/** The server side of an online player: its Bukkit view is the CraftPlayer, its connection the player's. */
public class EntityPlayer extends EntityLiving {
    private static final ThreadLocal<CraftPlayer> creating = new ThreadLocal<>();
    public final PlayerConnection connection;

    private EntityPlayer(CraftPlayer player) {
        super(EntityTypes.PLAYER, ((CraftWorld) player.getWorld()).getHandle(), player.getLocation().getX(),
                player.getLocation().getY(), player.getLocation().getZ());
        connection = PlayerConnection.get(player);
    }

    /** The handle of the player, made on first use. */
    public static EntityPlayer of(CraftPlayer player) {
        creating.set(player);
        try {
            return new EntityPlayer(player);
        } finally {
            creating.remove();
        }
    }

    @Override
    protected CraftEntity createBukkitEntity(Location location) {
        return creating.get();
    }
}
