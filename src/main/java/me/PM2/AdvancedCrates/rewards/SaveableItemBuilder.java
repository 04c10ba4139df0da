/*
 * Stores a crate item's settings in a config section and rebuilds the item from them. saveItem
 * writes the item's material, damage, name, lore, enchantments, NBT, flags, colour, attributes,
 * firework and potion data, unbreakable state and custom model data as separate keys. loadItem
 * reads them back in a fixed order: it creates the stack from Material or Item, applies a repaired
 * NBTtags string, resets the meta parts that YAML overrides, applies the YAML keys, and finally
 * tags the item with AMC.Reward or AMC.MonthlyCrate. Between these steps, sanitizeLore replaces
 * blank or null lore lines with a space, and defuseContainerMeta strips block entity data and
 * empties container inventories. keyMatchesToStack and its helpers compare a player's item against
 * the loaded item by type, and optionally by name, lore, enchantments and the AC.Crate NBT string.
 */
package me.PM2.AdvancedCrates.rewards;

import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XPotion;
import com.google.common.base.Enums;
import com.google.common.base.Strings;
import com.google.common.collect.Multimap;

import de.tr7zw.advancedcrates.nbtapi.NBT;
import de.tr7zw.advancedcrates.nbtapi.iface.ReadWriteNBT;
import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.utils.SkullCreator;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.AdvancedCrates.utils.VersionUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.Potion;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/**
 * Adds config persistence and key matching on top of ItemBuilder; it declares no fields of its own
 * and reaches the item only through the inherited accessors.
 */
public class SaveableItemBuilder extends ItemBuilder{

	public SaveableItemBuilder(ItemStack item) {
		super(item);
	}
	
	public SaveableItemBuilder(XMaterial item) {
		super(item);
	}

