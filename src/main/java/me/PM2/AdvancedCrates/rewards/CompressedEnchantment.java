/*
 * Parses an enchantment plus level from the text form "name;level", formats it back the same way,
 * and applies it to an item being built. fromString looks the name up through XEnchantment first
 * and then through the server's own enchantment names. toString writes a name that fromString can
 * read again. applyTo uses stored enchantments for items whose meta is EnchantmentStorageMeta, and
 * direct enchantments for any other item.
 */
package me.PM2.AdvancedCrates.rewards;

import com.cryptomorin.xseries.advancedcrates.XEnchantment;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.Arrays;
import java.util.Optional;

import me.PM2.AdvancedCrates.utils.VersionUtils;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

public class CompressedEnchantment {
	private final Enchantment enchantment;
	private final int level;

	public CompressedEnchantment(Enchantment enchantment, int level) {
		this.enchantment = enchantment;
		this.level = level;
	}

	/**
	 * Input such as "sharpness;5" splits into a name and a level. A missing ";" or a non-numeric
	 * level makes parsing fail, and an unresolved name raises a plain Exception. All of these
	 * reach the caller through rethrow without being declared.
	 */
	public static CompressedEnchantment fromString(String compressedString) {
		try {
			String[] split = compressedString.split(";");

			Optional<XEnchantment> xEnchantment = XEnchantment.matchXEnchantment(split[0].toUpperCase());
			Enchantment enchantment = null;

			int level = Integer.parseInt(split[1]);

			if (xEnchantment.isPresent()) {
				if (xEnchantment.get().toString().equalsIgnoreCase("Quick Charge")) {
					// Quick Charge is only assigned on 1.14 or later; on older servers enchantment
					// stays null and the check below fails.
					if (VersionUtils.Version.v1_14.isServerVersionOrLater()) {
						enchantment = Enchantment.QUICK_CHARGE;
					}
				} else
					enchantment = xEnchantment.get().getEnchant();
			} else {
				// Not known to XEnchantment, so match directly against the server's enchantment names
				enchantment = Arrays.stream(Enchantment.values()).filter(en -> en.getName().equalsIgnoreCase(split[0])).findFirst().orElse(null);
			}
			if (enchantment == null) throw new Exception();

			return new CompressedEnchantment(enchantment, level);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public void applyTo(ItemBuilder builder) {
		if (builder.getItemMeta() instanceof EnchantmentStorageMeta) {
			EnchantmentStorageMeta bookMeta = (EnchantmentStorageMeta) builder.getItemMeta();
			// Passing true lets the level go past the enchantment's normal maximum, like the
			// unsafe enchant used for other items.
			bookMeta.addStoredEnchant(enchantment, level, true);

			builder.setItemMeta(bookMeta);
			return;
		}

		builder.getItem().addUnsafeEnchantment(enchantment, level);
	}

	@Override
	public String toString() {
		// Up to 1.20 R3 the legacy name is written; on later versions only the key part of the
		// namespaced key is written, without the namespace.
		if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3))
			return enchantment.getName() + ";" + level;

		return enchantment.getKey().getKey() + ";" + level;
	}

	public Enchantment getEnchantment() {
		return enchantment;
	}

	public int getLevel() {
		return level;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to a type parameter erases to Throwable, so a checked exception
		// escapes undeclared; the method never actually returns.
		throw (T) thrown;
	}
}
