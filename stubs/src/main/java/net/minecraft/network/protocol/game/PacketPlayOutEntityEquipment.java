// Stand-in for the Minecraft server packet net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment (written for this project's calls).
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

public record PacketPlayOutEntityEquipment(int a, List<Pair<EnumItemSlot, ItemStack>> b) {
}
