package me.PM2.AdvancedCrates;

import de.tr7zw.advancedcrates.nbtapi.NBT;
import de.tr7zw.advancedcrates.nbtapi.NBTItem;
import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import dev.lone.itemsadder.api.ItemsAdder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.files.FileHandler;
import me.PM2.AdvancedCrates.utils.DynamicMaterial;
import me.PM2.AdvancedCrates.utils.Utils;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. Crates, pouches, placed stands and pyramid mystery items live in static
 * fields, so the static helpers below can reach them without an instance.
 */
public class MonthlyCrate extends JavaPlugin {
    public static List<String> PoucheNames = new ArrayList<>();
    public static HashMap<String, ItemStack> Pouches = new HashMap<>();
    public static HashMap<String, ItemStack> Crates = new HashMap<>();
    static List<ArmorStand> Stands = new ArrayList<>();
    public static List<String> PyramidMysteryItemNames;
    public static List<ItemStack> PyramidMysteryItems;

    // items adder
    private static ItemsAdder itemsAdder = null;

    // data
    public static FileHandler MysteryItems = null;
    public static FileHandler PouchConfig = null;

    // copies every pouch from the old pouch config into its own file in the Pouches folder
    public void convertPouchesToUpdatedFile() {
        // Nothing to convert when the old pouch config was not loaded.
        if (PouchConfig == null) {
            return;
        }

        List<String> PouchKeys = new ArrayList<>();
        if (PouchConfig.contains("Pouches") && PouchConfig.getConfigurationSection("Pouches") != null && PouchConfig.getConfigurationSection("Pouches").getKeys(false) != null) {
            for (String Key : (Set<String>) (Set) PouchConfig.getConfigurationSection("Pouches").getKeys(false)) {
                // Collection stops at the first key that contains a dot. Keys after it are not
                // converted.
                if (Key.contains(".")) {
                    break;
                }
                PouchKeys.add(Key);
            }
        }

        for (String Key : PouchKeys) {
            // Pouches named like the built-in DiamondPouch, ExpPouch or MoneyPouch are skipped, so
            // their files in the Pouches folder are never written here.
            List<String> DefaultPouches = new ArrayList<>(Arrays.asList(new String[]{"DiamondPouch", "ExpPouch", "MoneyPouch"}));
            System.out.println("Converting pouch " + Key + " from AdvancedMonthlyCrates folder to AdvancedCrates/Pouches folder");
            if (DefaultPouches.contains(Key)) {
                System.out.println("Conversion of pouch " + Key + " cancelled as a pouch with that name already exists.");
                continue;
            }

            String Path = "Pouches." + Key;
            // Each pouch gets its own file, Pouches/<key>.yml. Below, a key is only written when
            // it is set in the old config, so absent settings stay absent rather than becoming
            // defaults.
            SimpleConfig config = new SimpleConfig("Pouches/" + Key + ".yml", false, false);
            if (PouchConfig.isSet(Path + ".Item")) {
                config.set("Material", PouchConfig.getString(Path + ".Item"));
            }
            if (PouchConfig.isSet(Path + ".Enchanted")) {
                config.set("Enchanted", PouchConfig.getBoolean(Path + ".Enchanted"));
            }
            // The old spelling OnlyPlacable wins over OnlyPlaceable if both are set. Its value is
            // stored only under the new spelling, and any OnlyPlacable entry in the new file is
            // cleared.
            if (PouchConfig.isSet(Path + ".OnlyPlacable")) {
                config.set("OnlyPlacable", null);
                config.set("OnlyPlaceable", PouchConfig.getBoolean(Path + ".OnlyPlacable"));
            } else if (PouchConfig.isSet(Path + ".OnlyPlaceable")) {
                config.set("OnlyPlaceable", PouchConfig.getBoolean(Path + ".OnlyPlaceable"));
            }
            if (PouchConfig.isSet(Path + ".CustomModelData")) {
                config.set("CustomModelData", PouchConfig.getInt(Path + ".CustomModelData"));
            }
            if (PouchConfig.isSet(Path + ".OnlyPlaceableAtLocations")) {
                config.set("OnlyPlaceableAtLocations", PouchConfig.getStringList(Path + ".OnlyPlaceableAtLocations"));
            }
            if (PouchConfig.isSet(Path + ".PouchStand")) {
                config.set("PouchStand", PouchConfig.getString(Path + ".PouchStand"));
            }
            if (PouchConfig.isSet(Path + ".PouchStandEnchanted")) {
                config.set("PouchStandEnchanted", PouchConfig.getBoolean(Path + ".PouchStandEnchanted"));
            }
            if (PouchConfig.isSet(Path + ".PouchStandDamage")) {
                config.set("PouchStandDamage", PouchConfig.getInt(Path + ".PouchStandDamage"));
            }
            if (PouchConfig.isSet(Path + ".PouchBase64Texture")) {
                config.set("PouchBase64Texture", PouchConfig.getString(Path + ".PouchBase64Texture"));
            }
            if (PouchConfig.isSet(Path + ".Name")) {
                config.set("Name", PouchConfig.getString(Path + ".Name"));
            }
            if (PouchConfig.isSet(Path + ".ConvertBigNumbers")) {
                config.set("ConvertBigNumbers", PouchConfig.getBoolean(Path + ".ConvertBigNumbers"));
            }
            if (PouchConfig.isSet(Path + ".BroadcastMessagesToAll")) {
                config.set("BroadcastMessagesToAll", PouchConfig.getStringList(Path + ".BroadcastMessagesToAll"));
            }
            if (PouchConfig.isSet(Path + ".MessagesToOpener")) {
                config.set("MessagesToOpener", PouchConfig.getStringList(Path + ".MessagesToOpener"));
            }
            if (PouchConfig.isSet(Path + ".CommandOnCratePlace")) {
                config.set("CommandOnCratePlace", PouchConfig.getStringList(Path + ".CommandOnCratePlace"));
            }
            if (PouchConfig.isSet(Path + ".EndHologram")) {
                config.set("EndHologram", PouchConfig.getStringList(Path + ".EndHologram"));
            }
            if (PouchConfig.isSet(Path + ".TitleMessage")) {
                config.set("TitleMessage", PouchConfig.getString(Path + ".TitleMessage"));
            }
            if (PouchConfig.isSet(Path + ".Lores")) {
                config.set("Lores", PouchConfig.getStringList(Path + ".Lores"));
            }
            if (PouchConfig.isSet(Path + ".RandomNumberMin")) {
                config.set("RandomNumberMin", PouchConfig.getDouble(Path + ".RandomNumberMin"));
            }
            if (PouchConfig.isSet(Path + ".RandomNumberMax")) {
                config.set("RandomNumberMax", PouchConfig.getDouble(Path + ".RandomNumberMax"));
            }
            if (PouchConfig.isSet(Path + ".Rewards")) {
                config.set("Rewards", PouchConfig.getStringList(Path + ".Rewards"));
            }
            if (PouchConfig.isSet(Path + ".CrouchInstaOpen")) {
                config.set("CrouchInstaOpen", PouchConfig.getBoolean(Path + ".CrouchInstaOpen"));
            }
            if (PouchConfig.isSet(Path + ".ShiftOpenAll")) {
                config.set("ShiftOpenAll", PouchConfig.getBoolean(Path + ".ShiftOpenAll"));
            }
            if (PouchConfig.isSet(Path + ".Height")) {
                config.set("Height", PouchConfig.getDouble(Path + ".Height"));
            }
            if (PouchConfig.isSet(Path + ".Speed")) {
                config.set("Speed", PouchConfig.getDouble(Path + ".Speed"));
            }
            if (PouchConfig.isSet(Path + ".RandomNumberDecimals")) {
                config.set("RandomNumberDecimals", PouchConfig.getBoolean(Path + ".RandomNumberDecimals"));
            }
            // Each pouch file is saved on its own. A failure part way leaves earlier pouches
            // already converted.
            config.saveConfig();
        }
    }

