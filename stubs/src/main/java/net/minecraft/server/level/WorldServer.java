// Stand-in for the Minecraft server class net.minecraft.server.level.WorldServer (written for this project's calls).
package net.minecraft.server.level;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.entity.TileEntitySkull;
import net.minecraft.world.level.block.state.IBlockData;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;

/** The server side of a Bukkit world. */
public class WorldServer {
    private final CraftWorld world;

    public WorldServer(CraftWorld world) {
        this.world = world;
    }

    public CraftWorld getWorld() {
        return world;
    }

    /** The tile entity of the block at the position: skulls (heads) have one, other blocks none. */
    public TileEntity c_(BlockPosition position) {
        Material type = world.getType(position.x(), position.y(), position.z());
        // On the server, chests and signs have tile entities too.
        if (!type.name().endsWith("_HEAD") && !type.name().endsWith("_SKULL")) return null;
        return new TileEntitySkull(position, new IBlockData(new Block(type.name().toLowerCase())));
    }
}
