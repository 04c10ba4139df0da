// Stand-in for the Minecraft server class net.minecraft.world.level.block.entity.TileEntitySkull (written for this project's calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPosition;
import net.minecraft.network.protocol.game.PacketPlayOutTileEntityData;
import net.minecraft.world.level.block.state.IBlockData;

public class TileEntitySkull extends TileEntity {
    public TileEntitySkull(BlockPosition position, IBlockData state) {
        super(position, state);
    }

    /** The packet that sends this skull's data to a client. */
    public PacketPlayOutTileEntityData d() {
        // Carries only position and state, no skull data.
        return new PacketPlayOutTileEntityData(position, state);
    }
}