    public static List<String> returnPouch() { return PoucheNames; }

    // give crate function
    public static ItemStack giveCrate(String Name, Player Giving) {
        // Works on a clone so the lore substitution does not change the registered crate item.
        ItemStack GetCrate = getCratesHandler().getCrate(Name).getCrate().getItem().clone();


        if (GetCrate != null && GetCrate.hasItemMeta() && GetCrate.getItemMeta().hasLore() && GetCrate.getItemMeta().getLore().size() > 0) {
            ItemMeta meta = GetCrate.getItemMeta();
            List<String> Lore = meta.getLore();

            for (int i = 0; i< Lore.size(); i++) {
                // Substitutes the giving player's name into %player%, %player_name% and
                // {player_name}, and the display name into %player_displayname%. The braces are
                // escaped because replaceAll takes a regex.
                Lore.set(i, Lore.get(i).replaceAll("%player%", Giving.getName()).replaceAll("%player_name%", Giving.getName()).replaceAll("%player_displayname%", Giving.getDisplayName()).replaceAll("\\{player_name\\}", Giving.getName()));
            }

            meta.setLore(Lore);
            GetCrate.setItemMeta(meta);
        }

        return GetCrate;
    }

    /**
     * Resolves the name against the registered keys ignoring case. If several keys match, the last
     * one iterated wins, and HashMap iteration order is unspecified. With no match, the name is
     * used as given.
     */
    public static ItemStack giveCrateIgnoreCase(String Name, Player Giving) {
        for (String Key : Crates.keySet()) {
            if (Key.equalsIgnoreCase(Name)) {
                Name = Key;
            }
        }

        ItemStack GetCrate = Crates.get(Name).clone();


        if (GetCrate != null && GetCrate.hasItemMeta() && GetCrate.getItemMeta().hasLore() && GetCrate.getItemMeta().getLore().size() > 0) {
            ItemMeta meta = GetCrate.getItemMeta();
            List<String> Lore = meta.getLore();

            for (int i = 0; i< Lore.size(); i++) {
                Lore.set(i, Lore.get(i).replaceAll("%player%", Giving.getName()).replaceAll("%player_name%", Giving.getName()).replaceAll("%player_displayname%", Giving.getDisplayName()).replaceAll("\\{player_name\\}", Giving.getName()));
            }

            meta.setLore(Lore);
            GetCrate.setItemMeta(meta);
        }

        return GetCrate;
    }

