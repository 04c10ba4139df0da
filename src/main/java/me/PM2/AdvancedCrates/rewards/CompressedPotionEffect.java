package me.PM2.AdvancedCrates.rewards;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** One potion effect of a potion reward, written to config as "type;duration;amplifier". */
public class CompressedPotionEffect {
	private final PotionEffectType type;
	/**
	 * In ticks, as PotionEffect takes it: 20 ticks are one second.
	 */
	private final int duration;
	private final int amplifier;

	public CompressedPotionEffect(PotionEffectType type, int duration, int amplifier) {
		this.type = type;
		this.duration = duration;
		this.amplifier = amplifier;
	}

	/** Adds this effect to the potion as a custom effect, replacing one of the same type. */
	public ItemStack applyTo(ItemStack item) {
		// The item must carry PotionMeta, or the cast throws.
		PotionMeta meta = (PotionMeta) item.getItemMeta();
		meta.addCustomEffect(new PotionEffect(type, duration, amplifier), true);
		item.setItemMeta(meta);
		return item;
	}

	public PotionEffectType getType() {
		return type;
	}

	public int getAmplifier() {
		return amplifier;
	}

	@Override
	public String toString() {
		// For example, a type named SPEED with 200 ticks and amplifier 1 gives "SPEED;200;1".
		return type.getName() + ";" + duration + ";" + amplifier;
	}
}
