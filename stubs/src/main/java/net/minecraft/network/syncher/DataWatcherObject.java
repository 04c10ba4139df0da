// Stand-in for the Minecraft server class net.minecraft.network.syncher.DataWatcherObject (written for this project's calls).
package net.minecraft.network.syncher;

/** A key of an entity's synched data; the name says what it holds. */
public record DataWatcherObject<T>(String a) {
}