    // give pouch function
    public static ItemStack givePouch(String Name, Player Giving) {
        ItemStack item = Pouches.get(Name);
        ItemMeta meta = item.getItemMeta();

        if (meta.hasLore() && meta.getLore().size() > 0) {
            List<String> Lore = meta.getLore();
            for (int i = 0; i< Lore.size(); i++) {
                Lore.set(i, Lore.get(i).replaceAll("%player%", Giving.getName()).replaceAll("%player_name%", Giving.getName()).replaceAll("%player_displayname%", Giving.getDisplayName()).replaceAll("\\{player_name\\}", Giving.getName()));
            }
            meta.setLore(Lore);
        }

        item.setItemMeta(meta);

        return item;
    }


    public static ItemsAdder getItemsAdder() {
        return itemsAdder;
    }

    /**
     * Same case-insensitive lookup as giveCrateIgnoreCase, with the same last-match rule for keys
     * differing only in case.
     */
    public static ItemStack givePouchIgnoreCase(String Name, Player Giving) {
        for (String Key : Pouches.keySet()) {
            if (Key.equalsIgnoreCase(Name)) {
                Name = Key;
            }
        }

        ItemStack item = Pouches.get(Name);
        ItemMeta meta = item.getItemMeta();

        if (meta.hasLore() && meta.getLore().size() > 0) {
            List<String> Lore = meta.getLore();
            for (int i = 0; i< Lore.size(); i++) {
                Lore.set(i, Lore.get(i).replaceAll("%player%", Giving.getName()).replaceAll("%player_name%", Giving.getName()).replaceAll("%player_displayname%", Giving.getDisplayName()).replaceAll("\\{player_name\\}", Giving.getName()));
            }
            meta.setLore(Lore);
        }

        item.setItemMeta(meta);

        return item;
    }

