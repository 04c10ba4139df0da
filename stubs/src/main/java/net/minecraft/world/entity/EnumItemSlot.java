// Stand-in for the Minecraft server enum net.minecraft.world.entity.EnumItemSlot (written for this project's calls).
package net.minecraft.world.entity;

public enum EnumItemSlot {
    a("mainhand"), b("offhand"), c("feet"), d("legs"), e("chest"), f("head");

    public final String slot;

    EnumItemSlot(String slot) {
        this.slot = slot;
    }
}
