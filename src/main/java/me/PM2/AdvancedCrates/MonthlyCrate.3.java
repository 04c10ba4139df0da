package me.PM2.AdvancedCrates;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.cratesHandler.Pouch;
import me.PM2.AdvancedCrates.files.FileHandler;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.playerHandler.PlayerDataManager;
import me.PM2.AdvancedCrates.utils.PlaceHolderAPIHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. Its static lists and maps are shared registries, filled at load time and read
 * elsewhere by name.
 */
public class MonthlyCrate extends JavaPlugin {

    private static MonthlyCrate instance;


    /**
     * Crate names are file names in the Crates folder with ".yml" removed. Only files that have an
     * Animation value are added.
     */
    public static List<String> CrateNames = new ArrayList<>();
    public static List<String> PoucheNames = new ArrayList<>();


    public static HashMap<String, ItemStack> Pouches = new HashMap<>();
    public static HashMap<String, ItemStack> Crates = new HashMap<>();

    public static List<String> Errors = new ArrayList<>();
    /**
     * Keyed by config path. Values are Integer, Boolean, Double or String depending on the key, so
     * a reader must cast to the type its key was stored with.
     */
    public static HashMap<String, Object> defaultConfig = new HashMap<>();
    /**
     * Keyed by full config path, such as "Round_Animation_Sounds.On_Crate_Place". The matching
     * volume and pitch go in soundsVolumes under the same path plus "_Volume" or "_Pitch".
     */
    public static HashMap<String, List<String>> sounds = new HashMap<>();
    public static HashMap<String, Integer> soundsVolumes = new HashMap<>();

    private PlaceHolderAPIHandler placeHolderAPIHandler = null;

    public static FileHandler SoundConfig;
    public static FileHandler LocationConfig;
    public static FileHandler VirtualKeysConfig;

    private PlayerDataManager playerDataManager = new PlayerDataManager();

