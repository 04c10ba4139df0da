// Stand-in for the CraftBukkit class org.bukkit.craftbukkit.v1_21_R7.util.CraftChatMessage (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.util;

import net.minecraft.network.chat.IChatBaseComponent;

public final class CraftChatMessage {
    private CraftChatMessage() {
    }

    /** The text as a chat component, or null for null or empty text. */
    public static IChatBaseComponent fromStringOrNull(String message) {
        return message == null || message.isEmpty() ? null : IChatBaseComponent.b(message);
    }
}
