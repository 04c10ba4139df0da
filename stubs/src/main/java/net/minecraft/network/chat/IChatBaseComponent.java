// Stand-in for the Minecraft server interface net.minecraft.network.chat.IChatBaseComponent (written for this project's calls).
package net.minecraft.network.chat;

public interface IChatBaseComponent {
    String getString();

    static IChatBaseComponent b(String text) {
        return () -> text;
    }
}