    /**
     * Each entry takes the value from config.yml if the key is present, and otherwise uses the
     * fallback. For example, with no Crate_Radius line the map holds 10.0. Key names, including
     * the "Lenght" spelling, must match the config exactly.
     */
    public void setDefaultConfig() {
        defaultConfig.put("Max_Players_Per_Animation", getConfig().contains("Max_Players_Per_Animation") ? getConfig().getInt("Max_Players_Per_Animation") : 50);
        defaultConfig.put("Round_Lightning", getConfig().contains("Round_Lightning") ? getConfig().getBoolean("Round_Lightning") : true);
        defaultConfig.put("Spinning_Lightning", getConfig().contains("Spinning_Lightning") ? getConfig().getBoolean("Spinning_Lightning") : true);
        defaultConfig.put("Lightning_silent", getConfig().contains("Lightning_silent") ? getConfig().getBoolean("Lightning_silent") : false);
        defaultConfig.put("main_command", getConfig().contains("main_command") ? getConfig().getString("main_command") : "ac");
        defaultConfig.put("alts_get_giveall", getConfig().contains("alts_get_giveall") ? getConfig().getBoolean("alts_get_giveall") : true);
        defaultConfig.put("MonthlyCrates_Player_Limit", getConfig().contains("MonthlyCrates_Player_Limit") ? getConfig().getInt("MonthlyCrates_Player_Limit") : 1);
        defaultConfig.put("MonthlyCrates_Global_Limit", getConfig().contains("MonthlyCrates_Global_Limit") ? getConfig().getInt("MonthlyCrates_Global_Limit") : 50);
        defaultConfig.put("MonthlyCrates_Global_Pouch_Limit", getConfig().contains("MonthlyCrates_Global_Pouch_Limit") ? getConfig().getInt("MonthlyCrates_Global_Pouch_Limit") : 50);
        defaultConfig.put("Crate_Radius", getConfig().contains("Crate_Radius") ? getConfig().getDouble("Crate_Radius") : 10.0);
        defaultConfig.put("Pouch_Radius", getConfig().contains("Pouch_Radius") ? getConfig().getDouble("Pouch_Radius") : 2.0);
        defaultConfig.put("Display_Animation_Lenght", getConfig().contains("Display_Animation_Lenght") ? getConfig().getDouble("Display_Animation_Lenght") : 14.0);
        defaultConfig.put("Display_Animation_Item_Change", getConfig().contains("Display_Animation_Item_Change") ? getConfig().getDouble("Display_Animation_Item_Change") : 3.0);
        defaultConfig.put("Display_Animation_Water_Drops", getConfig().contains("Display_Animation_Water_Drops") ? getConfig().getBoolean("Display_Animation_Water_Drops") : true);
        defaultConfig.put("Display_Animation_Lava_Drops", getConfig().contains("Display_Animation_Lava_Drops") ? getConfig().getBoolean("Display_Animation_Lava_Drops") : false);
        defaultConfig.put("Display_Animation_Villager_Particle", getConfig().contains("Display_Animation_Villager_Particle") ? getConfig().getBoolean("Display_Animation_Villager_Particle") : true);
        defaultConfig.put("PouchEnding", getConfig().contains("PouchEnding") ? getConfig().getString("PouchEnding") : "Lightning");
        defaultConfig.put("Item_Change_Particle_Round", getConfig().contains("Item_Change_Particle_Round") ? getConfig().getString("Item_Change_Particle_Round") : "Instant_Spell");
        defaultConfig.put("Round_How_High", getConfig().contains("Round_How_High") ? getConfig().getDouble("Round_How_High") : 3.0);
        defaultConfig.put("Round2_Animation_Lenght", getConfig().contains("Round2_Animation_Lenght") ? getConfig().getDouble("Round2_Animation_Lenght") : 12.0);
        defaultConfig.put("Round2_Animation_Lightning", getConfig().contains("Round2_Animation_Lightning") ? getConfig().getBoolean("Round2_Animation_Lightning") : true);
        defaultConfig.put("Round2_Animation_Speed", getConfig().contains("Round2_Animation_Speed") ? getConfig().getDouble("Round2_Animation_Speed") : 3.0);
        defaultConfig.put("Round_Animation_Speed", getConfig().contains("Round_Animation_Speed") ? getConfig().getDouble("Round_Animation_Speed") : 3.0);
        defaultConfig.put("Round_Animation_Lenght", getConfig().contains("Round_Animation_Lenght") ? getConfig().getDouble("Round_Animation_Lenght") : 8.0);
        defaultConfig.put("Cosmic_Animation_Speed", getConfig().contains("Cosmic_Animation_Speed") ? getConfig().getDouble("Cosmic_Animation_Speed") : 1.0);
        defaultConfig.put("Pouch_Spiral_Effect", getConfig().contains("Pouch_Spiral_Effect") ? getConfig().getBoolean("Pouch_Spiral_Effect") : true);
        defaultConfig.put("Give_Command_Case_Sensitive", getConfig().contains("Give_Command_Case_Sensitive") ? getConfig().getBoolean("Give_Command_Case_Sensitive") : true);
        defaultConfig.put("Guaranteed_Rewards_Shown", getConfig().contains("Guaranteed_Rewards_Shown") ? getConfig().getBoolean("Guaranteed_Rewards_Shown") : false);
        defaultConfig.put("Adventure_Mode", getConfig().contains("Adventure_Mode") ? getConfig().getBoolean("Adventure_Mode") : false);
        defaultConfig.put("Cant_Open_Creative", getConfig().contains("Cant_Open_Creative") ? getConfig().getBoolean("Cant_Open_Creative") : false);
        defaultConfig.put("Debug_Mode", getConfig().contains("Debug_Mode") ? getConfig().getBoolean("Debug_Mode") : false);
        defaultConfig.put("Contraband_Floating_Item_Animation_Speed", getConfig().contains("Contraband_Floating_Item_Animation_Speed") ? getConfig().getDouble("Contraband_Floating_Item_Animation_Speed") : 1.5);
        defaultConfig.put("Contraband_Floating_Items_Time", getConfig().contains("Contraband_Floating_Items_Time") ? getConfig().getDouble("Contraband_Floating_Items_Time") : 2.0);
        defaultConfig.put("Contraband_Floating_Item_Spawn_Interval", getConfig().contains("Contraband_Floating_Item_Spawn_Interval") ? getConfig().getDouble("Contraband_Floating_Item_Spawn_Interval") : 0.65);
        defaultConfig.put("Contraband_Floating_Item_Disappear_Interval", getConfig().contains("Contraband_Floating_Item_Disappear_Interval") ? getConfig().getDouble("Contraband_Floating_Item_Disappear_Interval") : 0.65);
        defaultConfig.put("Contraband_Final_Items_Floating_Time", getConfig().contains("Contraband_Final_Items_Floating_Time") ? getConfig().getDouble("Contraband_Final_Items_Floating_Time") : 1.3);
        defaultConfig.put("Contraband_Won_Items_Displayed_Time", getConfig().contains("Contraband_Won_Items_Displayed_Time") ? getConfig().getDouble("Contraband_Won_Items_Displayed_Time") : 10.0);
        defaultConfig.put("Contraband_Height", getConfig().contains("Contraband_Height") ? getConfig().getDouble("Contraband_Height") : 2.0);
        defaultConfig.put("Max_Inventory_Reached", getConfig().contains("Max_Inventory_Reached") ? getConfig().getBoolean("Max_Inventory_Reached") : false);
        defaultConfig.put("Cant_Open_Seeability_Is_All", getConfig().contains("Cant_Open_Seeability_Is_All") ? getConfig().getBoolean("Cant_Open_Seeability_Is_All") : true);
        defaultConfig.put("Must_Hold_Key_In_Hand", getConfig().contains("Must_Hold_Key_In_Hand") ? getConfig().getBoolean("Must_Hold_Key_In_Hand") : false);
        defaultConfig.put("Cant_Drop_Key", getConfig().contains("Cant_Drop_Key") ? getConfig().getBoolean("Cant_Drop_Key") : false);
        defaultConfig.put("Give_As_Virtualkey_If_Inventory_Full", getConfig().contains("Give_As_Virtualkey_If_Inventory_Full") ? getConfig().getBoolean("Give_As_Virtualkey_If_Inventory_Full") : true);
        defaultConfig.put("VirtualKeys_Enabled", getConfig().contains("VirtualKeys_Enabled") ? getConfig().getBoolean("VirtualKeys_Enabled") : true);
        defaultConfig.put("PhysicalKeys_Enabled", getConfig().contains("PhysicalKeys_Enabled") ? getConfig().getBoolean("PhysicalKeys_Enabled") : true);
        defaultConfig.put("Console_Who_Opened_Crate", getConfig().contains("Console_Who_Opened_Crate") ? getConfig().getBoolean("Console_Who_Opened_Crate") : false);
        defaultConfig.put("Console_Opened_Crate_Rewards", getConfig().contains("Console_Opened_Crate_Rewards") ? getConfig().getBoolean("Console_Opened_Crate_Rewards") : false);
    }




