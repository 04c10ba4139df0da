// Stand-in for the Minecraft server packet net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata (written for this project's calls).
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.syncher.DataWatcher;

public record PacketPlayOutEntityMetadata(int a, List<DataWatcher.c<?>> b) {
}
