package me.PM2.AdvancedCrates;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.files.FileHandler;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin main class. It holds the lazily filled message maps and moves crates from a sibling
 * AdvancedMonthlyCrates config.yml into one file per crate under Crates/.
 */
public class MonthlyCrate extends JavaPlugin {

    private HashMap<String, String> messages = new HashMap<String, String>();
    private HashMap<String, List<String>> messagesList = new HashMap<String, List<String>>();

    public static FileHandler PouchConfig;
    /**
     * Looks for pouches.yml inside a sibling plugin folder named AdvancedMonthlyCrates. Both name
     * matches ignore case.
     */
    public void setPouchFile() {
        File file = null;
        for (File folder : MonthlyCrate.getInstance().getDataFolder().getParentFile().listFiles()) {
            if (folder.getName().equalsIgnoreCase("AdvancedMonthlyCrates")) {
                for (File f : folder.listFiles()) {
                    if (f.getName().equalsIgnoreCase("pouches.yml")) {
                        file = f;
                        break;
                    }
                }
                // Only the first folder whose name matches is searched. If it lacks the file, the
                // search ends with no file.
                break;
            }
        }
        // When no file is found, PouchConfig is left unchanged, which is null if it was never set.
        if (file == null) return;
        PouchConfig = new FileHandler(this, file, true, true);
    }