    /**
     * Fills sounds and soundsVolumes from the sound file. Call it only after SoundConfig has been
     * assigned.
     */
    public void setSounds() {

        // Stored only when set, so a lookup of Sound_Hearing_Distance can return null.
        if (SoundConfig.isSet("Sound_Hearing_Distance")) {
            soundsVolumes.put("Sound_Hearing_Distance", SoundConfig.getInt("Sound_Hearing_Distance"));
        }


        // Every name produces three keys. "Round" with "On_Crate_Place" reads
        // "Round_Animation_Sounds.On_Crate_Place" plus its "_Volume" and "_Pitch" entries.
        addMultipleSounds("Round", "On_Crate_Place", "While_Spinning", "On_Lightning_Strike", "On_Item_Change", "On_Spinning_Stop", "On_Crate_Disappear");
        addMultipleSounds("Display", "On_Crate_Place","On_Item_Change", "On_Spinning_Stop", "On_Crate_Disappear");
        addMultipleSounds("Pyramid", "On_Crate_Place", "On_Lightning_Strike", "On_Flying_Stop", "On_Crate_Disappear");
        addMultipleSounds("Round2", "On_Crate_Place", "While_Spinning", "On_Lightning_Strike", "On_Spinning_Stop", "On_Crate_Disappear");
        addMultipleSounds("Cosmic", "While_Breaking", "Giant_Chest_Appears", "While_Giant_Chest_Spinning", "While_Individual_Rewards_Fly", "On_Crate_Disappear");
        // Gives the path "No_Animation_Sounds.On_Crate_Open".
        addSound("No", "On_Crate_Open");
        addMultipleSounds("Contraband", "On_Crate_Place", "On_Item_Reveal", "On_Item_Disappear", "On_Final_Items_Reveal", "While_Final_Items_Spinning", "On_Crate_Disappear");
        addMultipleSounds("Breakout", "While_Breaking", "On_Crate_Disappear");
        addMultipleSounds("AirStrike", "On_Crate_Place", "On_Axe_Impact", "While_Crate_Spinning", "On_Crate_Disappear");
        addMultipleSounds("Knight", "On_Crate_Place", "On_Item_Reveal", "On_Crate_Disappear");



        // Pouch sounds live under "Pouch_Sounds.", not "<type>_Animation_Sounds.", so addSound
        // cannot build these paths and they are read one by one.
        sounds.put("Pouch_Sounds.On_Pouch_Place", SoundConfig.getStringList("Pouch_Sounds.On_Pouch_Place"));
        soundsVolumes.put("Pouch_Sounds.On_Pouch_Place_Volume", SoundConfig.getInt("Pouch_Sounds.On_Pouch_Place_Volume"));
        soundsVolumes.put("Pouch_Sounds.On_Pouch_Place_Pitch", SoundConfig.getInt("Pouch_Sounds.On_Pouch_Place_Pitch"));

        sounds.put("Pouch_Sounds.On_Lightning_Strike", SoundConfig.getStringList("Pouch_Sounds.On_Lightning_Strike"));
        soundsVolumes.put("Pouch_Sounds.On_Lightning_Strike_Volume", SoundConfig.getInt("Pouch_Sounds.On_Lightning_Strike_Volume"));
        soundsVolumes.put("Pouch_Sounds.On_Lightning_Strike_Pitch", SoundConfig.getInt("Pouch_Sounds.On_Lightning_Strike_Pitch"));

        sounds.put("Pouch_Sounds.On_Pouch_Disappear", SoundConfig.getStringList("Pouch_Sounds.On_Pouch_Disappear"));
        soundsVolumes.put("Pouch_Sounds.On_Pouch_Disappear_Volume", SoundConfig.getInt("Pouch_Sounds.On_Pouch_Disappear_Volume"));
        soundsVolumes.put("Pouch_Sounds.On_Pouch_Disappear_Pitch", SoundConfig.getInt("Pouch_Sounds.On_Pouch_Disappear_Pitch"));

    }

