// Stand-in for the Bukkit API interface org.bukkit.block.Skull (written for XSeries' SkullUtils).
package org.bukkit.block;

public interface Skull extends BlockState {
}
