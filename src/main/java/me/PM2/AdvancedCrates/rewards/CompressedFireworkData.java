package me.PM2.AdvancedCrates.rewards;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;

/** The effects and flight power of a firework reward, kept apart from the item and put back on it. */
public class CompressedFireworkData {
	private final List<FireworkEffect> effects;
	private final int power;

	public CompressedFireworkData(List<FireworkEffect> effects, int power) {
		// Copied, so later changes to the caller's list do not alter the reward.
		this.effects = new ArrayList<>(effects);
		this.power = power;
	}

	/** Replaces the item's firework effects and power with these. */
	public ItemStack applyTo(ItemStack item) {
		// Throws ClassCastException unless the item's meta is FireworkMeta.
		FireworkMeta meta = (FireworkMeta) item.getItemMeta();
		// Cleared first, so applying twice does not double the effects.
		meta.clearEffects();
		meta.addEffects(effects);
		meta.setPower(power);
		item.setItemMeta(meta);
		// The same item, changed in place.
		return item;
	}
}