    /**
     * Builds the path "<type>_Animation_Sounds.<soundName>" and stores the sound list, volume and
     * pitch under it.
     */
    public void addSound(String type, String soundName) {
        String soundPath = type + "_Animation_Sounds." + soundName;
        sounds.put(soundPath, SoundConfig.getStringList(soundPath));
        soundsVolumes.put(soundPath + "_Volume", SoundConfig.getInt(soundPath + "_Volume"));
        soundsVolumes.put(soundPath + "_Pitch", SoundConfig.getInt(soundPath + "_Pitch"));
    }

    public void addMultipleSounds(String type, String... soundNames) {
        for (String soundName : soundNames) {
            addSound(type, soundName);
        }
    }


    /**
     * PlaceholderAPI counts as in use only when a handler has been assigned.
     */
    public boolean isUsingPlaceholderAPI() {
        return placeHolderAPIHandler != null;
    }


    /**
     * Writes default files for every bundled crate and pouch into the Crates/ and Pouches/
     * folders. The format conversions run only after all the defaults are written.
     */
    public void firstLoadFiles() {
        String[] crates = new String[]{"DisplayCrate", "PyramidCrate", "RoundCrate", "Round2Crate", "CosmicCrate", "ContrabandCrate", "InstantCrate", "RoundCrateParticles", "AirStrike", "Breakout", "Knight", "MeteorShower", "Minion", "Quick", "Reveal", "Split", "YinYang"};
        String[] pouches = new String[]{"MoneyPouch", "DiamondPouch", "ExpPouch"};
        for (String crateName : crates)
            new FileHandler(this, crateName + ".yml", "Crates/", true, true, false).saveDefaults();
        for (String pouchName : pouches)
            new FileHandler(this, pouchName + ".yml", "Pouches/", true, true, false).saveDefaults();
        convertConfigToUpdatedFile();
        convertPouchesToUpdatedFile();
    }