    // contains crate
    public static boolean containsCrate(String Name) {
        return Crates.containsKey(Name);
    }

    /**
     * Scans every key even after a match. The result is true if any key equals the name ignoring
     * case.
     */
    public static boolean containsCrateIgnoreCase(String Name) {
        boolean matchFound = false;
        for (String Key : Crates.keySet()) {
            if (Key.equalsIgnoreCase(Name)) {
                matchFound = true;
            }
        }

        return matchFound;
    }


    // contains pouch
    public static boolean containsPouch(String Name) {
        return Pouches.containsKey(Name);
    }

    public static boolean containsPouchIgnoreCase(String Name) {
        boolean matchFound = false;
        for (String Key : Pouches.keySet()) {
            if (Key.equalsIgnoreCase(Name)) {
                matchFound = true;
            }
        }

        return matchFound;
    }

    // stands handling
    public static List<ArmorStand> returnStands() { return Stands; }

    public static boolean containsStand(ArmorStand Stand) {
        if (Stands.contains(Stand)) {
            return true;
        }

        return false;
    }

    /**
     * Stands are kept in one shared list. Duplicates are not filtered, so a stand added twice is
     * listed twice.
     */
    public static void addStand(ArmorStand Stand) {
        Stands.add(Stand);
    }



    /**
     * Bukkit yaw can be negative, so 360 is added first to bring it into 0..360. Each direction
     * covers 90 degrees centred on its own heading: 0 is south, 90 west, 180 north, 270 east. For
     * example, yaw -100 becomes 260, which is in 225..315, so EAST.
     */
    public static String getPlayerDirection(Player p) {
        float yaw = p.getLocation().getYaw();
        if (yaw < 0) {
            yaw += 360;
        }
        if (yaw >= 315 || yaw < 45) {
            return "SOUTH";
        } else if (yaw < 135) {
            return "WEST";
        } else if (yaw < 225) {
            return "NORTH";
        } else if (yaw < 315) {
            return "EAST";
        }
        return "NORTH";
    }