    /**
     * Reads the sibling AdvancedMonthlyCrates config.yml and writes each crate under Crates into
     * its own Crates/<name>.yml. Only keys that are set in the source are copied, except the fixed
     * defaults noted below.
     */
    public void convertConfigToUpdatedFile() {
        File file = null;
        for (File folder : MonthlyCrate.getInstance().getDataFolder().getParentFile().listFiles()) {
            if (folder.getName().equalsIgnoreCase("AdvancedMonthlyCrates")) {
                for (File f : folder.listFiles()) {
                    if (f.getName().equalsIgnoreCase("config.yml")) {
                        file = f;
                        break;
                    }
                }
                break;
            }
        }
        if (file == null) return;
        SimpleConfig config = new SimpleConfig(file);
        List<String> crateNames = new ArrayList<>();
        // These checks keep a config without a Crates section from failing. Such a config converts
        // nothing.
        if (config.contains("Crates") && config.getConfigurationSection("Crates") != null && config.getConfigurationSection("Crates").getKeys(false) != null) {
            for (String crate : config.getConfigurationSection("Crates").getKeys(false)) {
                // A key containing a dot stops the whole scan instead of skipping that key, so
                // crates listed after it are not converted.
                if (crate.contains(".")) break;
                crateNames.add(crate);
            }
        }
        for (String crateName : crateNames) {
            // Crates with any of these names are never converted. The match is case-sensitive, so
            // a differently cased name is still converted.
            List<String> oldCratesList = new LinkedList<>(Arrays.asList("ContrabandCrate", "CosmicCrate", "DisplayCrate", "InstantCrate", "PyramidCrate", "Round2Crate", "RoundCrate", "AirStrike", "Breakout", "Knight", "MeteorShower", "Minion", "Quick", "Reveal", "Split", "YinYang"));
            // This line is printed before the skip check, so a skipped crate logs both this line
            // and the cancellation line.
            System.out.println("Converting crate " + crateName + " from AdvancedMonthlyCrates folder to AdvancedCrates/Crates folder");
            if (oldCratesList.contains(crateName)) {
                System.out.println("Conversion of crate " + crateName + " cancelled as a crate with that name already exists.");
                continue;
            }
            List<String> prizeSlots = new ArrayList<>();
            // Prize keys follow the same rule as crate names: collection stops at the first key
            // containing a dot.
            for (String prize : config.getConfigurationSection("Crates." + crateName + ".Prizes").getKeys(false)) {
                if (prize.contains(".")) break;
                prizeSlots.add(prize);
            }
            List<String> bestPrizeSlots = new ArrayList<>();
            // BestPrizes and GuaranteedPrizes are optional. When they are missing, their slot
            // lists stay empty and their loops do nothing.
            if (config.isSet("Crates." + crateName + ".BestPrizes")) {
                for (String prize : config.getConfigurationSection("Crates." + crateName + ".BestPrizes").getKeys(false)) {
                    if (prize.contains(".")) break;
                    bestPrizeSlots.add(prize);
                }
            }
            List<String> guarPrizeSlots = new ArrayList<>();
            if (config.isSet("Crates." + crateName + ".GuaranteedPrizes")) {
                for (String prize : config.getConfigurationSection("Crates." + crateName + ".GuaranteedPrizes").getKeys(false)) {
                    if (prize.contains(".")) break;
                    guarPrizeSlots.add(prize);
                }
            }
            SimpleConfig crateFile = new SimpleConfig("Crates/" + crateName + ".yml", false, false);
            if (config.isSet("Crates." + crateName + ".Animation")) crateFile.set("Animation", config.getString("Crates." + crateName + ".Animation"));
            // The source key Item becomes Material in the crate file. The same rename applies to
            // every prize below.
            if (config.isSet("Crates." + crateName + ".Item")) crateFile.set("Material", config.getString("Crates." + crateName + ".Item"));
            if (config.isSet("Crates." + crateName + ".DisplayStand")) crateFile.set("DisplayStand", config.getString("Crates." + crateName + ".DisplayStand"));
            // The old spelling OnlyPlacable is renamed to OnlyPlaceable. When both are present in
            // the source, the old spelling wins. The old key is cleared in the target so only the
            // new spelling remains.
            if (config.isSet("Crates." + crateName + ".OnlyPlacable")) {
                crateFile.set("OnlyPlacable", null);
                crateFile.set("OnlyPlaceable", config.getBoolean("Crates." + crateName + ".OnlyPlacable"));
            }
            else if (config.isSet("Crates." + crateName + ".OnlyPlaceable")) crateFile.set("OnlyPlaceable", config.getBoolean("Crates." + crateName + ".OnlyPlaceable"));
            if (config.isSet("Crates." + crateName + ".RewardsDontRepeat")) crateFile.set("RewardsDontRepeat", config.getBoolean("Crates." + crateName + ".RewardsDontRepeat"));
            if (config.isSet("Crates." + crateName + ".Enchanted")) crateFile.set("Enchanted", config.getBoolean("Crates." + crateName + ".Enchanted"));
            if (config.isSet("Crates." + crateName + ".MysteryItems")) crateFile.set("MysteryItems", config.getBoolean("Crates." + crateName + ".MysteryItems"));
            if (config.isSet("Crates." + crateName + ".Name")) crateFile.set("Name", config.getString("Crates." + crateName + ".Name"));
            if (config.isSet("Crates." + crateName + ".CommandOnCratePlace")) crateFile.set("CommandOnCratePlace", config.getStringList("Crates." + crateName + ".CommandOnCratePlace"));
            if (config.isSet("Crates." + crateName + ".MessagesToPlayer")) crateFile.set("MessagesToPlayer", config.getStringList("Crates." + crateName + ".MessagesToPlayer"));
            if (config.isSet("Crates." + crateName + ".RewardHologram")) crateFile.set("RewardHologram", config.getStringList("Crates." + crateName + ".RewardHologram"));
            if (config.isSet("Crates." + crateName + ".Final_Message")) crateFile.set("Final_Message", config.getStringList("Crates." + crateName + ".Final_Message"));
            if (config.isSet("Crates." + crateName + ".Size")) crateFile.set("Size", config.getInt("Crates." + crateName + ".Size"));
            if (config.isSet("Crates." + crateName + ".Radius")) crateFile.set("Radius", config.getInt("Crates." + crateName + ".Radius"));
            if (config.isSet("Crates." + crateName + ".PrizeSize")) crateFile.set("PrizeSize", config.getInt("Crates." + crateName + ".PrizeSize"));
            if (config.isSet("Crates." + crateName + ".Lores")) crateFile.set("Lores", config.getStringList("Crates." + crateName + ".Lores"));
            for (String rang : prizeSlots) {
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Item")) crateFile.set("Prizes." + rang + ".Material", config.getString("Crates." + crateName + ".Prizes." + rang + ".Item"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Base64Texture")) crateFile.set("Prizes." + rang + ".Base64Texture", config.getString("Crates." + crateName + ".Prizes." + rang + ".Base64Texture"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".CustomModelData")) crateFile.set("Prizes." + rang + ".CustomModelData", config.getInt("Crates." + crateName + ".Prizes." + rang + ".CustomModelData"));
                // A prize's Enchanted becomes Glow. The crate-level Enchanted keeps its name.
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Enchanted")) crateFile.set("Prizes." + rang + ".Glow", config.getBoolean("Crates." + crateName + ".Prizes." + rang + ".Enchanted"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Name")) crateFile.set("Prizes." + rang + ".Name", config.getString("Crates." + crateName + ".Prizes." + rang + ".Name"));
                // Enchantments, Lores and NBTtags are always written as empty lists, and
                // GiveConfiguratedItem as false. Source values under these keys are not carried
                // over, and any existing target values are overwritten.
                crateFile.set("Prizes." + rang + ".Enchantments", new ArrayList<>());
                crateFile.set("Prizes." + rang + ".Lores", new ArrayList<>());
                crateFile.set("Prizes." + rang + ".NBTtags", new ArrayList<>());
                crateFile.set("Prizes." + rang + ".GiveConfiguratedItem", false);
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Permission")) crateFile.set("Prizes." + rang + ".Permission", config.getString("Crates." + crateName + ".Prizes." + rang + ".Permission"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Damage")) crateFile.set("Prizes." + rang + ".Damage", config.getInt("Crates." + crateName + ".Prizes." + rang + ".Damage"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Amount")) crateFile.set("Prizes." + rang + ".Amount", config.getInt("Crates." + crateName + ".Prizes." + rang + ".Amount"));
                // RandomNumberMin and RandomNumberMax are read as long, so values beyond int range
                // survive the copy.
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".RandomNumberMin")) crateFile.set("Prizes." + rang + ".RandomNumberMin", config.getLong("Crates." + crateName + ".Prizes." + rang + ".RandomNumberMin"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".RandomNumberMax")) crateFile.set("Prizes." + rang + ".RandomNumberMax", config.getLong("Crates." + crateName + ".Prizes." + rang + ".RandomNumberMax"));
                // Commands is always present in the output, as an empty list when the source has
                // none.
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Commands")) crateFile.set("Prizes." + rang + ".Commands", config.getStringList("Crates." + crateName + ".Prizes." + rang + ".Commands"));
                else crateFile.set("Prizes." + rang + ".Commands", new ArrayList<>());
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".BlacklistedPerms")) crateFile.set("Prizes." + rang + ".BlacklistedPerms", config.getStringList("Crates." + crateName + ".Prizes." + rang + ".BlacklistedPerms"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".MessagesToPlayer")) crateFile.set("Prizes." + rang + ".MessagesToPlayer", config.getStringList("Crates." + crateName + ".Prizes." + rang + ".MessagesToPlayer"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".BroadcastMessagesToPlayers")) crateFile.set("Prizes." + rang + ".BroadcastMessagesToPlayers", config.getStringList("Crates." + crateName + ".Prizes." + rang + ".BroadcastMessagesToPlayers"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Chance")) crateFile.set("Prizes." + rang + ".Chance", config.getInt("Crates." + crateName + ".Prizes." + rang + ".Chance"));
            }
            // Best prizes keep their own BestPrizes section and get the same key renames and fixed
            // defaults as regular prizes.
            for (String rang : bestPrizeSlots) {
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Item")) crateFile.set("BestPrizes." + rang + ".Material", config.getString("Crates." + crateName + ".BestPrizes." + rang + ".Item"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Base64Texture")) crateFile.set("BestPrizes." + rang + ".Base64Texture", config.getString("Crates." + crateName + ".BestPrizes." + rang + ".Base64Texture"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".CustomModelData")) crateFile.set("BestPrizes." + rang + ".CustomModelData", config.getInt("Crates." + crateName + ".BestPrizes." + rang + ".CustomModelData"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Enchanted")) crateFile.set("BestPrizes." + rang + ".Glow", config.getBoolean("Crates." + crateName + ".BestPrizes." + rang + ".Enchanted"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Name")) crateFile.set("BestPrizes." + rang + ".Name", config.getString("Crates." + crateName + ".BestPrizes." + rang + ".Name"));
                crateFile.set("BestPrizes." + rang + ".Enchantments", new ArrayList<>());
                crateFile.set("BestPrizes." + rang + ".Lores", new ArrayList<>());
                crateFile.set("BestPrizes." + rang + ".NBTtags", new ArrayList<>());
                crateFile.set("BestPrizes." + rang + ".GiveConfiguratedItem", false);
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Permission")) crateFile.set("BestPrizes." + rang + ".Permission", config.getString("Crates." + crateName + ".BestPrizes." + rang + ".Permission"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Damage")) crateFile.set("BestPrizes." + rang + ".Damage", config.getInt("Crates." + crateName + ".BestPrizes." + rang + ".Damage"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Amount")) crateFile.set("BestPrizes." + rang + ".Amount", config.getInt("Crates." + crateName + ".BestPrizes." + rang + ".Amount"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".RandomNumberMin")) crateFile.set("BestPrizes." + rang + ".RandomNumberMin", config.getLong("Crates." + crateName + ".BestPrizes." + rang + ".RandomNumberMin"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".RandomNumberMax")) crateFile.set("BestPrizes." + rang + ".RandomNumberMax", config.getLong("Crates." + crateName + ".BestPrizes." + rang + ".RandomNumberMax"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Commands")) crateFile.set("BestPrizes." + rang + ".Commands", config.getStringList("Crates." + crateName + ".BestPrizes." + rang + ".Commands"));
                else crateFile.set("BestPrizes." + rang + ".Commands", new ArrayList<>());
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".BlacklistedPerms")) crateFile.set("BestPrizes." + rang + ".BlacklistedPerms", config.getStringList("Crates." + crateName + ".BestPrizes." + rang + ".BlacklistedPerms"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".MessagesToPlayer")) crateFile.set("BestPrizes." + rang + ".MessagesToPlayer", config.getStringList("Crates." + crateName + ".BestPrizes." + rang + ".MessagesToPlayer"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".BroadcastMessagesToPlayers")) crateFile.set("BestPrizes." + rang + ".BroadcastMessagesToPlayers", config.getStringList("Crates." + crateName + ".BestPrizes." + rang + ".BroadcastMessagesToPlayers"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Chance")) crateFile.set("BestPrizes." + rang + ".Chance", config.getInt("Crates." + crateName + ".BestPrizes." + rang + ".Chance"));
            }
            // Guaranteed prizes are written into the regular prize list with zero chance
            for (String rang : guarPrizeSlots) {
                // Guaranteed prizes go into the same Prizes section, keyed by their own slot key.
                // Because this loop runs after the regular prize loop, a guaranteed slot with the
                // same key as a regular prize overwrites the fields set here. Fields set only by
                // the regular prize, such as a Base64Texture, are kept. Without a source Item,
                // Material defaults to Stone.
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Item")) crateFile.set("Prizes." + rang + ".Material", config.getString("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Item"));
                else crateFile.set("Prizes." + rang + ".Material", "Stone");
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Base64Texture")) crateFile.set("Prizes." + rang + ".Base64Texture", config.getString("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Base64Texture"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".CustomModelData")) crateFile.set("Prizes." + rang + ".CustomModelData", config.getInt("Crates." + crateName + ".GuaranteedPrizes." + rang + ".CustomModelData"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Enchanted")) crateFile.set("Prizes." + rang + ".Glow", config.getBoolean("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Enchanted"));
                // Without a source Name, the guaranteed prize gets a fixed colour-coded default
                // name.
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Name")) crateFile.set("Prizes." + rang + ".Name", config.getString("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Name"));
                else crateFile.set("Prizes." + rang + ".Name", "&b&lGuaranteed Reward");
                crateFile.set("Prizes." + rang + ".Enchantments", new ArrayList<>());
                crateFile.set("Prizes." + rang + ".Lores", new ArrayList<>());
                crateFile.set("Prizes." + rang + ".NBTtags", new ArrayList<>());
                crateFile.set("Prizes." + rang + ".GiveConfiguratedItem", false);
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Permission")) crateFile.set("Prizes." + rang + ".Permission", config.getString("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Permission"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Damage")) crateFile.set("Prizes." + rang + ".Damage", config.getInt("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Damage"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Amount")) crateFile.set("Prizes." + rang + ".Amount", config.getInt("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Amount"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".RandomNumberMin")) crateFile.set("Prizes." + rang + ".RandomNumberMin", config.getLong("Crates." + crateName + ".GuaranteedPrizes." + rang + ".RandomNumberMin"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".RandomNumberMax")) crateFile.set("Prizes." + rang + ".RandomNumberMax", config.getLong("Crates." + crateName + ".GuaranteedPrizes." + rang + ".RandomNumberMax"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Commands")) crateFile.set("Prizes." + rang + ".Commands", config.getStringList("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Commands"));
                else crateFile.set("Prizes." + rang + ".Commands", new ArrayList<>());
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".BlacklistedPerms")) crateFile.set("Prizes." + rang + ".BlacklistedPerms", config.getStringList("Crates." + crateName + ".GuaranteedPrizes." + rang + ".BlacklistedPerms"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".MessagesToPlayer")) crateFile.set("Prizes." + rang + ".MessagesToPlayer", config.getStringList("Crates." + crateName + ".GuaranteedPrizes." + rang + ".MessagesToPlayer"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".BroadcastMessagesToPlayers")) crateFile.set("Prizes." + rang + ".BroadcastMessagesToPlayers", config.getStringList("Crates." + crateName + ".GuaranteedPrizes." + rang + ".BroadcastMessagesToPlayers"));
                // Any source Chance is ignored. A guaranteed prize is marked by zero chance plus
                // the GuaranteedReward flag.
                crateFile.set("Prizes." + rang + ".Chance", 0);
                crateFile.set("Prizes." + rang + ".GuaranteedReward", true);
            }
            // Each crate file is saved once, after all of its keys have been set.
            crateFile.saveConfig();
        }
    }

    /**
     * An empty map counts as not yet loaded. It is replaced and setMessages is called again, so
     * every call retries while the map stays empty.
     */
    public HashMap<String, String> getMessages() {
        if (messages == null || messages.isEmpty()) {
            messages = new HashMap<>();
            setMessages();
        }
        return messages;
    }

    /**
     * Same lazy rule as getMessages, checked against this map only. Calling one getter does not
     * reset the other map before setMessages runs.
     */
    public HashMap<String, List<String>> getMessagesList() {
        if (messagesList == null || messagesList.isEmpty()) {
            messagesList = new HashMap<>();
            setMessages();
        }
        return messagesList;
    }

}