    /**
     * Runs only when the data folder has no entry named "Crates" in any case, so an existing
     * folder is never refilled. With replace set to false, saveResource does not overwrite a file
     * that already exists.
     */
    public void firstLoadCrates() {
        File[] files = getDataFolder().listFiles();
        for (File file : files)
            if (file.getName().equalsIgnoreCase("Crates"))
                return;
        saveResource("Crates/DisplayCrate.yml", false);
        saveResource("Crates/PyramidCrate.yml", false);
        saveResource("Crates/RoundCrate.yml", false);
        saveResource("Crates/Round2Crate.yml", false);
        saveResource("Crates/CosmicCrate.yml", false);
        saveResource("Crates/ContrabandCrate.yml", false);
        saveResource("Crates/InstantCrate.yml", false);
        saveResource("Crates/AirStrike.yml", false);
        saveResource("Crates/Breakout.yml", false);
        saveResource("Crates/Knight.yml", false);
        saveResource("Crates/MeteorShower.yml", false);
        saveResource("Crates/Minion.yml", false);
        saveResource("Crates/Quick.yml", false);
        saveResource("Crates/Reveal.yml", false);
        saveResource("Crates/Split.yml", false);
        saveResource("Crates/YinYang.yml", false);
        convertConfigToUpdatedFile();
    }

    /**
     * Same rule as firstLoadCrates, keyed on an entry named "Pouches".
     */
    public void firstLoadPouches() {
        File[] files = getDataFolder().listFiles();
        for (File file : files)
            if (file.getName().equalsIgnoreCase("Pouches"))
                return;
        saveResource("Pouches/MoneyPouch.yml", false);
        saveResource("Pouches/DiamondPouch.yml", false);
        saveResource("Pouches/ExpPouch.yml", false);
        convertPouchesToUpdatedFile();
    }