    public static boolean isAcrateNBT(ItemStack IS) {
        if (IS == null || IS.getType() == Material.AIR) {
            return false;
        }

        // Up to MC1_20_R3 the tag is read through an NBTItem wrapper. Newer versions go through
        // the static NBT read helpers. Both branches must test the same keys so results match
        // across versions.
        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            NBTItem nbtItem = new NBTItem(IS);

            if (!nbtItem.hasNBTData()) return false;

            // Only the AdvancedMonthlyCrates marker is checked here. An item tagged only with
            // AMC.MonthlyCrate returns false, unlike in isAcrate.
            return nbtItem.getString("AdvancedMonthlyCrates").equals("MonthlyCrate");
        } else {
            // The marker must be present before its value is compared.
            if (!NBT.hasTrueTag(IS, "AdvancedMonthlyCrates")) return false;

            return NBT.valueMatches(IS, "AdvancedMonthlyCrates", "MonthlyCrate");
        }

    }

    public static boolean isAcrate(ItemStack IS) {
        if (IS == null || IS.getType() == Material.AIR) {
            return false;
        }

        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            NBTItem nbtItem = new NBTItem(IS);

            if (nbtItem.hasNBTData()) {
                // An item counts as a crate if AMC.MonthlyCrate holds a non-empty name, or if the
                // AdvancedMonthlyCrates marker equals "MonthlyCrate". Either tag alone is enough.
                if ((nbtItem.hasKey("AMC.MonthlyCrate") && nbtItem.getString("AMC.MonthlyCrate") != null && !nbtItem.getString("AMC.MonthlyCrate").equals("")) || nbtItem.getString("AdvancedMonthlyCrates").equals("MonthlyCrate")) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            // Neither tag present means not a crate. Otherwise the same two tests as the older
            // branch decide.
            if (!NBT.hasTrueTag(IS, "AMC.MonthlyCrate") && !NBT.hasTrueTag(IS, "AdvancedMonthlyCrates")) return false;
            return (NBT.valueMatches(IS, "AdvancedMonthlyCrates", "MonthlyCrate") || !((String) NBT.get(IS, nbt -> (String) nbt.getString("AMC.MonthlyCrate"))).isEmpty());
        }

        return false;
    }

    public static boolean isApouch(ItemStack IS) {
        if (IS == null || IS.getType() == Material.AIR) {
            return false;
        }

        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            NBTItem nbtItem = new NBTItem(IS);

            if (nbtItem.hasNBTData()) {
                // Same rule as for crates: a non-empty AMC.Pouch name, or the
                // AdvancedMonthlyCrates marker equal to "Pouch".
                if ((nbtItem.hasKey("AMC.Pouch") && nbtItem.getString("AMC.Pouch") != null && !nbtItem.getString("AMC.Pouch").equals("")) || nbtItem.getString("AdvancedMonthlyCrates").equals("Pouch")) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            if (!NBT.hasTrueTag(IS, "AMC.Pouch") && !NBT.hasTrueTag(IS, "AdvancedMonthlyCrates")) return false;
            return (!((String) NBT.get(IS, nbt -> (String) nbt.getString("AMC.Pouch"))).isEmpty() || ((String) NBT.get(IS, nbt -> (String) nbt.getString("AdvancedMonthlyCrates"))).equals("Pouch"));

        }


        return false;
    }

    /**
     * Returns null for air, the crate name when one is tagged, and "" for any other item.
     * AMC.MonthlyCrate takes precedence over AmcCrateName.
     */
    public static String whatCrate(ItemStack IS) {

        ItemStack II = IS.clone();
        if (II == null || II.getType() == Material.AIR) {
            return null;
        }

        // Works on a one-item copy, so the caller's stack and its amount are left unchanged.
        II.setAmount(1);

        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            NBTItem NBT5 = new NBTItem(II);

            if (NBT5.hasNBTData()) {
                if (NBT5.hasKey("AMC.MonthlyCrate") && NBT5.getString("AMC.MonthlyCrate") != null && !NBT5.getString("AMC.MonthlyCrate").equals("")) {
                    return NBT5.getString("AMC.MonthlyCrate");
                } else if (!NBT5.getString("AmcCrateName").isEmpty()) {
                    return NBT5.getString("AmcCrateName");
                }
            }

        } else {
            if (NBT.hasTrueTag(II, "AMC.MonthlyCrate")) {
                return NBT.get(II, nbt -> (String) nbt.getString("AMC.MonthlyCrate"));
            } else if (NBT.hasTrueTag(II, "AmcCrateName")) {
                return NBT.get(II, nbt -> (String) nbt.getString("AmcCrateName"));
            }
        }

        return "";
    }

    /**
     * Same return rules as whatCrate. AMC.Pouch takes precedence over AmcPouchName.
     */
    public static String whatPouch(ItemStack IS) {
        ItemStack II = IS.clone();

        if (II == null || II.getType() == Material.AIR) {
            return null;
        }

        II.setAmount(1);

        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            NBTItem NBT6 = new NBTItem(II);

            if (NBT6.hasNBTData()) {
                if (NBT6.hasKey("AMC.Pouch") && NBT6.getString("AMC.Pouch") != null && !NBT6.getString("AMC.Pouch").equals("")) {
                    return NBT6.getString("AMC.Pouch");
                } else if (!NBT6.getString("AmcPouchName").isEmpty()){
                    return NBT6.getString("AmcPouchName");
                }
            }
        } else {
            if (NBT.hasTrueTag(II, "AMC.Pouch")) {
                return NBT.get(II, nbt -> (String) nbt.getString("AMC.Pouch"));
            } else if (NBT.hasTrueTag(II, "AmcPouchName")) {
                return NBT.get(II, nbt -> (String) nbt.getString("AmcPouchName"));
            }
        }

        return "";
    }


    // Pyramid Mystery Items
    public static List<ItemStack> getPyramidMysteryItems() {
        // Returns a copy, so callers cannot add to or remove from the stored list.
        return new ArrayList<>(PyramidMysteryItems);
    }

    /**
     * Entries are "material" or "material,data". Every entry adds exactly one element, so the list
     * order follows the config order. The element can be null if no lookup resolves it.
     */
    public void generatePyramidMysteryItems() {
        List<ItemStack> Items = new ArrayList<>();
        List<String> Names = MysteryItems.getStringList("Pyramid_Mystery_Items");

        for (int i = 0; i < Names.size(); i++) {
            String name = null;
            if (Names.get(i).split(",") != null) {
                String[] parts = Names.get(i).split(",");
                if (parts.length > 1) {
                    // The data value is cast to a byte, so numbers above 127 wrap. For example,
                    // "WOOL,200" asks for data -56.
                    if (isStringInt(parts[1])) {
                        ItemStack item = null;
                        try {
                            // If the material lookup throws or yields null, createItem tries the
                            // whole entry first and then only the material part.
                            item = DynamicMaterial.requestXMaterial(parts[0], (byte) Integer.parseInt(parts[1])).parseItem();
                        } catch (Exception ex) {
                            if (item == null) {
                                item = createItem(Names.get(i), parts[0]);
                            }
                        }

                        if (item == null) {
                            item = createItem(Names.get(i), parts[0]);
                        }
                        Items.add(item);
                    } else {
                        ItemStack item = null;
                        try {
                            item = DynamicMaterial.fromString(parts[0]).parseItem();
                        } catch (Exception ex) {
                            if (item == null) {
                                item = createItem(Names.get(i), parts[0]);
                            }
                        }

                        if (item == null) {
                            item = createItem(Names.get(i), parts[0]);
                        }

                        Items.add(item);
                    }
                } else {
                    ItemStack item = null;
                    try {
                        item = DynamicMaterial.fromString(parts[0]).parseItem();
                    } catch (Exception ex) {
                        if (item == null) {
                            item = createItem(Names.get(i), parts[0]);
                        }
                    }

                    if (item == null) {
                        item = createItem(Names.get(i), parts[0]);
                    }

                    Items.add(item);
                }
            } else {
                ItemStack item = null;
                try {
                    item = DynamicMaterial.fromString(Names.get(i)).parseItem();
                } catch (Exception ex) {
                    if (item == null) {
                        item = createItem(Names.get(i), Names.get(i));
                    }
                }

                if (item == null) {
                    item = createItem(Names.get(i), Names.get(i));
                }

                Items.add(item);
            }
        }
        // The list is replaced in one assignment, so readers of PyramidMysteryItems see either the
        // old list or the complete new one.
        PyramidMysteryItems = Items;
    }

    // tries the full entry first, then the fallback; may return null
    public static ItemStack createItem(String primary, String secondary) {
        if (Utils.getItem(primary) != null) {
            return Utils.getItem(primary);
        }

        return Utils.getItem(secondary);
    }

    public static List<String> PyramidMysteryNames() { return new ArrayList<>(PyramidMysteryItemNames); }
}