	/**
	 * Saves this object's ItemStack parameter to a ConfigurationFile. Creates a new section based on the current section
	 * @param config - SimpleConfig to save to
	 */
	@SuppressWarnings("deprecation")
	public void saveItem(SimpleConfig config, String section, boolean simpleSavingAmount){
		// If matching through XMaterial fails, fall back to the raw material name.
		try {
			// Use the XMaterial name if this item has a matching XMaterial.
			if(XMaterial.matchXMaterial(getItemStack().getType().name()).isPresent()){
				// The XMaterial matched from the whole stack supplies both the stored name and the
				// legacy data value used for Damage below.
				XMaterial mat = XMaterial.matchXMaterial(getItemStack());
				
				// Every key follows the same path rule: an empty section writes at the root
				// ("Material"), otherwise it is nested, e.g. section "Prizes.1" gives
				// "Prizes.1.Material".
				config.set(section.equals("")? "Material" : section + ".Material", mat.name());
				// With a data value of 0 on a pre-1.13 server this writes null for Damage; in
				// every other case it writes the data value, unless its string form contains
				// "material.MaterialData".
				config.set(section.equals("")? "Damage" : section + ".Damage", mat.getData() == 0 ? 
						!VersionUtils.Version.v1_13.isServerVersionOrLater() ? null 
								: (mat.getData() + "").contains("material.MaterialData") ? null
										: mat.getData() : (mat.getData() + "").contains("material.MaterialData") ? null 
												: mat.getData());
				
			}else{
				// No XMaterial match, so the raw Bukkit material name is stored instead.
				config.set(section.equals("")? "Material" : section + ".Material", getItemStack().getType().toString());
				
				// On 1.13+ damage is read from the Damageable meta; an item with no meta records
				// 0.
				if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) && getItemStack().getData() != null)
					config.set(section.equals("")? "Damage" : section + ".Damage", getItemStack().getItemMeta() == null ? 
							(short) 0 : 
							(((Damageable)getItemStack().getItemMeta()).getDamage() + "").contains("material.MaterialData") ? 
									null : (short)((Damageable)(getItemStack().getItemMeta())).getDamage());
			
			}
		} catch (Exception e) {
			// Any exception in the XMaterial branch ends up here, so Material is still written
			// with the plain Bukkit name and Damage with the same meta-based rule.
			config.set(section.equals("")? "Material" : section + ".Material", getItemStack().getType().toString());
			
			if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) && getItemStack().getData() != null)
				config.set(section.equals("")? "Damage" : section + ".Damage", getItemStack().getItemMeta() == null ? 
						(short) 0 : 
						(((Damageable)getItemStack().getItemMeta()).getDamage() + "").contains("material.MaterialData") ? 
								null : (short)((Damageable)getItemStack().getItemMeta()).getDamage());
		}
			
		// The head texture is written only when it is non-empty; loadItem applies it only to
		// player heads.
		if(getBase64texture() != null && !getBase64texture().equals(""))
			config.set(section.equals("")? "Base64Texture" : section + ".Base64Texture", getBase64texture());
		
		// Glow and Amount are written on every save, even when they hold default values.
		config.set(section.equals("")? "Glow" : section +".Glow", isGlowing());
		config.set(section.equals("")? "Amount" : section +".Amount", getItemStack().getAmount());
		
		// Damage only exist from 1.13+
		if(VersionUtils.Version.v1_13.isServerVersionOrLater() && getItemMeta() instanceof Damageable && getItemStack().getData() != null && getItemStack().getData().getData() != 0){
			// Skip values that stringify as MaterialData
			config.set(section.equals("")? "Damage" : section + ".Damage", (((Damageable)getItemMeta()).getDamage() + "").contains("material.MaterialData") ? null : (short)((Damageable)getItemMeta()).getDamage());
		}
		
		// Writing null for a missing name overwrites any name left in the same section by an
		// earlier save; the list keys below follow the same pattern when they are empty.
		if(!hasDisplayName())
			config.set(section.equals("")? "Name" : section + ".Name", null);
		else
			config.set(section.equals("")? "Name" : section + ".Name", getDisplayNameFromChatColor());
		
		// Each enchantment is stored as its CompressedEnchantment string; loadItem turns each
		// entry back with CompressedEnchantment.fromString.
		if(!getEnchantments().isEmpty()){
			List<String> compressedEnchantments = new ArrayList<>();
			
			for(CompressedEnchantment enchants : getEnchantments())
				compressedEnchantments.add(enchants.toString());
			
			config.set(section.equals("")? "Enchantments" : section + ".Enchantments", compressedEnchantments);
		}else
			config.set(section.equals("")? "Enchantments" : section + ".Enchantments", null);
		
		
		// Potion effects held by the builder are stored as their CompressedPotionEffect strings,
		// one list entry each.
		if(!getPotionEffects().isEmpty()){
			List<String> compressedPotionEffects = new ArrayList<String>();
			
			for(CompressedPotionEffect effects : getPotionEffects())
				compressedPotionEffects.add(effects.toString());
			
			config.set(section.equals("")? "PotionEffects" : section + ".PotionEffects", compressedPotionEffects);
		}else
			config.set(section.equals("")? "PotionEffects" : section + ".PotionEffects", null);
		
		if(!getLores().isEmpty()){
			// Lore lines go through Utils.fromColor before being stored.
			config.set(section.equals("")? "Lores" : section + ".Lores", Utils.fromColor(getLores()));
		}else
			config.set(section.equals("")? "Lores" : section + ".Lores", null);
		
		// Avoid writing empty NBT ({} or "null")
		String nbt = null;
		// The whole stack is serialized to SNBT; on load this string passes through
		// fixMalformedNBT and tryParseCompoundSNBT before it is applied.
		ReadWriteNBT nbtTag = NBT.itemStackToNBT(getItem());
		if (nbtTag != null) {
			nbt = nbtTag.toString();
		}
		// isEmptyNbt turns a null, blank, "{}" or "null" result into a null key, so no empty tag
		// string is stored.
		config.set(section.isEmpty() ? "NBTtags" : section + ".NBTtags", isEmptyNbt(nbt) ? null : nbt);
		
		// Flags are stored by enum name so that ItemFlag.valueOf in loadItem can read them back.
		if(!getItemFlags().isEmpty()){
			List<String> flags = new ArrayList<>();
			
			for(ItemFlag flag : getItemFlags())
				flags.add(flag.name());
			
			config.set(section.equals("")? "ItemFlags" : section + ".ItemFlags", flags);
		}else
			config.set(section.equals("")? "ItemFlags" : section + ".ItemFlags", null);
		
		// The colour is split into three integer keys; loadItem only looks at them when ColorRed
		// is present.
		if(isColorable()){
			if(getColor() != null){
				config.set(section.equals("")? "ColorRed" : section + ".ColorRed", getColor().getR());
				config.set(section.equals("")? "ColorGreen" : section + ".ColorGreen", getColor().getG());
				config.set(section.equals("")? "ColorBlue" : section + ".ColorBlue", getColor().getB());
			}
		}
		
		// Attributes are resolved reflectively; if the Attribute class or its name method cannot
		// be found, the outer catch drops all attribute saving without an error.
		if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)){
			try {
				Class<?> attribute = Class.forName("org.bukkit.attribute.Attribute");
				Method name = attribute.getMethod("name");
				if(XMaterial.supports(13))
				{
					// A null modifier map means the meta has no attributes, so nothing is written.
					Multimap<Attribute, AttributeModifier> multimap = getItemMeta().getAttributeModifiers();
					
					if(multimap != null) {
						for(Map.Entry<Attribute, AttributeModifier> entry : multimap.entries()) {
							if(entry.getKey() == null || entry.getValue() == null)
								continue;
							
							// The attribute's enum name becomes the subsection key, e.g.
							// Attributes.GENERIC_MAX_HEALTH.Amount, and getAttributeSafely maps it
							// back on load.
							String key = (String) name.invoke(entry.getKey());
							String header = (section.isEmpty() ? "Attributes" : section + ".Attributes") + '.' + key + '.';
							try {
								config.set(header + "Id", entry.getValue().getUniqueId().toString());
								
								config.set(header + "Name", entry.getValue().getName());
							
								config.set(header + "Amount", entry.getValue().getAmount());
							
								config.set(header + "Operation", entry.getValue().getOperation().name());
					
								// Slot is optional; when it is missing, loadItem falls back to
								// HAND.
								if(entry.getValue().getSlot() != null)
									config.set(header + "Slot", entry.getValue().getSlot().name());
							}catch (Exception e) {
								// A failure on one modifier is logged with the item and path, and
								// the loop goes on with the next entry.
								e.printStackTrace();
								System.out.println("WARNING. Problem while saving attributes for item:");
								System.out.println("Name: " + getName(false));
								System.out.println("Material: " + getMaterial());
								System.out.println("Path: " + header);
							}
						}
					}
				}
			}catch (Exception ignore) {}
		}
		
		// Firework effects are numbered 0, 1, 2 in iteration order under Firework, each with Type,
		// Flicker, Trail and Colors.Base/Colors.Fade lists.
		if(getItemMeta() instanceof FireworkMeta){
			FireworkMeta meta = (FireworkMeta)getItemMeta();
			
			// Power is stored next to the effects; loadItem reads it with getInt.
			config.set(section + ".Power", meta.getPower());
			
			int i = 0;
			for(FireworkEffect effect : meta.getEffects()){
				
				config.set(section + ".Firework." + i + ".Type", effect.getType().name());
				// The numbered section was just created implicitly by setting its Type, so it is
				// reused when present and created otherwise.
				ConfigurationSection firework = config.isConfigurationSection(section + ".Firework." + i) ? config.getConfigurationSection(section + ".Firework." + i) : config.createSection(section + ".Firework." + i);
				
				firework.set("Flicker", effect.hasFlicker());
				firework.set("Trail", effect.hasTrail());
				
				// Colours are stored as "r, g, b" strings, e.g. "255, 0, 0", which parseColor
				// reads back on load.
				List<String> set = new ArrayList<>(effect.getColors().size());
				for(Color color : effect.getColors())
					set.add(color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
				
				List<String> fade = new ArrayList<>(effect.getFadeColors().size());
				for(Color color : effect.getFadeColors())
					fade.add(color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
				
				// createSection replaces any earlier Colors subsection, so colour lists from a
				// previous save are not merged in.
				ConfigurationSection firework_colors = firework.createSection("Colors");
				firework_colors.set("Base", set);
				firework_colors.set("Fade", fade);
				i++;
			}
		}
		
		// Assert that item is actually a potion
		if(getItemMeta() instanceof PotionMeta && (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1) || ((PotionMeta)getItemMeta()).getBasePotionData() != null))
		{
			// On 1.9+ custom effects are stored as "TYPE, duration, amplifier" and the base as
			// "TYPE, extended, upgraded"; older servers store the legacy Potion level and "TYPE,
			// extended, splash", but only when the durability is non-zero.
			if(XMaterial.supports(9))
			{
				PotionMeta base = (PotionMeta) getItemMeta();
				
				List<PotionEffect> customPotionEffects = base.getCustomEffects();
				List<String> effects = new ArrayList<>(customPotionEffects.size());
				
				for(PotionEffect effect : customPotionEffects)
					effects.add(effect.getType().getName() + ", " + effect.getDuration() + ", " + effect.getAmplifier());
				
				config.set(section + ".CustomEffects", effects);
				PotionData data = base.getBasePotionData();
				if(data != null)
				{
					String base_effect = data.getType().name() + ", " + data.isExtended() + ", " + data.isUpgraded();
					config.set(section + ".BaseEffect", base_effect);
				}
				
				// The potion colour is stored as one packed RGB integer, which Color.fromRGB
				// unpacks in loadItem.
				if(base.hasColor())
					config.set(section + ".Color" , base.getColor().asRGB());
			}else if(getItem().getDurability() != 0)
			{
				// On pre-1.9 servers the potion is decoded from the item's durability value.
				Potion potion = Potion.fromItemStack(getItem());
				
				config.set(section + ".Level", potion.getLevel());
				
				String base_effect = potion.getType().name() + ", " + potion.hasExtendedDuration() + ", " + potion.isSplash();
				config.set(section + ".BaseEffect", base_effect);
			}
		}
		
		// The direct isUnbreakable call is used only on 1.13+ items that are unbreakable; every
		// other case, including breakable 1.13+ items, reads the flag through a reflective
		// spigot().isUnbreakable() call, and if that call fails no key is written.
		try {
			if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) && getItemMeta().isUnbreakable())
				config.set(section.equals("") ? "Unbreakable" : section + ".Unbreakable", getItemMeta().isUnbreakable());
			else
			{
				Object spigot = getItemMeta().getClass().getMethod("spigot").invoke(getItemMeta());
				Method isUnbreakable = spigot.getClass().getMethod("isUnbreakable");
				
				config.set(section.equals("") ? "Unbreakable" : section + ".Unbreakable", isUnbreakable.invoke(spigot));
			}
		} catch (Exception ignore) {}
		
		// Custom model data is written only on 1.14+ and only when it is non-zero, so a value of 0
		// is never stored.
		if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1) && getItemMeta().hasCustomModelData())
		{
			int data = getItemMeta().getCustomModelData();
			String name = section.equals("") ? "CustomModelData" : section + ".CustomModelData";
			if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_11_R1) && data != 0)
				config.set(name, data);
		}
		
	}

	/**
	 * Checks if a NBT string should be considered empty (null, "{}" or "null" literal).
	 */
	private boolean isEmptyNbt(String nbt) {
		// A null string counts as empty, so a failed serialization stores no NBT.
		if (nbt == null) return true;
		String trimmed = nbt.trim();
		return trimmed.isEmpty() || "{}".equals(trimmed) || "null".equalsIgnoreCase(trimmed);
	}

	/**
	 * Cheap shape check done before parsing: "{id:\"minecraft:stone\"}" passes, while "{}",
	 * "null", "stone" and text whose only colon sits at index 0 are rejected.
	 */
	private static boolean isLikelyCompoundSNBT(String s) {
		if (s == null) return false;
		String t = s.trim();
		if (t.isEmpty()) return false;
		if ("{}".equals(t) || "null".equalsIgnoreCase(t)) return false;
		return t.startsWith("{") && t.endsWith("}") && t.indexOf(':') > 0;
	}

	/**
	 * Every parse failure, including Errors, is turned into null, so a bad NBTtags string only
	 * skips the NBT step of loadItem.
	 */
	private static ReadWriteNBT tryParseCompoundSNBT(String s) {
		if (!isLikelyCompoundSNBT(s)) return null;
		try {
			return NBT.parseNBT(s);
		} catch (Throwable t) {
			return null;
		}
	}
	
	/**
	 * Loads this ItemStack based on a section of the ConfigurationFile
	 * @param config - SimpleConfig to load from
	 */
	public boolean loadItem(SimpleConfig config, String path)
	{
		// Tags the loaded item as a prize; use the three-argument form to get monthly crate
		// tagging instead.
		return loadItem(config, path, true);
	}
	
	/**
	 * Loads this ItemStack based on a section of the ConfigurationFile
	 * @param config - SimpleConfig to load from
	 * @param prize If true, the item is tagged as a reward with its path, otherwise it is tagged as a monthly crate item.
	 */
	public boolean loadItem(SimpleConfig config, String path, boolean prize)
	{
		// Nothing in this method sets this flag, so the Damage step below only depends on the
		// config.
		boolean damage = false;
		// Material takes precedence over the older Item key; if neither is present the method
		// returns false before touching the builder's item.
		if(!config.contains(path.equals("") ? "Material" : (path + ".Material")))
		{  
			if(config.contains(path.equals("") ? "Item" : (path + ".Item")))
			{
				// Utils.getItem turns the stored string into the starting ItemStack that the later
				// steps change in place.
				setItemStack(Utils.getItem(config.getString(path.equals("") ? "Item" : (path + ".Item"))));
			}else
				return false;
			// Defuse containers that may contain UNKNOWN_ITEM entries
			defuseContainerMeta(path, "after-material");
		}else
		{
			setItemStack(Utils.getItem(config.getString(path.equals("") ? "Material" : (path + ".Material"))));
				// Defuse containers that may contain UNKNOWN_ITEM entries
			defuseContainerMeta(path, "after-material");
		}
			
			// Convert config NBT tags into the ItemStack
			boolean nbtApplied = false;
			// NBT is applied before any YAML key, so the YAML values that follow override what the
			// NBT carried.
			String path2 = path.isEmpty() ? "NBTtags" : path + ".NBTtags";
			String nbtTag = config.getString(path2);

			if (nbtTag != null && !nbtTag.trim().isEmpty()) {
				try {
					// The repaired string is tried first; the raw string is parsed only if repair
					// changed it and the repaired form did not parse.
					String fixed = fixMalformedNBT(nbtTag);
					// Try the repaired string first, then the original one
					ReadWriteNBT nbt = tryParseCompoundSNBT(fixed);
					if (nbt == null && !nbtTag.equals(fixed)) {
						nbt = tryParseCompoundSNBT(nbtTag);
					}
					// When the repaired text parses, it replaces the stored NBTtags value in the
					// config so later reads get the repaired form.
					if (nbt != null && !nbtTag.equals(fixed)) {
						config.set(path2, fixed);
					}
					
					if(nbt != null) {
						// BlockEntityTag is removed from the parsed compound so no stored
						// container contents or block data reach the item.
						if(nbt.hasTag("BlockEntityTag"))
							nbt.removeKey("BlockEntityTag");
						try {
							// Apply NBT to the current item
							if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_20_R4)){
								// A compound with an id describes a whole item, so a new stack is
								// built from it instead of changing the current one.
								if(nbt.hasTag("id")) {
									ItemStack candidate = null;
									// Strip risky components before building the item
									try {
										// Name, lore, block entity, attribute and tooltip
										// components are removed before building, because the YAML
										// steps below set them again.
										if(nbt.hasTag("components")) {
											ReadWriteNBT c = nbt.getCompound("components");
											if(c != null) stripDangerousComponents(path, c, "pre-id");
										}
									} catch (Throwable ignore) {}
									try {
										// If building fails, candidate stays null, the stack built
										// from Material is kept, and nbtApplied stays false.
										candidate = NBT.itemStackFromNBT(nbt);
									} catch (Throwable t) {
										candidate = null;
									}
									if(candidate != null) {
										// Sanitization after creating
										NBT.modifyComponents(candidate, nc -> {
											stripDangerousComponents(path, nc, "id");
										});
										setItem(candidate);
										// Container stacks built from NBT are emptied here, before
										// any YAML step runs.
										defuseContainerMeta(path, "after-nbt(id)");
										nbtApplied = true;
									}
								} else if(nbt.hasTag("components")){
									// When the ID is missing, apply the components to the current item
									ReadWriteNBT components = nbt.getCompound("components");
									// Without an id only the component map is available, so it is
									// merged into the current item instead of building a new one.
									if(components != null) {
										// Also strip here just in case
										stripDangerousComponents(path, components, "components");
										try {
											NBT.modifyComponents(getItem(), nbtt -> {
												nbtt.mergeCompound(components);
											});
										} catch (Throwable e) {
											// If merging fails, fall back to copying only the custom data
											try {
												// If the full merge throws, only
												// minecraft:custom_data is copied over, so plugin
												// data on the item is kept even when other
												// components cannot be applied.
												NBT.modifyComponents(getItem(), nbtt -> {
													if(components.hasTag("minecraft:custom_data")) {
														ReadWriteNBT cd = components.getCompound("minecraft:custom_data");
														if(cd != null) nbtt.getOrCreateCompound("minecraft:custom_data").mergeCompound(cd);
													}
												});
											} catch (Throwable ignore) {}
										}
										defuseContainerMeta(path, "after-nbt(components)");
										nbtApplied = true;
									}
								}
							}else {
								// Older servers apply the item's tag SNBT through the unsafe
								// item modifier.
								setItem(Bukkit.getUnsafe().modifyItemStack(getItem(), nbt.hasTag("id") ? (nbt.hasTag("tag") ? nbt.getCompound("tag").toString() : "{}") : nbt.toString()));
								// The string passed above is the nested tag compound when the SNBT
								// holds a full item with an id (or "{}" when it has no tag);
								// otherwise the whole compound is passed.
								nbtApplied = true;
							}
						} catch (Throwable applyErr) {
							// Any failure while applying falls back to the YAML-only path below,
							// which sanitizes the lore instead of resetting meta.
							nbtApplied = false;
						}
					}
				}catch (Exception e) {
				}
			}

			// Pre-sanitize before first apply of YAML properties (Name/Lore/Enchants/etc.)
			// If NBT was not applied, sanitize current meta to avoid empty lore lines
			if(!nbtApplied) {
				// Without NBT the meta came from Material alone, so only blank lore lines are
				// replaced.
				ItemMeta pre = getItemMeta();
				logLoreState(pre, path, "pre-apply(YAML)-noNBT");
				if(pre != null) {
					sanitizeLore(pre);
					setItemMeta(pre);
				}
			} else {
				// After applying NBT, reset the meta parts that are applied again from YAML below.
				ItemMeta t = getItemMeta();
				// After NBT, enchantments, flags, attributes, model data and unbreakable are reset
				// because YAML adds them again; e.g. NBT with Sharpness 5 and YAML listing
				// Sharpness 3 ends with only Sharpness 3.
				logLoreState(t, path, "post-apply(NBT)-before-softreset");
				if(t != null){
					// If lore exists in config, it is first reset again.
					String lorePathCheck = path.equals("") ? "Lores" : (path + ".Lores");
					// Lore is cleared only when the config has its own Lores list; otherwise any
					// lore that came from NBT is kept.
					if(config.contains(lorePathCheck) && t.hasLore()) {
						t.setLore(new ArrayList<>());
					}
					// Also neutralize other NBT-related persistences at soft level (are overwritten from YAML again later)
					if(t.hasEnchants()) {
						// The keys are copied into a new set first so that removing enchantments
						// does not change the map being iterated.
						Set<Enchantment> enchants = new HashSet<>(t.getEnchants().keySet());
						enchants.forEach(t::removeEnchant);
					}
					if(!t.getItemFlags().isEmpty()) {
						new HashSet<>(t.getItemFlags()).forEach(t::removeItemFlags);
					}
					if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) && t.hasAttributeModifiers()) {
						// hasAttributeModifiers was checked, so the map is expected to be non-null
						// here; the keys are copied before removal for the same reason as the
						// enchantments.
						new HashSet<>(Objects.requireNonNull(t.getAttributeModifiers()).keySet()).forEach(t::removeAttributeModifier);
					}
					if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1)) {
						if(t.hasCustomModelData())
							t.setCustomModelData(null);
					}
					// Unbreakable is reset to false on 1.11+ so that only the YAML Unbreakable key
					// can turn it on.
					if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_11_R1))
						t.setUnbreakable(false);
					// Always start with a clean basis before adding the YAML data
					sanitizeLore(t);
					setItemMeta(t);
				}
			}
			
			// Damage must parse as an integer and be non-zero to be applied, e.g. "12" sets 12
			// while "0" or "abc" leave the item as built.
			if(config.contains(path.equals("") ? "Damage" : (path + ".Damage")) && !damage)
				if(Utils.isInteger(config.getString(path.equals("") ? "Damage" : (path + ".Damage"))))
				{
					int amount = Integer.parseInt(config.getString(path.equals("") ? "Damage" : (path + ".Damage")));
					if(amount != 0)
						setDamage(amount);
				}
			
			// The Name key is passed to setName on every load, with a null call first when the key
			// is absent.
			if(!config.contains(path.equals("") ? "Name" : (path + ".Name")))
				setName(null);
			setName(config.getString(path.equals("") ? "Name" : (path + ".Name")));

			// Lore lines are appended one by one, after any NBT lore was cleared above.
			if(config.contains(path.equals("") ? "Lores" : (path + ".Lores")))
				for(String lore : config.getStringList(path.equals("") ? "Lores" : (path + ".Lores")))
					addLoreLine(lore);
			// Sanitieren nach dem ersten Hinzufügen von Lore (YAML)
			{
				// Lines added from YAML may be empty, so they are replaced with a space before the
				// next step.
				ItemMeta t = getItemMeta();
				logLoreState(t, path, "after-apply(YAML)-lore");
				if(t != null){ sanitizeLore(t); setItemMeta(t);} 
			}

			if(config.contains(path.equals("") ? "Enchantments" : (path + ".Enchantments")))
				for(String str : config.getStringList(path.equals("") ? "Enchantments" : (path + ".Enchantments")))
					try {
						// Each entry is parsed on its own; a malformed one is logged and skipped,
						// and the rest still load.
						addEnchantment(CompressedEnchantment.fromString(str));
					}catch(Exception e){
						e.printStackTrace();
						System.out.println(str + " is not formatted enchant;level or invalid.");
					}
			
			// Glow (or the older Enchanted key) is only used when no enchantments were added; Glow
			// is read when present, so {Glow: false, Enchanted: true} sets glow to false.
			if((config.contains(path.equals("") ? "Glow" : (path + ".Glow")) && getEnchantments().isEmpty()) || (config.contains(path.equals("") ? "Enchanted" : (path + ".Enchanted")) && getEnchantments().isEmpty())){
				String bool = config.getString(path.equals("") ? config.contains("Glow") ? "Glow" : "Enchanted" : (path + (config.contains(path + ".Glow") ? ".Glow" : ".Enchanted")));
				if(Utils.isBoolean(bool))
					setGlow(Boolean.parseBoolean(bool));
			}
			
			try {
				if(config.contains(path.equals("") ? "Unbreakable" : (path + ".Unbreakable")))
					setUnbreakable(config.getBoolean(path.equals("") ? "Unbreakable" : (path + ".Unbreakable")));
			}catch (Exception ignore) {}
			
			if(config.contains(path.equals("") ? "ItemFlags" : (path + ".ItemFlags")))
				for(String f : config.getStringList(path.equals("") ? "ItemFlags" : (path + ".ItemFlags"))){

					// On 1.20.5+ a HIDE_ATTRIBUTES entry also calls setHideTooltip(true)
					// reflectively on the meta from getItemMeta, in addition to adding the flag.
					if(f.equalsIgnoreCase("HIDE_ATTRIBUTES") && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_20_R4)){
						try {
							ItemMeta.class.getMethod("setHideTooltip", boolean.class).invoke(getItemMeta(), true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					try {
						// Names that are not ItemFlag constants on this server are skipped without
						// a message.
						addItemFlag(ItemFlag.valueOf(f));
					}catch (Exception ignore) {
					}
				}
				
			
			// Load attributes, skipping unknown ones.
			if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)){
				// Attributes are read only on 1.9+, from one subsection per attribute name, the
				// same layout saveItem writes.
				ConfigurationSection attributeSection = config.getConfigurationSection(path.equals("") ? "Attributes" : (path + ".Attributes"));
				ItemMeta meta = getItemMeta();
				if(attributeSection != null && meta != null){
					for(String key : attributeSection.getKeys(false)){
						// getAttributeSafely returns null for names this server does not know,
						// which leads to the warning and skip below.
						Attribute atrribute = getAttributeSafely(key);
						UUID id;
						
						// Attribute could not be found or does not exist
						if(atrribute == null){
							// Let the user know...
							Bukkit.getLogger().warning("Skipping unknown attribute: " + key.toUpperCase(Locale.ENGLISH));
							// Don't load this attribute instance.
							continue;
						}
						
						if(attributeSection.getString(key + ".Id") != null)
							id = UUID.fromString(attributeSection.getString(key + ".Id"));
						else
							id = UUID.randomUUID();
						
						// Slot defaults to HAND when missing or unknown, and Operation defaults to
						// ADD_NUMBER when its name is unknown.
						EquipmentSlot slot = getEquipmentSlot(attributeSection.getString(key + ".Slot"));
						AttributeModifier modifier = new AttributeModifier(id, attributeSection.getString(key + ".Name"), 
								attributeSection.getDouble(key + ".Amount"), getOperation(attributeSection.getString(key + ".Operation")), slot);
						
						// Only one modifier per attribute is added: an attribute already on the
						// meta is not added again.
						if(meta.hasAttributeModifiers() && meta.getAttributeModifiers().containsKey(atrribute))
							continue;
						
						meta.addAttributeModifier(atrribute, modifier);
					}
					sanitizeLore(meta);
					setItemMeta(meta);
				}
			}
			
			// Amount is applied only when it parses as an integer, e.g. "16" gives a stack of 16.
			if(config.contains(path.equals("") ? "Amount" : (path + ".Amount"))){
				String amount = config.getString(path.equals("") ? "Amount" : (path + ".Amount"));
				if(Utils.isInteger(amount))
					getItemStack().setAmount(Integer.parseInt(amount));
			}
			
			// Colour is applied only when ColorRed exists and the item can take a colour; a
			// missing or non-integer component counts as 0, so ColorRed 255 alone gives (255, 0,
			// 0).
			if(config.contains(path.equals("") ? "ColorRed" : (path + ".ColorRed")) && isColorable()){
				int red = 0, green = 0, blue = 0;
				
				String r = config.getString(path.equals("") ? "ColorRed" : (path + ".ColorRed"));
				String g = config.getString(path.equals("") ? "ColorGreen" : (path + ".ColorGreen"));
				String b = config.getString(path.equals("") ? "ColorBlue" : (path + ".ColorBlue"));
				
				if(Utils.isInteger(r))
					red = Integer.parseInt(r);
				if(Utils.isInteger(g))
					green = Integer.parseInt(g);
				if(Utils.isInteger(b))
					blue = Integer.parseInt(b);
				
				setColor(new RGBColor(red, green, blue));
			}
			
			if(getItemMeta() instanceof FireworkMeta){
				FireworkMeta meta = (FireworkMeta)getItemMeta();
				
				// getInt is used, so a missing Power key sets power 0.
				meta.setPower(config.getInt(path + ".Power"));
				
				ConfigurationSection fireworks = config.getConfigurationSection(path + ".Firework");
				if(fireworks != null){
					
					// A fresh builder is used for each effect
					FireworkEffect.Builder builder = FireworkEffect.builder();
					
					for(String key : fireworks.getKeys(false)){
						// A new builder is made for each effect, so colours and types from one
						// effect do not carry into the next.
						builder = FireworkEffect.builder();
						ConfigurationSection firework = config.getConfigurationSection(path + ".Firework." + key);
						
						builder.flicker(firework.getBoolean("Flicker"));
						builder.trail(firework.getBoolean("Trail"));
						// An unknown Type name falls back to STAR.
						builder.with(Enums.getIfPresent(FireworkEffect.Type.class, firework.getString("Type").toUpperCase(Locale.ENGLISH)).or(FireworkEffect.Type.STAR));
						
						ConfigurationSection colors = firework.getConfigurationSection("Colors");
						
						// Base and Fade lists hold "r, g, b" strings, each turned into a Color by
						// parseColor.
						List<String> set_list = colors.getStringList("Base"), fade_list = colors.getStringList("Fade");
						List<Color> set = new ArrayList<>(set_list.size()), fade = new ArrayList<>(fade_list.size());
						for(String str : set_list)
							set.add(parseColor(str));
						for(String str : fade_list)
							fade.add(parseColor(str));
						
						builder.withColor(set);
						builder.withFade(fade);
						meta.addEffect(builder.build());
					}
				}
				sanitizeLore(meta);
				setItemMeta(meta);
			}
			
			// On 1.9+ custom effects and the base type are applied to the PotionMeta; older
			// servers rebuild the whole item as a legacy Potion.
			if(getItemMeta() instanceof PotionMeta){
				if(XMaterial.supports(9))
				{
					PotionMeta base = (PotionMeta) getItemMeta();
					
					List<String> exit = config.getStringList(path + ".CustomEffects");
					
					// Each "TYPE, duration, amplifier" entry is parsed by XPotion, and the true
					// flag replaces an existing effect of the same type.
					for(String effect : exit)
						base.addCustomEffect(XPotion.parseEffect(effect).getEffect(), true);
					
					String base_effect = config.getString(path + ".BaseEffect");
					if(!Strings.isNullOrEmpty(base_effect))
					{
						// Base effect "SPEED, true, false" gives type SPEED, extended true,
						// upgraded false; missing trailing tokens default to false.
						String[] split = StringUtils.split(base_effect, ',');
						
						PotionType type = null;
						
						try {
							// Up to 1.20.3 an unknown type name falls back to UNCRAFTABLE; on
							// newer servers get() throws for an unknown name, the exception is
							// ignored, type stays null and the base data is left unchanged.
							if(MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3))
								type = Enums.getIfPresent(PotionType.class , split[0].trim().toUpperCase(Locale.ENGLISH)).or(PotionType.valueOf("UNCRAFTABLE"));
							else
								type = Enums.getIfPresent(PotionType.class, split[0].trim().toUpperCase(Locale.ENGLISH)).get();
						}catch (Exception ignored) {}
						
						if(type != null)
						{
							boolean extended = split.length > 1 ? Boolean.parseBoolean(split[1].trim()) : false;
							boolean upgraded = split.length > 2 ? Boolean.parseBoolean(split[2].trim()) : false;
							
							base.setBasePotionData(new PotionData(type, extended, upgraded));
						}
					}
					
					// Color holds the packed RGB integer that saveItem writes.
					if(config.contains(path + ".Color"))
						base.setColor(Color.fromRGB(config.getInt(path + ".Color")));
					sanitizeLore(base);
					setItemMeta(base);
				}else{
					// Legacy potions need a Level key; without it the item is left as created from
					// Material.
					if(config.contains(path + ".Level"))
					{
						int level = config.getInt(path + ".Level");
						
						String base_effect = config.getString(path + ".BaseEffect");
						if(!Strings.isNullOrEmpty(base_effect))
						{
							String[] split = StringUtils.split(base_effect, ',');
							// An unknown type name on legacy servers falls back to SLOWNESS.
							PotionType type = Enums.getIfPresent(PotionType.class, split[0].trim().toUpperCase(Locale.ENGLISH)).or(PotionType.SLOWNESS);
							
							boolean extended = split.length == 1 ? false : Boolean.parseBoolean(split[1].trim());
							boolean upgraded = split.length > 2 ? Boolean.parseBoolean(split[2].trim()) : false;
							
							// Bukkit's legacy constructor takes (type, level, splash, extended),
							// so the third token saved by saveItem (the splash flag) goes to the
							// splash parameter here.
							Potion potion = new Potion(type, level, upgraded, extended);
							setItem(potion.toItemStack(getItemStack().getAmount()));
						}
					}
				}
			}
			
			// A CustomModelData of 0 is ignored, matching saveItem, which never writes 0.
			if(config.contains(path.equals("") ? "CustomModelData" : (path + ".CustomModelData"))){
				int data = config.getInt(path.equals("") ? "CustomModelData" : (path + ".CustomModelData"));
				
				if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)){
					if(data != 0) {
						ItemMeta meta = getItemMeta();
						meta.setCustomModelData(data);
						sanitizeLore(meta);
						setItemMeta(meta);
					}
				}else if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_11_R1))
				{
					// Between 1.11 and 1.13 the value is written as durability and the item is
					// made unbreakable, instead of using model data.
					if(data != 0) {
						getItemStack().setDurability((short)data);
						
						ItemMeta meta = getItemMeta();
						meta.setUnbreakable(true);
						sanitizeLore(meta);
						setItemMeta(meta);
					}
				}
			}
			
			// The texture is only used when the item matches PLAYER_HEAD; SkullCreator then
			// returns a new stack that replaces the item.
			if(config.contains(path.equals("") ? "Base64Texture" : (path + ".Base64Texture")) && XMaterial.matchXMaterial(getItem()) == XMaterial.PLAYER_HEAD){
				setBase64texture(config.getString(path.equals("") ? "Base64Texture" : (path + ".Base64Texture")));
				
				if(getItemMeta() instanceof SkullMeta && getBase64texture() != null && !getBase64texture().equals(""))
					setItem(SkullCreator.itemWithBase64(getItem(), getBase64texture()));
			}
			
			reapplyPotionEffects();
			reapplyColor();
			
			// Both copies are stored before tagging, so the item to save does not get the reward
			// or monthly tag added below.
			super.setGiveConfiguratedItemReward(getItem().clone());
			super.setItemToSave(getItem().clone());
			
			// Determine if we should tag this item as Prize/BestPrize
			if(getItem().getType() != Material.AIR)
			{
				ItemStack item = getItem().clone();
				
				// The give copy has AMC.Reward removed, so a tag that came from stored NBT is not
				// passed on to the player's item.
				NBT.modify(item, nbt -> {  nbt.removeKey("AMC.Reward"); });
				
				super.setGiveConfiguratedItemReward(item);
				boolean supressBestPrizeOrPrizeTagging = false;
				
				// Do not tag if explicitly disabled
				if(!path.isEmpty() && path.equalsIgnoreCase("KeyCrate"))
				{
					if(config.contains("KeyCrate.NBTEnabled") && !config.getBoolean("KeyCrate.NBTEnabled"))
						supressBestPrizeOrPrizeTagging = true;
				}
				
				if(!supressBestPrizeOrPrizeTagging)
				{
					if (prize) {
						boolean hasReward = false;
						try {
							// An AMC.Reward tag that is already there, e.g. from stored NBT, is
							// kept as it is.
							hasReward = NBT.get(getItem(), nbt -> { return nbt.hasTag("AMC.Reward"); });
						} catch (Throwable ignore) {}
						if(!hasReward){
							ItemStack tagged = getItem();
							// The tag value is the path without its prize prefix, e.g. path
							// "Prizes.3" gives "3".
							String key = ("" + (path)).replace("Prizes.", "").replace("BestPrizes.", "");
							NBT.modify(tagged, nbt -> { nbt.setString("AMC.Reward", key); });
							setItem(tagged);
						}
						
					}else {
						boolean hasReward = false;
						try {
							// Monthly crate items get an AMC.MonthlyCrate tag with an empty string
							// value, again only when the tag is missing.
							hasReward = NBT.get(getItem(), nbt -> { return nbt.hasTag("AMC.MonthlyCrate"); });
						} catch (Throwable ignore) {}
						if(!hasReward)
						{
							ItemStack tagged = getItem();
							NBT.modify(tagged, nbt -> { nbt.setString("AMC.MonthlyCrate", ""); });
							setItem(tagged);
						}
					}
				}
			}
			
			// Final lore sanitization before the meta is set
			try {
				// Tagging changed the stack, so the lore is checked once more before the final
				// container step.
				ItemMeta fm = getItemMeta();
				logLoreState(fm, path, "final-before-set");
				if(fm != null){ sanitizeLore(fm); setItemMeta(fm); }
			} catch (Throwable ignore) {}
			// Container contents are cleared once more at the end, after every setItem call above,
			// so no contents survive loading.
			defuseContainerMeta(path, "final");
			return true;
	}
	
	/**
	 * Removes lore, custom name, block entity data, attribute modifiers and tooltip display
	 * components, which are rebuilt from the config instead.
	 */
	private static void stripDangerousComponents(String path, ReadWriteNBT comps, String stage) {
		// Any failure stops the remaining removals without reporting it.
		try {
			if (comps.hasTag("minecraft:lore")) comps.removeKey("minecraft:lore");
			if (comps.hasTag("minecraft:custom_name")) comps.removeKey("minecraft:custom_name");
			if (comps.hasTag("minecraft:block_entity_data")) comps.removeKey("minecraft:block_entity_data");
			if (comps.hasTag("minecraft:attribute_modifiers")) comps.removeKey("minecraft:attribute_modifiers");
			if (comps.hasTag("minecraft:tooltip_display")) comps.removeKey("minecraft:tooltip_display");
		} catch (Throwable ignored) {}
	}

	/**
	 * Parses "r, g, b" after removing whitespace: "255, 128, 0" gives (255, 128, 0) and "12,x,5"
	 * gives (12, 0, 5); an empty string gives BLACK, fewer than three parts gives WHITE, and
	 * values outside 0-255 make Color.fromRGB throw.
	 */
	private Color parseColor(String rgb) {
		if(Strings.isNullOrEmpty(rgb))
			return Color.BLACK;
		
		String[] rgbPairs = StringUtils.split(StringUtils.deleteWhitespace(rgb), ',');
		if(rgbPairs.length < 3)
			return Color.WHITE;
		
		return Color.fromRGB(NumberUtils.toInt(rgbPairs[0], 0), NumberUtils.toInt(rgbPairs[1], 0), NumberUtils.toInt(rgbPairs[2], 0));
	}
	
	/**
	 * Check for a key that matches this SaveableItemBuilder
	 * @param player - Player to check
	 * @param crate - Crate whose key matching rules are used
	 * @param override - If true, the inventory is not searched
	 * @return True if a matching key was found, false if not.
	 */
	public boolean hasKeyInInventory(Player player, Crate crate, boolean override)
	{
		// With override set, the inventory is not searched and the result is always false;
		// otherwise the first matching slot returns true, and null slots are rejected by
		// keyMatchesToStack.
		if(!override){
			for(ItemStack playerItem : player.getInventory().getContents()){
				if(keyMatchesToStack(playerItem, crate.isKeyNeedsNameMatch(), crate.isKeyNeedsLoreMatch(), crate.isKeyNeedsEnchantsMatch(), crate.isKeyNeedsNBTMatch()))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if the ItemStack instance of this SaveableItemBuilder matches
	 * to the specified ItemStack in the parameter which is checked based on
	 * the ItemMeta stored in this SaveableItemBuilder.
	 * @param item - Item to check
	 * @return - If item matches
	 */
	public boolean keyMatchesToStack(ItemStack item, boolean name, boolean lore, boolean enchants, boolean nbt)
	{
		// Empty slots and air never match, and the player's item must have a display name even
		// when name matching is off.
		if(item == null || item.getType() == Material.AIR)
			return false;
		else
		{
			ItemStack key = getItem();
			
			      // Only items with a display name can be keys
		    if (item != null &&
		        (((item.hasItemMeta()) && (item.getItemMeta().hasDisplayName()))))
		    {
		    	// Checks if type equal
			    boolean nameMatches = true,
			    loreMatches = true,
			    enchantMatches = true,
			    nbtMatches = true,
			    typeMatch = key.getType() == item.getType();
			    
			    
			    // Each disabled check counts as passed; the material type is always compared, e.g.
			    // a PAPER key never matches a named STICK.
			    nameMatches = (name)
			    		? keyNameMatches(item) : true;
			    		
			    loreMatches = (lore)
			    		? keyLoreMatches(item) : true;
			    		
			    enchantMatches = (enchants)
			    		? keyEnchantsMatch(item) : true;
			    		
			    nbtMatches = (nbt)
			    		? keyNBTMatch(item) : true;
			    		
			    return typeMatch && nameMatches && loreMatches && enchantMatches && nbtMatches;
		    }else
		    	return false;
		}
	}
	
	private boolean keyNameMatches(ItemStack item){
	    // Both items must either have meta or lack it; if the key has a display name it must equal
	    // the item's exactly, colour codes included, and a key without a name accepts any name.
	    if (
	        (getItem().hasItemMeta() && !item.hasItemMeta()) ||
	        (!getItem().hasItemMeta() && item.hasItemMeta()))
	      {
	    	  return false;
	      }
	    else
	    	if (getItem().hasItemMeta() && ((getItem().getItemMeta().hasDisplayName())))
	    	  {
	    		if((item.hasItemMeta()) && ((item.getItemMeta().hasDisplayName()))){
	    			return  getItem().getItemMeta().getDisplayName().equals(item.getItemMeta().getDisplayName());
	      		}else
	      			return false;
	      	  }
	    
	    return true;
	}
	
	/**
	 * Normaliza un token para la comparación de lore de claves.
	 * Reglas:
	 * - Si es {@code null}, devuelve cadena vacía.
	 * - Realiza {@code trim()} para eliminar espacios en los extremos.
	 * - NO elimina códigos de color (caracteres § o &).
	 * Ejemplos:
	 *  {@code normalizeLoreToken(null)}        -> "".
	 *  {@code normalizeLoreToken("  Hola  ")}  -> "Hola".
	 *  {@code normalizeLoreToken("§aVerde")}   -> "§aVerde" (no se limpia).
	 *
	 * @param s cadena de entrada (puede ser {@code null}).
	 * @return cadena normalizada: trimmed, o "" si {@code s} es {@code null}.
	 */
	private static String normalizeLoreToken(String s) {
		return (s == null) ? "" : s.trim();
	}

	/**
	 * Line i of the key is compared with line i of the item, trimmed and ignoring case; extra item
	 * lines are ignored and a missing item line counts as "", so key ["§aGold", " "] matches item
	 * ["§agold"].
	 */
	private boolean keyLoreMatches(ItemStack item){
	    if ((getItem().hasItemMeta() && !item.hasItemMeta()) ||
		        (!getItem().hasItemMeta() && item.hasItemMeta()))
		      {
		    	  return false;
		      }else
		    	  if(getItem().hasItemMeta() && getItem().getItemMeta() != null && getItem().getItemMeta().hasLore()){
		    		  if(item.hasItemMeta() && getItem().getItemMeta() != null && item.getItemMeta().hasLore()){
		    			  
		    			  List<String> key_lore = getItem().getItemMeta().getLore();
		    			  List<String> item_lore = item.getItemMeta().getLore();
		    			  
		    			  for(int i = 0; i < key_lore.size(); i++){
		    				   try {
		    				      
		    				 
		    				   String itemLine = (item_lore.size() > i) ? item_lore.get(i) : null;
		    				   String keyLine = key_lore.get(i);
		    				   if (!normalizeLoreToken(itemLine).equalsIgnoreCase(normalizeLoreToken(keyLine))) {
									return false;
								}
		    					  
		    				   } catch (Exception e) {
									// Any exception while reading a line counts as a mismatch.
									return false;
								}
		    			  }

		    			  return true;
		      		}else
		      			return false;
		      	  }
		    
		    return true;
	}
	
	private boolean keyNBTMatch(ItemStack item){
		// Both items must carry the same non-null AC.Crate string; a key item without the tag
		// never matches.
		String keyCode = NBT.get(item, nbt -> { return nbt.getString("AC.Crate"); });
	    String itemCode = NBT.get(getItem(), nbt -> { return nbt.getString("AC.Crate"); });

	    if((keyCode != null && keyCode.equals(itemCode)))
	      return true;
	    else
	      return false;
	}
	
	private boolean keyEnchantsMatch(ItemStack item){
		 // Every enchantment on the key must be on the item at the same level, and extra
		 // enchantments on the item are allowed; a key without enchantments accepts any item.
		 if(getItem().hasItemMeta() && getItem().getItemMeta().hasEnchants()){
			 boolean matches = true;
				  if(item.hasItemMeta() && item.getItemMeta().hasEnchants()){
					  for(Enchantment key_enchant : getItem().getEnchantments().keySet()){
							if(!item.getEnchantments().containsKey(key_enchant)) matches = false;
							else {
								if(getItem().getEnchantments().get(key_enchant) != item.getEnchantments().get(key_enchant)) matches = false;
							}
						}
						return matches;
						// Expected key to have enchants, but that item did not have
			  		}else
			  			return false;
				// If keys enchants empty, then ignore the check
			}
		 
		 return true;
	}
	
	/**
	 * Returns an Attribute based on the supplied String.<br>
	 * 1.13+ only. <b>NULL</b> will be returned if the Attribute could not
	 * be found, or the version does not exist on this Plugin. The latter also
	 * applies for unsupported versions of this Plugin (it won't crash).
	 */
	private Attribute getAttributeSafely(String attribute){
		try {
			// It should throw ClassNotFoundException right at the start if it does not exist
			Class<?> att = Class.forName("org.bukkit.attribute.Attribute");
			
			// The key is upper-cased before lookup, so "generic_max_health" and
			// "GENERIC_MAX_HEALTH" resolve to the same constant.
			return (Attribute)Enum.valueOf((Class<Enum>) att, attribute.toUpperCase(Locale.ENGLISH));
		} catch (ClassNotFoundException | IllegalArgumentException | NoClassDefFoundError e) {
			// Do not crash, this is an unsupported version
			return null;
		}
	}
	/**
	 * The name is upper-cased before lookup and unknown names give ADD_NUMBER; the argument must
	 * not be null, since toUpperCase is called on it directly.
	 */
	private AttributeModifier.Operation getOperation(String operation){
		try{
			return AttributeModifier.Operation.valueOf(operation.toUpperCase(Locale.ENGLISH));
		}catch(IllegalArgumentException e){
			return AttributeModifier.Operation.ADD_NUMBER;
		}
	}
	
	/**
	 * Both a null and an unknown slot name give HAND, so each loaded modifier has a slot.
	 */
	private EquipmentSlot getEquipmentSlot(String slot) {
		if(slot == null)
			return EquipmentSlot.HAND;
		
		try {
			return EquipmentSlot.valueOf(slot.toUpperCase(Locale.ENGLISH));
		}catch(IllegalArgumentException e){
			return EquipmentSlot.HAND;
		}
	}

	// Correct JSON escaping for strings (only quotes and backslashes)
	private static String jsonEscape(String s) {
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again, e.g. a"b becomes a\"b.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// Reverse escaping to obtain a raw string for further processing
	private static String jsonUnescape(String s) {
		// Undoes jsonEscape in reverse order, quotes first, so \\\" goes back to \".
		return s.replace("\\\"", "\"").replace("\\\\", "\\");
	}

	// Convert boolean-like tokens like 1b/0b into JSON booleans.
	private static String fixJSONComponent(String json){
		return json
				.replaceAll("\"bold\"\\s*:\\s*\"1b\"", "\"bold\":true")
				.replaceAll("\"bold\"\\s*:\\s*\"0b\"", "\"bold\":false")
				.replaceAll("\"italic\"\\s*:\\s*\"1b\"", "\"italic\":true")
				.replaceAll("\"italic\"\\s*:\\s*\"0b\"", "\"italic\":false")
				.replaceAll("\"obfuscated\"\\s*:\\s*\"1b\"", "\"obfuscated\":true")
				.replaceAll("\"obfuscated\"\\s*:\\s*\"0b\"", "\"obfuscated\":false")
				.replaceAll("\"strikethrough\"\\s*:\\s*\"1b\"", "\"strikethrough\":true")
				.replaceAll("\"strikethrough\"\\s*:\\s*\"0b\"", "\"strikethrough\":false")
				.replaceAll("\"underlined\"\\s*:\\s*\"1b\"", "\"underlined\":true")
				// unquoted 1b/0b variants
				.replaceAll("\\bbold\\s*:\\s*1b\\b", "\"bold\":true")
				.replaceAll("\\bbold\\s*:\\s*0b\\b", "\"bold\":false")
				.replaceAll("\\bitalic\\s*:\\s*1b\\b", "\"italic\":true")
				.replaceAll("\\bitalic\\s*:\\s*0b\\b", "\"italic\":false")
				.replaceAll("\\bobfuscated\\s*:\\s*1b\\b", "\"obfuscated\":true")
				.replaceAll("\\bobfuscated\\s*:\\s*0b\\b", "\"obfuscated\":false")
				.replaceAll("\\bstrikethrough\\s*:\\s*1b\\b", "\"strikethrough\":true")
				.replaceAll("\\bstrikethrough\\s*:\\s*0b\\b", "\"strikethrough\":false")
				.replaceAll("\\bunderlined\\s*:\\s*1b\\b", "\"underlined\":true")
				// numeric constants often used in NBT compounds
				.replaceAll("\"italic\"\\s*:\\s*1\\b", "\"italic\":true")
				.replaceAll("\"italic\"\\s*:\\s*0\\b", "\"italic\":false")
				.replaceAll("\"bold\"\\s*:\\s*1\\b", "\"bold\":true")
				.replaceAll("\"bold\"\\s*:\\s*0\\b", "\"bold\":false")
				.replaceAll("\"obfuscated\"\\s*:\\s*1\\b", "\"obfuscated\":true")
				.replaceAll("\"obfuscated\"\\s*:\\s*0\\b", "\"obfuscated\":false")
				.replaceAll("\"strikethrough\"\\s*:\\s*1\\b", "\"strikethrough\":true")
				.replaceAll("\"strikethrough\"\\s*:\\s*0\\b", "\"strikethrough\":false")
				.replaceAll("\"underlined\"\\s*:\\s*1\\b", "\"underlined\":true")
				.replaceAll("\"underlined\"\\s*:\\s*0\\b", "\"underlined\":false");
	}

	// Normalize an element to a compact JSON literal (string, bool/num or compact JSON)
	private static String normalizeComponentValue(String raw){
		// Results are either a double-quoted JSON string or an untouched primitive; null, "null",
		// '' and {} all become a single-space string "\" \"", so no entry is left empty.
		if (raw == null) return "\" \"";
		String v = raw.trim();
		if (v.equals("null")) return "\" \"";

		// Single-quoted text is re-quoted with double quotes, e.g. 'Hi' becomes "Hi", with inner
		// quotes and backslashes escaped.
		if (v.startsWith("'") && v.endsWith("'")){
			String content = v.substring(1, v.length()-1);
			content = fixJSONComponent(content);
			if (content.isEmpty()) content = " "; // avoid empty string
			return "\"" + jsonEscape(content) + "\"";
		}
		// Double-quoted text is unescaped before the boolean rewrite and escaped again afterwards,
		// so existing escapes are not doubled.
		if (v.startsWith("\"")){
			String content = v.substring(1, v.length()-1);
			content = jsonUnescape(content);
			content = fixJSONComponent(content);
			if (content.isEmpty()) content = " ";
			return "\"" + jsonEscape(content) + "\"";
		}
		// An object is turned into a JSON string literal holding its text, e.g. {"text":"B"}
		// becomes "{\"text\":\"B\"}".
		if (v.startsWith("{") && v.endsWith("}")){
			String fixed = fixJSONComponent(v);
			if (fixed.equals("{}")) fixed = " "; // convert empty object to space to ensure valid entry
			return "\"" + jsonEscape(fixed) + "\""; // stringify to keep format valid
		}
		// primitive (bool/number) -> leave as-is
		return v;
	}

	// Find the closing character of a "-string beginning at the given position
	private static int findClosingQuote(String s, int openIndex){
		// The scan starts just after the opening quote and skips any character that follows a
		// backslash; it returns the index of the first unescaped quote, or -1 if there is none.
		boolean escape = false;
		for(int i = openIndex; i < s.length(); i++){
			char c = s.charAt(i);
			if(escape){ escape = false; continue; }
			if(c == '\\'){ escape = true; continue; }
			if(c == '"') return i;
		}
		return -1;
	}

	// Finds the matching "}" for a "{" starting at the given index, respecting quotes/escapes
	private static int findMatchingBrace(String s, int openIndex){
		// Braces inside single- or double-quoted text are ignored, and a quote only closes on the
		// same character that opened it, e.g. for {a:{b:1}} starting at 0 this returns 8.
		if(openIndex >= s.length() || s.charAt(openIndex) != '{') return -1;
		int depth = 0;
		boolean inQuote = false;
		char quoteChar = 0;
		boolean escape = false;
		for(int i = openIndex; i < s.length(); i++){
			char c = s.charAt(i);
			if(escape){ escape = false; continue; }
			if(c == '\\'){ escape = true; continue; }
			if(c == '"' || c == '\''){
				if(!inQuote){ inQuote = true; quoteChar = c; }
				else if(quoteChar == c){ inQuote = false; }
			}
			if(!inQuote){
				if(c == '{') depth++;
				else if(c == '}'){
					depth--;
					if(depth == 0) return i;
				}
			}
		}
		return -1;
	}

	// Repairs mixed arrays where some entries already come as ""JSON"" while others are raw JSON objects
	private static String fixLoreArray(String json){
		// Only text wrapped in [ ] is processed; anything else is returned unchanged.
		String trimmed = json.trim();
		if(!trimmed.startsWith("[") || !trimmed.endsWith("]")) return json;
		List<String> elements = new ArrayList<>();
		int i = 1, n = trimmed.length()-1;
		boolean inQuote = false; boolean escape = false; int brace = 0; int bracket = 0;
		int start = i;
		while(i < n){
			char c = trimmed.charAt(i);
			if(escape){ escape = false; i++; continue; }
			if(c == '\\'){ escape = true; i++; continue; }
			if(c == '"' || c == '\''){ inQuote = !inQuote; }
			if(!inQuote){
				if(c == '{') brace++;
				else if(c == '}') brace--;
				else if(c == '[') bracket++;
				else if(c == ']') bracket--;
				else if(c == ',' && brace == 0 && bracket == 0){
					String el = trimmed.substring(start, i).trim();
					if(!el.isEmpty()){
						// Each element is normalized, e.g. ['A',{"text":"B"}] becomes
						// ["A","{\"text\":\"B\"}"], and empty elements are dropped.
						String norm = normalizeComponentValue(el);
						if ("\"\"".equals(norm)) norm = "\" \""; // any remaining empty string defused
						elements.add(norm);
					}
					start = i+1;
				}
			}
			i++;
		}
		// The text after the last top-level comma is the final element, handled the same way.
		if(start < n){
			String el = trimmed.substring(start, n).trim();
			if(!el.isEmpty()){
				String norm = normalizeComponentValue(el);
				if ("\"\"".equals(norm)) norm = "\" \"";
				elements.add(norm);
			}
		}
		return "[" + String.join(",", elements) + "]";
	}

	// General normalizer for text_component fields (name/lore) in SNBT
	private static String fixTextComponentField(String mc, String field){
		// Only the first occurrence of the double-quoted field name is rewritten; minecraft:lore
		// expects an array, and any other field a single value.
		String needle = "\"" + field + "\":";
		int idx = mc.indexOf(needle);
		if(idx == -1) return mc;
		int vs = idx + needle.length();
		// skip whitespace
		while(vs < mc.length() && Character.isWhitespace(mc.charAt(vs))) vs++;
		if("minecraft:lore".equals(field)){
			// Expect an array
			int p = vs;
			if(p < mc.length() && mc.charAt(p) == '['){
				// Find matching array end across the structure
				int depth = 0; boolean inQuote = false; boolean esc = false; int end = -1;
				// Finds the bracket that closes the lore array, ignoring brackets inside quoted
				// text.
				for(int i = p; i < mc.length(); i++){
					char c = mc.charAt(i);
					if(esc){ esc = false; continue; }
					if(c == '\\'){ esc = true; continue; }
					if(c == '"' || c == '\''){ inQuote = !inQuote; }
					if(!inQuote){
						if(c == '[') depth++;
						else if(c == ']'){ depth--; if(depth == 0){ end = i; break; } }
					}
				}
				if(end == -1) return mc;
				String arr = mc.substring(p, end+1);
				// Boolean tokens are rewritten first, then each array element is normalized, and
				// the result is spliced in place of the array.
				String fixed = fixLoreArray(fixJSONComponent(arr));
				return mc.substring(0, p) + fixed + mc.substring(end+1);
			}
			return mc; // Lore without array structure – leave as-is
		}else{
			// name (single component)
			char first = mc.charAt(vs);
			// A single name value is rewritten in place, e.g. "minecraft:custom_name":'Hi' becomes
			// "minecraft:custom_name":"Hi".
			if(first == '"'){
				int q = findClosingQuote(mc, vs+1);
				if(q == -1) return mc;
				String raw = mc.substring(vs, q+1);
				String norm = normalizeComponentValue(raw);
				return mc.substring(0, vs) + norm + mc.substring(q+1);
			}else if(first == '\''){
				int q = mc.indexOf('\'', vs+1);
				if(q == -1) return mc;
				String raw = mc.substring(vs, q+1);
				String norm = normalizeComponentValue(raw);
				return mc.substring(0, vs) + norm + mc.substring(q+1);
			}else if(first == '{'){
				int e = findMatchingBrace(mc, vs);
				if(e == -1) return mc;
				String raw = mc.substring(vs, e+1);
				String norm = normalizeComponentValue(raw);
				return mc.substring(0, vs) + norm + mc.substring(e+1);
			}else{
				// Primitives or unexpected forms remain untouched
				return mc;
			}
		}
	}

	// Removes component fields entirely (incl. following comma) so a safe payload remains
	private static String preStripComponentsInSNBT(String s){
		// Removes the same five components that stripDangerousComponents removes from parsed NBT,
		// so the text form that gets parsed does not include them either.
		if(s == null || s.isEmpty()) return s;
		String out = s;
		out = removeComponentFieldFromSNBT(out, "minecraft:custom_name");
		out = removeComponentFieldFromSNBT(out, "minecraft:lore");
		out = removeComponentFieldFromSNBT(out, "minecraft:tooltip_display");
		out = removeComponentFieldFromSNBT(out, "minecraft:block_entity_data");
		out = removeComponentFieldFromSNBT(out, "minecraft:attribute_modifiers");
		// Additionally normalize boolean tokens right away for all strings
		out = out.replace("\"1b\"", "true").replace("\"0b\"", "false").replace(":1b", ":true").replace(":0b", ":false");
		return out;
	}

	/**
	 * Removes every occurrence of the double-quoted field with its value; unquoted key spellings
	 * are not matched.
	 */
	private static String removeComponentFieldFromSNBT(String s, String field){
		if(s == null || s.isEmpty()) return s;
		String needle = "\"" + field + "\":";
		int idx = s.indexOf(needle);
		while(idx != -1){
			int vs = idx + needle.length();
			// skip whitespace
			while(vs < s.length() && Character.isWhitespace(s.charAt(vs))) vs++;
			if(vs >= s.length()) break;
			int after;
			char c = s.charAt(vs);
			// The end of the value depends on how it starts: a quoted string, a braced compound, a
			// bracketed list, or a bare token that runs up to the next , } or ].
			if(c == '"' || c == '\''){
				int q = (c == '"') ? findClosingQuote(s, vs+1) : s.indexOf('\'', vs+1);
				after = (q == -1) ? vs+1 : q+1;
			}else if(c == '{'){
				int e = findMatchingBrace(s, vs);
				after = (e == -1) ? vs+1 : e+1;
			}else if(c == '['){
				// Find end of array across nested structure
				int depth = 0; boolean inQuote = false; char qc = 0; boolean esc = false; int end = -1;
				for(int i = vs; i < s.length(); i++){
					char ch = s.charAt(i);
					if(esc){ esc = false; continue; }
					if(ch == '\\'){ esc = true; continue; }
					if(ch == '"' || ch == '\''){ if(!inQuote){ inQuote = true; qc = ch; } else if(qc == ch){ inQuote = false; } }
					if(!inQuote){
						if(ch == '[') depth++;
						else if(ch == ']'){ depth--; if(depth == 0){ end = i; break; } }
					}
				}
				after = (end == -1) ? vs+1 : end+1;
			}else{
				// Token until , or } or ]
				int i = vs; while(i < s.length() && ",}]".indexOf(s.charAt(i)) == -1) i++;
				after = i;
			}

			// Now determine cut start also removing a following comma
			int cutStart = idx;
			int cutEnd = Math.min(after, s.length());
			if(cutEnd < s.length() && s.charAt(cutEnd) == ','){
				cutEnd++;
			}else{
				// If preceded by a comma (and whitespace), remove that comma
				int k = cutStart - 1;
				while(k >= 0 && Character.isWhitespace(s.charAt(k))) k--;
				if(k >= 0 && s.charAt(k) == ','){
					cutStart = k;
				}
			}
			s = s.substring(0, cutStart) + s.substring(cutEnd);
			// The search restarts on the shortened string until no occurrence is left.
			idx = s.indexOf(needle);
		}
		return s;
	}

	private static String fixMalformedNBT(String raw){
		// Null or blank input is returned as is; loadItem only calls this with non-blank text.
		if(raw == null || raw.trim().isEmpty()) return raw;
		// First completely remove risky components, then normalize remaining text components if needed
		String result = preStripComponentsInSNBT(raw);
		result = fixJSONComponent(result);
		return result;
	}

	/**
	 * Null or empty lines become a single space, e.g. ["A", "", null] becomes ["A", " ", " "];
	 * setLore is called only when a line changed, and any error leaves the meta as it was.
	 */
	private static void sanitizeLore(ItemMeta meta){
		if(meta == null) return;
		try {
			List<String> lore = meta.getLore();
			if(lore == null) return;
			boolean changed = false;
			// Replace empty or null lines with a single space
			for(int i = 0; i < lore.size(); i++){
				String line = lore.get(i);
				if(line == null || line.isEmpty()) {
					lore.set(i, " ");
					changed = true;
				}
			}
			if(changed){
				meta.setLore(lore);
			}
		} catch(Throwable ignored){ }
	}

	private static boolean isContainerType(Material mat) {
		if (mat == null) return false;
		// Shulker boxes of every colour are matched by the name suffix, e.g. RED_SHULKER_BOX; the
		// other container materials are listed explicitly.
		if (mat.name().endsWith("_SHULKER_BOX")) return true;
		switch (mat) {
			case CHEST:
			case TRAPPED_CHEST:
			case BARREL:
			case HOPPER:
			case DISPENSER:
			case DROPPER:
			case FURNACE:
			case BLAST_FURNACE:
			case SMOKER:
			case BREWING_STAND:
			case JUKEBOX:
				return true;
			default:
				return false;
		}
	}

	private void logLoreState(ItemMeta meta, String path, String stage){
		try {
			List<String> lore = meta.getLore();
			int nulls = 0, empt = 0;
			if (lore != null) {
				for (String s : lore) { if (s == null) nulls++; else if (s.isEmpty()) empt++; }
			}
		} catch(Throwable ignored) {}
	}

	private void defuseShulkerMeta(String path, String stage){
		defuseContainerMeta(path, stage);
	}

	/**
	 * Every error is swallowed, so this can be called at any loading stage and on servers without
	 * item components, where it then does nothing.
	 */
	private void defuseContainerMeta(String path, String stage){

		try {
			if (getItem() == null) return;
			// Items that are not containers only lose the minecraft:block_entity_data component,
			// and their meta is left as it is.
			if(!isContainerType(getItem().getType())){
				// Although one should not touch the meta, edge cases might exist where blockstate stuff is
				// present
				try {
					NBT.modifyComponents(getItem(), comps -> {
					       if (comps.hasTag("minecraft:block_entity_data")) {
							comps.removeKey("minecraft:block_entity_data");
						}
					});
				}catch (Throwable e) {}
				return;
			}

			// For container types, remove the block entity data and clear the contents
			try {
				NBT.modifyComponents(getItem(), comps -> {
					if (comps.hasTag("minecraft:block_entity_data")) {
						comps.removeKey("minecraft:block_entity_data");
					}
				});
			} catch (Throwable ignore) {}

			try {
				ItemMeta m = getItemMeta();
				// Only block state metas whose state is a Container have an inventory to empty;
				// other container-like items stop after the component removal.
				if (m instanceof BlockStateMeta) {
					BlockStateMeta sm = (BlockStateMeta) m;
					BlockState bs = sm.getBlockState();
					if (bs instanceof Container) {
						Container c = (Container) bs;
						// Remove all contents of the container set the inventory of this container to air.
						c.getInventory().clear();
						// The emptied block state only reaches the item once setBlockState and
						// setItemMeta write it back.
						sm.setBlockState(c);
						setItemMeta(sm);
					}
				}
			} catch (Throwable ignored) {
			}
		} catch(Throwable ignored){}
	}
}