    /**
     * Crates must be registered before the locations loop, because each location is matched to a
     * crate through the crates handler. The saved location list is then rewritten.
     */
    public static void registerCrateInfo() {

        /**
         * Add Crates
         */


        for (File file : new File(getInstance().getDataFolder() + "/Crates").listFiles()) {

            // The file name serves as both path and name. "RoundCrate.yml" registers as
            // "RoundCrate". Every ".yml" in the name is removed, not just the suffix.
            SimpleConfig cf = new SimpleConfig("Crates/" + file.getName(), false, false);
            // A file without Animation is never passed to addCrate or put in CrateNames. Only a
            // message is added to Errors.
            if (cf.contains("Animation")) {

                CrateNames.add(file.getName().replace(".yml", ""));

                Crate cr = new Crate(file.getName().replace(".yml", ""), cf, instance);
                MonthlyCrate.getCratesHandler().addCrate(cr);
                Crates.put(file.getName().replace(".yml", ""), cr.getCrateItem().getItem());
            } else {
                Errors.add("The file'" + file.getName() + "' in the Crates folder doesn't contain the Animation value and thus has been ");
            }
        }

        /**
         * Add Pouches
         */
        for (File file : new File(getInstance().getDataFolder() + "/Pouches").listFiles()) {
            // Pouches have no required key. Every file in the folder is registered.
            PoucheNames.add(file.getName().replace(".yml", ""));
            Pouch p = new Pouch(file.getName().replace(".yml", ""), new SimpleConfig("Pouches/" + file.getName(), false, false), instance);
            MonthlyCrate.getPouchHandler().addPouch(p);
            Pouches.put(file.getName().replace(".yml", ""), p.getPouch().getItem());
        }


        // Built as a separate list so that removeAll and the later write-back act on this copy.
        List<String> locations = new ArrayList<>(LocationConfig.getStringList("locations"));
        List<String> unfoundLocations = new ArrayList<>();
        for (String crateloc : locations) {

            double x = 0;
            double y = 0;
            double z = 0;
            String world = null;
            String crateName = null;

            // An entry looks like "x=10.5,y=64,z=-3,crate=RoundCrate,world=world". Unknown keys
            // are ignored. A missing coordinate stays 0, and a missing crate or world stays null.
            for (String wholeLocationInfo : crateloc.split(",")) {
                String[] splitWholeInfo = wholeLocationInfo.split("=");
                switch (splitWholeInfo[0]) {
                    case "x":
                        x = Double.parseDouble(splitWholeInfo[1]);
                        break;
                    case "y":
                        y = Double.parseDouble(splitWholeInfo[1]);
                        break;
                    case "z":
                        z = Double.parseDouble(splitWholeInfo[1]);
                        break;
                    case "crate":
                        crateName = splitWholeInfo[1];
                        break;
                    case "world":
                        world = splitWholeInfo[1];
                        break;
                }

            }

            Crate crate = getCratesHandler().getCrate(crateName);
            // An entry whose crate is not registered is collected here and removed from the file
            // below.
            if(crate == null) {
                unfoundLocations.add(crateloc);
                continue;
            }
            boolean hasWorldLoaded = false;
            for (World w : Bukkit.getWorlds()) {
                if (w.getName().equals(world)) {
                    hasWorldLoaded = true;
                }
            }
            // A world that is not loaded gets one attempt through createWorld. Any exception is
            // swallowed, and the world list is checked again by name.
            if (hasWorldLoaded == false) {
                try {
                    getInstance().getServer().createWorld(new WorldCreator(world));
                    for (World w : Bukkit.getWorlds()) {
                        if (w.getName().equals(world)) {
                            hasWorldLoaded = true;
                        }
                    }
                } catch (Exception e) {
                }
                // An entry whose world still cannot be found is skipped for this run. It is not
                // added to unfoundLocations, so it stays in the file.
                if (hasWorldLoaded == false) {
                    getInstance().getLogger().warning("Crate World was not found (" + world + ")");
                    continue;
                }

            }

            // getWorld is non-null here, because a world with this name was found in the loaded
            // list.
            Location loc = new Location(Bukkit.getWorld(world), x, y, z);
            crate.getPlacedLocations().add(loc);
            // The location handler receives the raw entry string, not the parsed values.
            getLocationHandler().addLocation(new LocationConfigInfo(crateloc));


        }

        // Only entries with an unknown crate are dropped. Entries skipped for a missing world are
        // written back unchanged.
        locations.removeAll(unfoundLocations);

        LocationConfig.set("locations", locations);
        LocationConfig.save();
    }

    /**
     * Loads each player's stored virtual key counts into PlayerData. Entries with a zero count are
     * deleted from the file. It reads CrateNames, so run it after registerCrateInfo.
     */
    public void setIds() {
        List<String> names = new ArrayList<>();
        // Without a virtualKeys section the method returns early, before the save.
        if (VirtualKeysConfig.isSet("virtualKeys") || VirtualKeysConfig.contains("virtualKeys")) {
            for (String name : VirtualKeysConfig.getConfigurationSection("virtualKeys").getKeys(false)) {
                // The scan stops at the first key that contains a dot. That key and every key
                // after it are not loaded.
                if (name.contains(".")) break;
                names.add(name);
            }
        } else return;
        for (String playerName : names) {
            PlayerData playerData = playerDataManager.getPlayerData(playerName);
            // Only crates present in CrateNames are read. Keys for other crates stay in the file
            // untouched.
            for (String crateName : CrateNames) {
                if (VirtualKeysConfig.getConfigurationSection("virtualKeys." + playerName).getKeys(false).contains(crateName)) {
                    int amount = VirtualKeysConfig.getInt("virtualKeys." + playerName + "." + crateName);
                    // A zero count is removed by setting the path to null and is not put into
                    // PlayerData.
                    if (amount == 0) {
                        VirtualKeysConfig.set("virtualKeys." + playerName + "." + crateName, null);
                        continue;
                    }
                    playerData.setKeyAmount(crateName,amount);
                }
            }
        }

        // Saved once after all players, which writes out any zero-count removals.
        VirtualKeysConfig.save();
    }


}
