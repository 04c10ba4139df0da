/*
 * Wraps one Bukkit ItemStack and keeps a parallel, editable record of its lore, enchantments,
 * potion effects, colour, firework data and raw NBT string, so that parts of the stack can be
 * cleared and rebuilt from that record. updateFromItem reads a stack into the record: it clears
 * the tracked state and saves the item's NBT without its display tag. It then feeds enchantments,
 * potion effects, lore, flags and colour back through the add and set methods, and each of those
 * writes to the stack straight away. MinecraftVersion checks choose the API for each server
 * version: NBTItem or NBT for tags, legacy Potion data or PotionMeta for potions, reflection or
 * ItemMeta for unbreakability. Most setters return the builder so calls can be chained, and list
 * getters create their list when it is null.
 */
package me.PM2.AdvancedCrates.rewards;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.NBT;
import de.tr7zw.advancedcrates.nbtapi.NBTCompound;
import de.tr7zw.advancedcrates.nbtapi.NBTItem;
import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;
import de.tr7zw.advancedcrates.nbtapi.utils.nmsmappings.ReflectionMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.DynamicMaterial;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.Potion;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public class ItemBuilder implements EditableItem {

    /**
     * The stack that every method reads and writes. setItem, setItemStack, addNBT and the NBT and
     * firework helpers replace it with the stacks they return.
     */
    private ItemStack item;
    /**
     * Saved tag string. updateFromItem fills it and reapplyNBTTags feeds it to Bukkit's unsafe
     * modifyItemStack. reset sets it to null, and getNBTTags then reports it as an empty string.
     */
    private String nbtTags = "";

    /**
     * Only read and written through the blacklisted-permission getter and setter.
     */
    List<String> blacklistedPerms = new ArrayList<>();

    boolean giveDisplayItem = false;

    /**
     * Before 1.9 the first entry stands for the base potion type and the rest are extra effects
     * (see reapplyPotionEffects).
     */
    private List<CompressedPotionEffect> potionEffects = new ArrayList<>();

    /**
     * Set through setColor, which also writes it to leather or potion meta. getColor fills in a
     * default when this is null.
     */
    private RGBColor rgbColor;
    /**
     * Raw lore lines. reapplyLore colourises them into the meta, and reapplyLores writes them as
     * they are.
     */
    private List<String> lores = new ArrayList<>();
    /**
     * Stays null until getEnchantments first creates the list.
     */
    private List<CompressedEnchantment> enchantments = null;

    private ItemStack giveConfiguratedItemReward;

    /**
     * Skin applied to skull meta by updateFromItem. The copy constructors carry it over only when
     * it is non-empty.
     */
    private String base64texture = null;
    /**
     * Firework effects and power taken from FireworkMeta by updateFromItem and applied back
     * through CompressedFireworkData.applyTo.
     */
    private CompressedFireworkData fireworkData = null;
    private boolean needsToBeSaved = false;
    /**
     * Kept apart from the stack's own count: setAmount does not touch item.
     */
    private int amount = 1;
    private boolean unbreakable = false;

    public ItemBuilder(Material material) {
        this.item = new ItemStack(material);
    }

    public ItemBuilder(String itemString) {
        super();
        this.item = Utils.getItem(itemString);
    }

    public ItemBuilder getItemBuilder() {
        return this;
    }

    /**
     * Copies the source stack, then rebuilds this builder's tracked lore, enchantments, colour and
     * NBT from that copy through updateFromItem. The source's potion effects are appended
     * afterwards and written to the new stack.
     */
    public ItemBuilder(ItemBuilder itemBuilder) {
        item = new ItemStack(itemBuilder.getItemStack());

        // The texture is set before updateFromItem so that the skull branch there can apply it to
        // the copied stack.
        if (itemBuilder.getBase64texture() != null && !itemBuilder.getBase64texture().equalsIgnoreCase(""))
            setBase64texture(itemBuilder.getBase64texture());

        updateFromItem(item);
        potionEffects.addAll(itemBuilder.getPotionEffects());
        // Reapplies the copied effects onto the rebuilt stack. On 1.9+ this only writes the meta
        // back.
        reapplyPotionEffects();
    }

    /**
     * Same rebuild as the ItemBuilder copy constructor, reading the stack, texture and potion
     * effects from a SaveableItemBuilder.
     */
    public ItemBuilder(SaveableItemBuilder itemBuilder) {
        item = new ItemStack(itemBuilder.getItemStack());

        if (itemBuilder.getBase64texture() != null && !itemBuilder.getBase64texture().equalsIgnoreCase(""))
            setBase64texture(itemBuilder.getBase64texture());

        updateFromItem(item);
        potionEffects.addAll(itemBuilder.getPotionEffects());
        reapplyPotionEffects();
    }

    /**
     * Only the stack is cloned. Nothing is read into the tracked lists, so they start empty even
     * when the stack has lore or enchantments.
     */
    public ItemBuilder(ItemStack itemStack) {
        item = itemStack.clone();
    }

    public List<CompressedPotionEffect> getPotionEffects() {
        if (potionEffects == null) {
            potionEffects = new ArrayList<>();
        }
        return potionEffects;
    }

    public void setItemStack(ItemStack item) {
        this.item = item;
    }

    public List<ItemFlag> getItemFlags() {
        // Returns a new list, so changing it does not change the meta's flags.
        return new ArrayList<>(item.getItemMeta().getItemFlags());
    }

    public void setNBTTags(String nbtTags) {
        this.nbtTags = nbtTags;
    }

    public String getNBTTags() {
        if (nbtTags == null) {
            nbtTags = "";
        }
        return nbtTags;
    }

    /**
     * From 1.14 on, it first removes the persistent-data keys found on the meta. Then, if a tag
     * string is saved, it replaces item with the stack that Bukkit's unsafe modifyItemStack builds
     * from it.
     */
    public void reapplyNBTTags() {

        // Persistent data containers exist from 1.14. Before 1.16 their keys can only be reached
        // through the reflected internal map.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1)) {
            if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_16_R1)) {
                for (NamespacedKey namespacedKey : getItemMeta().getPersistentDataContainer().getKeys()) {
                    getItemMeta().getPersistentDataContainer().remove(namespacedKey);
                }
            } else {
                // Older versions expose the container's keys only through its internal map
                Map<NamespacedKey, ?> map = (Map<NamespacedKey, ?>) ReflectionMethod.CRAFT_PERSISTENT_DATA_CONTAINER_GET_MAP.run(getItemMeta().getPersistentDataContainer());

                for (NamespacedKey namespacedKey : map.keySet())
                    getItemMeta().getPersistentDataContainer().remove(namespacedKey);
            }
        }

        // A null or empty tag string leaves the stack as it is.
        if (nbtTags != null && !nbtTags.isEmpty()) {
            setItem(Bukkit.getUnsafe().modifyItemStack(getItem(), nbtTags));
        }
    }

    /**
     * Clears only the tracked record: enchantments, lore, tag string, colour and firework data.
     * The stack itself, the potion effects and the skin texture are left untouched.
     */
    public void reset() {
        getEnchantments().clear();
        nbtTags = null;
        lores.clear();
        rgbColor = null;
        fireworkData = null;
    }

    /**
     * Rebuilds the tracked record from the current item. Enchantments, potion effects, lore, flags
     * and colour are re-added one at a time, and each add writes back to item, so item is
     * rewritten several times while this runs.
     */
    public void updateFromItem() {

        reset();
        // A blank stack of the same type, used as the target that the custom NBT is merged into.
        ItemStack itemStack = new ItemStack(getItem().getType());

        // Up to MC1_20_R3 only the item's tag compound is saved, through NBTItem. Later versions
        // save the whole stack serialised by NBT.itemStackToNBT, so the saved string has a
        // different shape on each side.
        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            NBTItem nbtItem = new NBTItem(getItem());
            nbtItem.mergeCustomNBT(itemStack);
            // Strip the display tag and the skull owner's name
            try {
                // Dropping the display tag removes name and lore from the saved string. Lore is
                // tracked separately through addLore further down.
                if (nbtItem.hasKey("display")) {
                    nbtItem.removeKey("display");
                }

                if (nbtItem.hasKey("SkullOwner")) {
                    // The skull owner compound is read from a fresh wrapper of the item, so
                    // removing Name changes that copy before it is merged into nbtItem.
                    NBTCompound skullOwnerCompound = new NBTItem(getItem()).getCompound("SkullOwner");
                    if (skullOwnerCompound.hasKey("Name"))
                        skullOwnerCompound.removeKey("Name");
                    nbtItem.mergeCompound(skullOwnerCompound);
                }

                itemStack = nbtItem.getItem();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // nbtTags is set only when a compound exists. Otherwise it keeps the null that reset
            // left.
            if (new NBTItem(itemStack).getCompound() != null) {
                setNBTTags(new NBTItem(itemStack).getCompound().toString());
            }
        } else {
            setNBTTags(NBT.itemStackToNBT(getItem()).toString());
        }

        // Effects are saved into fireworkData and cleared from the meta, then put back onto the
        // stack through CompressedFireworkData.applyTo.
        if (item.getItemMeta() instanceof FireworkMeta) {
            FireworkMeta fireworkMeta = ((FireworkMeta) item.getItemMeta());
            fireworkData = new CompressedFireworkData(fireworkMeta.getEffects(), fireworkMeta.getPower());
            fireworkMeta.clearEffects();
            setItemMeta(fireworkMeta);
            setItem(fireworkData.applyTo(getItemStack()));
        }

        Map<Enchantment, Integer> enchantmentIntegerMap;
        // Enchanted books keep their enchantments as stored enchants, not as enchantments on the
        // stack.
        if (getItemMeta() instanceof EnchantmentStorageMeta) {
            enchantmentIntegerMap = ((EnchantmentStorageMeta) getItemMeta()).getStoredEnchants();
        } else {
            enchantmentIntegerMap = item.getEnchantments();
        }

        // reset emptied the tracked list, so after these adds it holds exactly the map's entries.
        // Each add also strips and reapplies the stack's enchantments.
        enchantmentIntegerMap.forEach(this::addEnchantment);

        // Each enchantment the server lists in Enchantment.values() is then added straight onto
        // the stack at its level from the map.
        for (Enchantment ench : enchantmentIntegerMap.keySet()) {
            if (ench != null && Arrays.asList(Enchantment.values()).contains(ench)) {
                item.addUnsafeEnchantment(ench, enchantmentIntegerMap.get(ench));
            }
        }

        if (item.hasItemMeta() && getItemMeta() instanceof PotionMeta) {
            PotionMeta potionMeta = (PotionMeta) getItemMeta();

            // Before 1.9, potions encode their effect in the data value. The base type is recorded
            // as the first effect with duration 1 and its level's amplifier, and the extra effects follow
            // it.
            if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)) {
                Potion potion = Potion.fromItemStack(item);
                // A second decoded Potion has its effects cleared and is applied back to the
                // stack. Any exception is swallowed so that the effects can still be recorded.
                try {
                    Potion potion2 = Potion.fromItemStack(item);
                    potion2.getEffects().clear();
                    potion2.apply(item);
                } catch (Exception e) {
                }

                if (potion != null && potion.getType() != null) {
                    // The amplifier is the level minus one: a level 2 potion is stored as
                    // amplifier 1.
                    addPotionEffect(new CompressedPotionEffect(potion.getType().getEffectType(), 1, potion.getLevel() - 1));

                    // Extra effects are collected first and then added one by one. Each
                    // addPotionEffect call rewrites the stack from the whole list.
                    ArrayList<CompressedPotionEffect> compressedPotionEffects = new ArrayList<>();

                    for (PotionEffect effect : potion.getEffects()) {
                        compressedPotionEffects.add(new CompressedPotionEffect(effect.getType(), effect.getDuration(), effect.getAmplifier()));
                    }

                    for (CompressedPotionEffect compressedPotionEffect : compressedPotionEffects)
                        addPotionEffect(compressedPotionEffect);
                }
            }
        }

        // Lines from the meta are already coloured. Each one is added to the tracked list and the
        // meta lore is rebuilt after every line.
        if (item.hasItemMeta() && item.getItemMeta().hasLore()) {
            for (String line : item.getItemMeta().getLore()) {
                addLore(line);
            }
        }

        // Flags already on the meta are added to it again, one at a time.
        if (item.hasItemMeta() && item.getItemMeta().getItemFlags() != null) {
            for (ItemFlag flag : item.getItemMeta().getItemFlags()) {
                addItemFlag(flag);
            }
        }

        // Copying the colour through setColor stores it in rgbColor and writes it back to the
        // meta.
        if (getItemMeta() instanceof LeatherArmorMeta) {
            LeatherArmorMeta leatherArmorMeta = (LeatherArmorMeta) getItemMeta();
            setColor(new RGBColor(leatherArmorMeta.getColor().getRed(), leatherArmorMeta.getColor().getGreen(), leatherArmorMeta.getColor().getBlue()));
        }

        // A potion's colour is recorded only on 1.9+ and only when the meta has one set.
        if (getItemMeta() instanceof PotionMeta && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)) {
            PotionMeta potionMeta = (PotionMeta) getItemMeta();
            if (potionMeta.hasColor()) {
                setColor(new RGBColor(potionMeta.getColor().getRed(), potionMeta.getColor().getGreen(), potionMeta.getColor().getBlue()));
            }
        }

        // A skin is applied only when the builder holds a non-empty texture, as the copy
        // constructors set it before calling this method.
        if (getItemMeta() instanceof SkullMeta) {
            if (getBase64texture() != null && !getBase64texture().equals("")) {
                item.setItemMeta(SkullUtils.applySkin(item.getItemMeta(), getBase64texture()));
            }
        }

        // fireworkData was set by the firework branch above, which runs under the same meta check.
        if (item.getItemMeta() instanceof FireworkMeta) {
            setItem(fireworkData.applyTo(getItem()));
        }

        // From MC1_20_R4 item is replaced by a stack parsed from the string saved at the start.
        // The edits made to item above give way to that snapshot, while the tracked fields keep
        // what was read.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_20_R4)) {
            setItemStack(NBT.itemStackFromNBT(NBT.parseNBT(getNBTTags())));
        }

    }

    /**
     * Same rebuild as updateFromItem(), but it first adopts the given stack as item, with no copy,
     * so later edits change the caller's stack. It also checks that the skull owner compound
     * exists and copies custom model data at the end. It does not rebuild the stack from NBT at
     * the end.
     */
    public void updateFromItem(ItemStack itemStack) {

        item = itemStack;
        reset();
        ItemStack itemStack2 = new ItemStack(itemStack.getType());

        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            NBTItem nbtItem = new NBTItem(itemStack);
            nbtItem.mergeCustomNBT(itemStack2);
            // Strip the display tag and the skull owner's name
            try {
                if (nbtItem.hasKey("display")) {
                    nbtItem.removeKey("display");
                }

                // Only the Name key is removed from a wrapper of the stack before the compound is
                // merged back into nbtItem.
                if (nbtItem.hasKey("SkullOwner") && new NBTItem(itemStack).getCompound("SkullOwner") != null) {
                    NBTCompound skullOwnerCompound = new NBTItem(itemStack).getCompound("SkullOwner");
                    if (skullOwnerCompound.hasKey("Name"))
                        skullOwnerCompound.removeKey("Name");
                    nbtItem.mergeCompound(skullOwnerCompound);
                }

                itemStack2 = nbtItem.getItem();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing compound leaves nbtTags null, as reset left it.
            if (new NBTItem(itemStack2).getCompound() != null)
                setNBTTags(new NBTItem(itemStack2).getCompound().toString());
        } else {
            setNBTTags(NBT.itemStackToNBT(itemStack).toString());
        }

        if (item.getItemMeta() instanceof FireworkMeta) {
            FireworkMeta fireworkMeta = ((FireworkMeta) item.getItemMeta());
            fireworkData = new CompressedFireworkData(fireworkMeta.getEffects(), fireworkMeta.getPower());
            fireworkMeta.clearEffects();
            setItemMeta(fireworkMeta);
            setItem(fireworkData.applyTo(getItemStack()));
        }

        Map<Enchantment, Integer> enchantmentIntegerMap;
        if (getItemMeta() instanceof EnchantmentStorageMeta) {
            enchantmentIntegerMap = ((EnchantmentStorageMeta) getItemMeta()).getStoredEnchants();
        } else {
            enchantmentIntegerMap = item.getEnchantments();
        }

        enchantmentIntegerMap.keySet().forEach((ench) -> {
            System.out.println(ench.toString());
        });

        // Adds each entry to the now-empty tracked list. Each add strips the stack's enchantments
        // and reapplies the list so far.
        enchantmentIntegerMap.forEach(this::addEnchantment);

        for (Enchantment ench : enchantmentIntegerMap.keySet()) {
            if (ench != null && Arrays.asList(Enchantment.values()).contains(ench)) {
                item.addUnsafeEnchantment(ench, enchantmentIntegerMap.get(ench));
            }
        }

        if (item.hasItemMeta() && getItemMeta() instanceof PotionMeta) {
            PotionMeta potionMeta = (PotionMeta) getItemMeta();

            if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)) {
                Potion potion = Potion.fromItemStack(item);
                try {
                    Potion potion2 = Potion.fromItemStack(item);
                    potion2.getEffects().clear();
                    potion2.apply(item);
                } catch (Exception e) {
                }

                // Base type first, stored with duration 1 and amplifier equal to the level minus
                // one, then the potion's extra effects.
                if (potion != null && potion.getType() != null) {
                    addPotionEffect(new CompressedPotionEffect(potion.getType().getEffectType(), 1, potion.getLevel() - 1));

                    ArrayList<CompressedPotionEffect> compressedPotionEffects = new ArrayList<>();

                    for (PotionEffect effect : potion.getEffects()) {
                        compressedPotionEffects.add(new CompressedPotionEffect(effect.getType(), effect.getDuration(), effect.getAmplifier()));
                    }

                    for (CompressedPotionEffect compressedPotionEffect : compressedPotionEffects)
                        addPotionEffect(compressedPotionEffect);
                }
            }
        }

        if (item.hasItemMeta() && item.getItemMeta().hasLore()) {
            for (String line : item.getItemMeta().getLore()) {
                addLore(line);
            }
        }

        if (item.hasItemMeta() && item.getItemMeta().getItemFlags() != null) {
            for (ItemFlag flag : item.getItemMeta().getItemFlags()) {
                addItemFlag(flag);
            }
        }

        if (getItemMeta() instanceof LeatherArmorMeta) {
            LeatherArmorMeta leatherArmorMeta = (LeatherArmorMeta) getItemMeta();
            setColor(new RGBColor(leatherArmorMeta.getColor().getRed(), leatherArmorMeta.getColor().getGreen(), leatherArmorMeta.getColor().getBlue()));
        }

        if (getItemMeta() instanceof PotionMeta && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)) {
            PotionMeta potionMeta = (PotionMeta) getItemMeta();
            if (potionMeta.hasColor()) {
                setColor(new RGBColor(potionMeta.getColor().getRed(), potionMeta.getColor().getGreen(), potionMeta.getColor().getBlue()));
            }
        }

        if (getItemMeta() instanceof SkullMeta) {
            if (getBase64texture() != null && !getBase64texture().equals("")) {
                item.setItemMeta(SkullUtils.applySkin(item.getItemMeta(), getBase64texture()));
            }
        }

        if (item.getItemMeta() instanceof FireworkMeta) {
            setItem(fireworkData.applyTo(itemStack));
        }

        // Either condition opens the block, but the value is copied only when the meta reports
        // custom model data. setCustomModelData also marks the meta unbreakable.
        if (itemStack.getItemMeta() != null) {

            if ((MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_11_R1) && itemStack.getDurability() != 0 && itemStack.getItemMeta().isUnbreakable()) || (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1) && itemStack.getItemMeta().hasCustomModelData())) {
                if (itemStack.getItemMeta().hasCustomModelData()) {
                    setCustomModelData(itemStack.getItemMeta().getCustomModelData());
                }
            }
        }
    }

    public void setGiveDisplayItem(boolean give) {
        giveDisplayItem = give;
    }

    public boolean getGiveDisplayItem() {
        return giveDisplayItem;
    }

    /**
     * Falls back to Utils.getDefaultItemName when the name is missing or empty.
     */
    public String getDisplayName() {
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName() && !item.getItemMeta().getDisplayName().isEmpty())
            return item.getItemMeta().getDisplayName();

        return Utils.getDefaultItemName(item);
    }

    public boolean hasDisplayName() {
        return item.getItemMeta().hasDisplayName();
    }

    /**
     * damage is the legacy data value passed to the ItemStack constructor.
     */
    public ItemBuilder(Material material, int amount, byte damage) {
        this.item = new ItemStack(material, amount, damage);
    }

    public ItemBuilder(XMaterial material) {
        this.item = material.parseItem();
    }

    public ItemStack getItemStack() {
        return item;
    }

    /**
     * Builds only from the current stack, which the ItemStack constructor clones. Tracked lore,
     * enchantments, effects and texture are not carried over.
     */
    @Override
    public ItemBuilder clone() {
        return new ItemBuilder(this.item);
    }

    /**
     * The cast to byte wraps values outside -128..127. For example, 200 is stored as -56.
     */
    public ItemBuilder setDurability(int durability) {
        item.setDurability((byte) durability);
        return this;
    }

    /**
     * On 1.13+ ItemMeta.setUnbreakable is used. Older servers reach meta.spigot().setUnbreakable
     * by reflection. If any reflective step throws, the trace is printed and the meta is not
     * written back.
     */
    public ItemBuilder setUnbreakable(boolean unbreakable) {
        ItemMeta meta = getItemMeta();

        try {
            if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)) {
                meta.setUnbreakable(unbreakable);
            } else {
                Object spigot = meta.getClass().getMethod("spigot").invoke(meta);
                Method setUnbreakableMethod = spigot.getClass().getMethod("setUnbreakable", boolean.class);
                setUnbreakableMethod.invoke(spigot, unbreakable);
            }

            setItemMeta(meta);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    @Override
    public ItemBuilder setName(String name) {
        if (name == null || item == null || item.getItemMeta() == null)
            return this;

        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(colorize(name));
        item.setItemMeta(meta);
        return this;
    }

    /**
     * An empty path reads the root "Enchantments" list. Otherwise it reads path + ".Enchantments",
     * so "Rewards.1" reads "Rewards.1.Enchantments". An entry that fails to parse prints a message
     * and is skipped, and the later entries still load.
     */
    public void loadEnchants(SimpleConfig config, String path) {
        if (config.contains(path.equals("") ? "Enchantments" : path + ".Enchantments")) {
            List<String> enchants = config.getStringList(path.equals("") ? "Enchantments" : path + ".Enchantments");
            for (String enchant : enchants) {
                try {
                    addEnchantment(CompressedEnchantment.fromString(enchant));
                } catch (Exception e) {
                    System.out.println(enchant + " is not formatted enchant;level or either the enchant is not a valid enchantment or the level is not a number.");
                }
            }
        }
    }

    /**
     * Goes straight to the stack and skips the tracked list, so the next reapplyEnchantments
     * removes this enchantment.
     */
    public ItemBuilder addUnsafeEnchantment(Enchantment enchantment, int level) {
        item.addUnsafeEnchantment(enchantment, level);
        return this;
    }

    public ItemBuilder hideEnchants() {
        ItemMeta meta = item.getItemMeta();
        assert meta != null;
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return this;
    }

    /**
     * Also changes only the stack. An entry still in the tracked list comes back on the next
     * reapplyEnchantments.
     */
    public ItemBuilder removeEnchantment(Enchantment enchantment) {
        item.removeEnchantment(enchantment);
        return this;
    }

    public ItemBuilder addAutomaticLore(String color, int lineSize, String str) {
        return addAutomaticLore(color, lineSize, false, str);
    }

    /**
     * Wraps words into lore lines. character counts the width used, with one extra for each
     * trailing space. For lineSize 10 and "aaa bbbb cc dd": "aaa" brings it to 4 and "bbbb" to 9.
     * "cc" would make 11, so "aaa bbbb" is emitted and "cc dd" goes on the next line.
     */
    public ItemBuilder addAutomaticLore(String color, int lineSize, boolean useLastChatColor, String str) {
        String[] words = str.split(" ");
        int character = 0;
        StringBuilder line = new StringBuilder();
        String lastLastChatColor = "";
        for (String word : words) {
            int wordSize = word.length();
            if (character + wordSize <= lineSize) {
                character += wordSize + 1;
                line.append(word).append(" ");
            } else {
                // With useLastChatColor, each line takes the last colour code of the line emitted
                // before it, and the first line gets white.
                if (useLastChatColor) {
                    color = lastChatColor(lastLastChatColor);
                }
                // A word wider than lineSize on an empty line emits nothing here. It starts the
                // next line on its own.
                if (line.length() > 0) {
                    String newStr = color + line.substring(0, line.length() - 1);
                    addLoreLine(newStr);
                    lastLastChatColor = newStr;
                }
                line = new StringBuilder(word + " ");
                // The new line's count leaves out the space appended after the word.
                character = wordSize;
            }
        }
        if (useLastChatColor) {
            color = lastChatColor(lastLastChatColor);
        }
        if (character != 0)
            addLoreLine(color + line.substring(0, line.length() - 1));
        return this;
    }

    /**
     * Turns section signs into '&' and returns the last '&' code, translated. "&aHi &eYo" gives
     * the code for "&e". With no '&', or a '&' at the very end, it gives white.
     */
    public String lastChatColor(String text) {
        text = fromChatColor(text);
        int index = text.lastIndexOf('&');
        if (index < 0 || index == text.length() - 1) {
            return toChatColor("&f");
        }
        return toChatColor(text.substring(index, index + 2));
    }

    public static String toChatColor(String s) {
        // The marker text becomes U+FFFD before translation. getLoresToSave turns U+FFFD back into
        // '&'.
        return ChatColor.translateAlternateColorCodes('&', s.replace("<!!special_chat_encoding!!>", "\ufffd"));
    }

    public void setBlacklistedPermissions(List<String> blacklistedPermissions) {
        this.blacklistedPerms = blacklistedPermissions;
    }

    public List<String> getBlacklistedPermissions() {
        return blacklistedPerms;
    }

    /**
     * A non-skull meta raises a ClassCastException, which is ignored, so the item is left
     * unchanged.
     */
    public ItemBuilder setSkullOwner(String name) {
        try {
            SkullMeta meta = ((SkullMeta) item.getItemMeta());
            meta.setOwner(name);
            item.setItemMeta(meta);
        } catch (ClassCastException ignored) {
        }

        return this;
    }

    /*
        Potion Effect functions goes here
     */

    public void addPotionEffect(CompressedPotionEffect potionEffect) {
        // Appends the effect, then rebuilds the potion from the whole list.
        getPotionEffects().add(potionEffect);
        reapplyPotionEffects();
    }

    /**
     * Before 1.9, custom effects are cleared and the meta is written back first, then the first
     * tracked effect sets the base potion and the rest are applied as extra effects.
     */
    public void reapplyPotionEffects() {
        // Items without potion meta are left alone.
        if (!(getItemMeta() instanceof PotionMeta))
            return;
        PotionMeta meta = (PotionMeta) getItemMeta();
        if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1))
            meta.clearCustomEffects();
        // On 1.9+ this write-back is all the method does, and the tracked effects are not applied.
        setItemMeta(meta);

        if (!getPotionEffects().isEmpty() && !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)) {
            boolean first = true;

            // The base potion already carries the first effect
            CompressedPotionEffect compressedPotionEffect = getPotionEffects().get(0);
            // Amplifier 0 gives a level 1 potion and any other amplifier gives level 2, so
            // amplifier 3 also becomes level 2. Splash form is used when DynamicMaterial reads the
            // stack as a splash potion.
            new Potion(
                    PotionType.getByEffect(compressedPotionEffect.getType()),
                    compressedPotionEffect.getAmplifier() == 0 ? 1 : 2,
                    DynamicMaterial.fromItemStack(item) == DynamicMaterial.SPLASH_POTION).apply(item);

            for (CompressedPotionEffect potionEffect : getPotionEffects()) {
                if (first) {
                    first = false;
                    continue;
                }
                // applyTo returns a stack, which replaces item for the next effect.
                item = potionEffect.applyTo(item);
            }
        }
    }

    public void addEnchantment(Enchantment enchantment, int level) {
        // Wraps the pair and appends it. Duplicates are kept, and the whole list is applied again.
        addEnchantment(new CompressedEnchantment(enchantment, level));
        reapplyEnchantments();
    }

    public void addEnchantment(CompressedEnchantment enchantment) {
        getEnchantments().add(enchantment);
        reapplyEnchantments();
    }

    public ItemBuilder setInfinityDurability() {
        // 32767 is the largest short value.
        item.setDurability((short) 32767);
        return this;
    }

    public void addItemFlag(ItemFlag flag) {
        // getItemMeta returns a copy, so the flag only takes effect once setItemMeta writes it
        // back. The same applies to the other meta edits here.
        ItemMeta meta = getItemMeta();
        meta.addItemFlags(flag);
        setItemMeta(meta);
    }

    public void removeItemFlag(ItemFlag flag) {
        ItemMeta meta = getItemMeta();
        meta.removeItemFlags(flag);
        setItemMeta(meta);
    }

    public void reapplyItemFlags() {
        ItemMeta meta = getItemMeta();
        meta.getItemFlags().clear();
        for (ItemFlag flag : getItemFlags()) {
            meta.addItemFlags(flag);
        }
        setItemMeta(meta);
    }

    /**
     * Leather armour is always colourable. Potions are colourable only on 1.9+.
     */
    public boolean isColorable() {
        return getItemMeta() instanceof LeatherArmorMeta || (getItemMeta() instanceof PotionMeta && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1));
    }

    public void setColor(RGBColor color) {
        rgbColor = color;
        reapplyColor();
    }

    public void reapplyColor() {
        // getColor fills in a default when no colour is stored, so a colourable item with no
        // colour still gets one written here.
        if (isColorable() && getColor() != null) {
            if (getItemMeta() instanceof LeatherArmorMeta) {
                LeatherArmorMeta meta = (LeatherArmorMeta) getItemMeta();
                meta.setColor(Color.fromRGB(getColor().getR(), getColor().getG(), getColor().getB()));
                setItemMeta(meta);
            } else {
                PotionMeta meta = (PotionMeta) getItemMeta();
                meta.setColor(Color.fromRGB(getColor().getR(), getColor().getG(), getColor().getB()));
                setItemMeta(meta);
            }
        }
    }

    /**
     * A colourable item without a stored colour gets (160, 101, 64), and setColor also writes it
     * to the stack. Items that cannot be coloured return null.
     */
    public RGBColor getColor() {
        if (isColorable()) {
            if (rgbColor == null) {
                setColor(new RGBColor(160, 101, 64));
            }
            return rgbColor;
        }
        return null;
    }

    /**
     * The raw, uncoloured lines are also kept as the tracked lore.
     */
    public ItemBuilder setLore(String... lore) {
        ItemMeta meta = item.getItemMeta();
        meta.setLore(colorizeList(Arrays.asList(lore)));
        item.setItemMeta(meta);
        lores = new ArrayList<>(Arrays.asList(lore));
        return this;
    }

    /**
     * Each line goes through colorize, which turns null lines into empty strings.
     */
    public ItemBuilder setLore(List<String> lore) {
        ItemMeta meta = item.getItemMeta();
        meta.setLore(colorizeList(lore));
        item.setItemMeta(meta);
        return this;
    }

    /**
     * Returns the coloured lines stored in the meta, whereas getLore returns the tracked raw list.
     */
    public List<String> getLores() {
        if (item.getItemMeta().getLore() != null) {
            return item.getItemMeta().getLore();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Copies the meta lines with U+FFFD turned back into '&', the reverse of the marker step in
     * toChatColor.
     */
    public List<String> getLoresToSave() {
        if (item.getItemMeta().getLore() != null) {
            List<String> clone = new ArrayList<>();
            for (String loreString : item.getItemMeta().getLore()) {
                clone.add(loreString.replace("\ufffd", "&"));
            }
            return clone;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Adds to the tracked raw list, then rebuilds the meta lore from the whole list.
     */
    public ItemBuilder addLore(String str) {
        getLore().add(str);
        reapplyLore();
        return this;
    }

    public List<String> getLore() {
        if (lores == null) lores = new ArrayList<>();
        return lores;
    }

    public ItemBuilder clearLore() {
        getLore().clear();
        reapplyLore();
        return this;
    }

    /**
     * The meta lore is replaced entirely by the tracked lines, colourised. An empty list leaves
     * the item with empty lore.
     */
    public void reapplyLore() {
        ItemMeta meta = getItemMeta();
        List<String> lore = new ArrayList<>();
        for (String s : getLore()) {
            lore.add(Common.colorize(s));
        }

        meta.setLore(lore);
        setItemMeta(meta);
    }

    /**
     * Compared with the meta's already-coloured lines, and only the first equal line is removed.
     */
    public ItemBuilder removeLoreLine(String line) {
        ItemMeta meta = item.getItemMeta();
        List<String> lore = new ArrayList<>(meta.getLore());
        if (!lore.contains(line)) return this;
        lore.remove(line);
        meta.setLore(colorizeList(lore));
        item.setItemMeta(meta);
        return this;
    }

    /**
     * Indexes outside the lore are ignored. On a three-line lore, index 3 changes nothing.
     */
    public ItemBuilder removeLoreLine(int index) {
        ItemMeta meta = item.getItemMeta();
        List<String> lore = new ArrayList<>(meta.getLore());
        if (index < 0 || index >= lore.size()) return this;
        lore.remove(index);
        meta.setLore(colorizeList(lore));
        item.setItemMeta(meta);
        return this;
    }

    /**
     * Starts from the meta lore, or from an empty list when there is none. The tracked list then
     * becomes the meta's coloured lines plus the new raw line.
     */
    public ItemBuilder addLoreLine(String line) {
        ItemMeta meta = item.getItemMeta();
        List<String> lore = new ArrayList<>();
        if (meta.hasLore())
            lore = new ArrayList<>(meta.getLore());
        lore.add(line);
        meta.setLore(colorizeList(lore));
        item.setItemMeta(meta);
        lores = lore;
        return this;
    }

    /**
     * Replaces the line at pos rather than inserting. pos must lie within the current lore, or
     * List.set throws.
     */
    public ItemBuilder addLoreLine(String line, int pos) {
        ItemMeta meta = item.getItemMeta();
        List<String> lore = new ArrayList<>(meta.getLore());
        lore.set(pos, line);
        meta.setLore(colorizeList(lore));
        item.setItemMeta(meta);
        lores = lore;
        return this;
    }

    public ItemBuilder setLeatherArmorColor(Color color) {
        try {
            // A non-leather meta raises a ClassCastException, which is ignored, so the item stays
            // unchanged.
            LeatherArmorMeta meta = ((LeatherArmorMeta) item.getItemMeta());
            meta.setColor(color);
            item.setItemMeta(meta);
        } catch (ClassCastException ignored) {
        }

        return this;
    }

    /**
     * Bukkit hands out a copy of the meta, so changes must go back through setItemMeta.
     */
    public ItemMeta getItemMeta() {
        return item.getItemMeta();
    }

    public void setItemMeta(ItemMeta meta) {
        item.setItemMeta(meta);
    }

    public void addNBT(String key, String value) {
        // NBTItem works on the wrapped stack, and the stack it returns replaces item.
        NBTItem nbt = new NBTItem(getItem());
        nbt.setString(key, value);
        setItemStack(nbt.getItem());
    }

    public ItemStack toItemStack() {
        return item;
    }

    @Override
    public ItemBuilder setGlow(boolean glow) {
        if (item == null && getMaterial() != null) {
            this.item = new ItemStack(getMaterial());
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            item.setItemMeta((ItemMeta) Bukkit.getItemFactory().getItemMeta(item.getType()));
        }
        if (glow) {
            assert meta != null;
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
            item.addUnsafeEnchantment(Enchantment.THORNS, 1);
        } else {
            if (meta != null) {
                if (meta.getItemFlags().contains(ItemFlag.HIDE_ENCHANTS)) {
                    meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
                item.setItemMeta(meta);
                if (item.getItemMeta().hasEnchant(Enchantment.THORNS))
                    item.removeEnchantment(Enchantment.THORNS);
            }
        }
        return this;
    }

    @Override
    public boolean isGlowing() {
        // Any enchantment on the stack counts, not only the Thorns added by setGlow.
        return !item.getEnchantments().isEmpty();
    }

    public String getDisplayNameFromChatColor() {
        return fromChatColor(getDisplayName());
    }

    public String fromChatColor(String s) {
        // Reverses colour translation by turning section signs back into '&'.
        return s.replace("\u00a7", "&");
    }

    public static String fromChatColorStatic(String s) {
        return s.replace("\u00a7", "&");
    }

    @Override
    public List<CompressedEnchantment> getEnchantments() {
        if (enchantments == null) enchantments = new ArrayList<>();
        return enchantments;
    }

    /*
    
        Utilities
     
     */

    private String colorize(String message) {
        // A null message becomes an empty string.
        if (message == null) return "";
        return Common.colorize(message);
    }

    private List<String> colorizeList(List<String> list) {
        int size = list.size();
        List<String> temp = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            temp.add(colorize(list.get(i)));
        }
        return temp;
    }

    /**
     * On 1.14+ the value is set as custom model data and the meta is marked unbreakable. On 1.11
     * to 1.13 the value is stored as durability on an unbreakable item, so 5 sets durability 5.
     * Older servers are left unchanged.
     */
    public void setCustomModelData(int value) {
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1)) {

            ItemMeta meta = getItemMeta();
            meta.setCustomModelData(value);
            meta.setUnbreakable(true);
            item.setItemMeta(meta);

        } else if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_11_R1)) {
            item.setDurability((short) value);
            ItemMeta meta = getItemMeta();
            meta.setUnbreakable(true);
            item.setItemMeta(meta);
        }
    }

    public Material getMaterial() {
        return item.getType();
    }

    public void setMaterial(Material material) {
        item.setType(material);
    }

    public int getDamage() {
        // From 1.13 damage is read from Damageable meta. Otherwise the legacy durability is
        // returned.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) && getItemMeta() instanceof Damageable) {
            return ((Damageable) getItemMeta()).getDamage();
        }
        return getItemStack().getDurability();
    }

    public boolean hasNBTTagKey(String key) {
        // Up to MC1_20_R3 it checks the root keys of the item's tag. Later versions go through
        // NBT.hasTrueTag.
        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            return new NBTItem(getItem()).getKeys().contains(key);
        }
        return NBT.hasTrueTag(getItem(), key);
    }

    public void setPlayerHeadName(String name) {
        // Only player heads are changed, and only when the name starts with a letter or digit. An
        // empty name throws from charAt before anything changes.
        if (!(XMaterial.PLAYER_HEAD.isSimilar(getItemStack())) || !Character.isLetterOrDigit(name.charAt(0)))
            return;

        SkullMeta meta = (SkullMeta) getItemMeta();
        try {
            // A name that is not a UUID makes UUID.fromString throw, and the owner is then set by
            // name instead.
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(UUID.fromString(name)));
        } catch (Exception e2) {
            meta.setOwner(name);
        }

        setItemMeta(meta);
    }

    public void setDamage(int damage) {
        // Zero on an item that already has zero damage returns early and leaves the meta
        // untouched.
        if (damage == 0 && getDamage() == 0) return;
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) && getItemMeta() instanceof Damageable) {
            Damageable meta = (Damageable) getItemMeta();
            meta.setDamage(damage);
            setItemMeta(meta);
        } else {
            getItemStack().setDurability((short) damage);
        }
    }

    public String getName(boolean removeColor) {
        // With removeColor, the display name is passed through Utils.removeColor.
        return removeColor ? Utils.removeColor(getItemMeta().getDisplayName()) : getItemMeta().getDisplayName();
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public void reapplyLores() {
        ItemMeta meta = getItemMeta();
        // Writes the tracked lines as they are, without the colorize step that reapplyLore uses.
        meta.setLore(lores);
        getItem().setItemMeta(meta);
    }

    /**
     * Enchantments are removed from the stack. After that, each tracked
     * enchantment applies itself to this builder.
     */
    public void reapplyEnchantments() {

        for (Enchantment enchantment : item.getEnchantments().keySet()) {
            item.removeEnchantment(enchantment);
        }

        //Reapplying enchantments
        for (CompressedEnchantment e : getEnchantments()) {
            // Each entry applies itself to this builder rather than to the bare stack.
            e.applyTo(this);
        }
    }

    public ItemStack getGiveConfiguratedItemReward() {
        return giveConfiguratedItemReward;
    }

    public void setGiveConfiguratedItemReward(ItemStack giveConfiguratedItemReward) {
        this.giveConfiguratedItemReward = giveConfiguratedItemReward;
    }

    /**
     * Set from a stack by setItemToSave, wrapped in a new SaveableItemBuilder.
     */
    private SaveableItemBuilder itemToSave = null;

    public void setItemToSave(ItemStack item) {
        // The builder's own item is not changed.
        this.itemToSave = new SaveableItemBuilder(item);
    }

    public SaveableItemBuilder getItemToSave() {
        return itemToSave;
    }

    public String getBase64texture() {
        return base64texture;
    }

    public void setBase64texture(String base64texture) {
        this.base64texture = base64texture;
    }

    public boolean isNeedsToBeSaved() {
        return needsToBeSaved;
    }

    public void setNeedsToBeSaved(boolean needsToBeSaved) {
        this.needsToBeSaved = needsToBeSaved;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

}
