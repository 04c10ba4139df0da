/*
 * Tests the config.yml rules on full inventories, physical and virtual keys and holding keys in
 * hand. Each boot writes the two instant crates Box and Vault, whose single prize is three
 * diamonds named Gem, and then the given config.yml. Steve then places a chest at 0 64 3 and binds
 * it to Box, so right clicks on that block try to open Box.
 */
package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config.yml rules on full inventories and keys that giving and opening rest on. */
class InventoryRulesIT {
    @TempDir
    Path folder;

    /**
     * How the prize stack appears in inventory and entity listings.
     */
    private static final String GEM = "DIAMOND x3 name=\"Gem\"";
    /** Fills every slot of Steve's inventory that is still empty. */
    private static final String FILL = "give Steve STONE 2304";

    /** Boots with the instant crates Box (bound to 0 64 3 by Steve) and Vault, and these config.yml lines. */
    private StandInServer boot(String config) throws IOException {
        // Crate files are written before the server starts, so the plugin loads them at boot.
        Path crates = Files.createDirectories(folder.resolve("plugins/AdvancedCrates/Crates"));
        for (String name : new String[]{"Box", "Vault"}) {
            // ShiftInstantlyOpenAll is what lets the sneak clicks below open several keys at once.
            Files.writeString(crates.resolve(name + ".yml"), "Animation: NoAnimation\nMaterial: CHEST\nName: " + name
                    + "\nSize: 1\nShiftInstantlyOpenAll: true\nPrizes:\n  '1': {Material: DIAMOND, Name: Gem, Amount: 3, Chance: 100, GiveConfiguratedItem: true}\n");
        }
        Files.writeString(folder.resolve("plugins/AdvancedCrates/config.yml"), config);
        Files.deleteIfExists(folder.resolve("plugins/AdvancedCrates.jar"));
        StandInServer s = new StandInServer(folder);
        // Steve holds a chest, places it at 0 64 3 and runs ac set Box there, binding that block
        // to Box.
        s.run("join Steve op", "hold Steve CHEST", "place Steve 0 64 3", "cmd Steve ac set Box");
        return s;
    }

    @Test
    void rewardsThatDoNotFitAreDroppedAtThePlayer() throws Exception {
        // With the inventory full after the key is given, the opened prize must appear as an item
        // entity at 0 64 0.
        try (StandInServer s = boot("")) {
            String out = s.run("ac key give Steve Box 2", FILL, "click Steve right 0 64 3", "entities Steve");
            assertTrue(out.contains("ITEM 0.00 64.00 0.00 item=" + GEM), out);
        }
    }

    @Test
    void keysThatDoNotFitBecomeVirtualKeysAndCratesAreDropped() throws Exception {
        try (StandInServer s = boot("")) {
            // Filling first makes both keys become virtual keys (Box: 2), while the Vault crate is
            // dropped as an item and no physical key exists anywhere.
            String out = s.run(FILL, "ac key give Steve Box 2", "ac give Steve Vault 1", "cmd Steve ac virtualkeys", "entities Steve");
            assertTrue(out.contains("[Steve]  - Box: 2") && out.contains("item=CHEST x1 name=\"Vault\""), out);
            assertFalse(out.contains("TRIPWIRE_HOOK"), out);
        }
    }

    @Test
    void withoutVirtualTopUpKeysThatDoNotFitAreDropped() throws Exception {
        // With the top-up turned off, both keys are dropped as one item stack and no virtual key
        // is stored.
        try (StandInServer s = boot("Give_As_Virtualkey_If_Inventory_Full: false\n")) {
            String out = s.run(FILL, "ac key give Steve Box 2", "cmd Steve ac virtualkeys", "entities Steve");
            assertTrue(out.contains("item=TRIPWIRE_HOOK x2 name=\"Box Key\""), out);
            assertTrue(out.contains("You have no virtual keys."), out);
        }
    }

    @Test
    void maxInventoryReachedOpensOnlyWhatFits() throws Exception {
        // Sneaking opens all five keys at once, giving 5 × 3 = 15 diamonds and using every key.
        try (StandInServer s = boot("Max_Inventory_Reached: true\n")) {
            String out = s.run("ac key give Steve Box 5", "click Steve right 0 64 3 sneak", "inv Steve");
            assertTrue(out.contains("DIAMOND x15") && !out.contains("TRIPWIRE_HOOK"), out);
            // After 2048 stone is added, only part of the next five keys is opened: the total
            // becomes 21, which is 15 plus 6 from two keys, and three keys remain.
            out = s.run("ac key give Steve Box 5", "give Steve STONE 2048", "click Steve right 0 64 3 sneak", "inv Steve");
            assertTrue(out.contains("DIAMOND x21") && out.contains("TRIPWIRE_HOOK x3"), out);
            // With every slot full, even a single click is refused, and the counts stay at 21
            // diamonds and three keys.
            out = s.run(FILL, "click Steve right 0 64 3", "inv Steve");
            assertTrue(out.contains("[Steve] Your inventory is too full to open this crate."), out);
            assertTrue(out.contains("DIAMOND x21") && out.contains("TRIPWIRE_HOOK x3"), out);
        }
    }

    @Test
    void mustHoldKeyInHandIgnoresKeysElsewhere() throws Exception {
        try (StandInServer s = boot("Must_Hold_Key_In_Hand: true\n")) {
            // The key is given while slot 1 is selected, and only after slot 0 is selected does
            // the click open Box, so the key is expected in slot 0.
            String out = s.run("hold Steve slot 1", "ac key give Steve Box 1", "click Steve right 0 64 3", "inv Steve");
            assertTrue(out.contains("You need a key to open the Box crate.") && !out.contains(GEM), out);
            assertTrue(s.run("hold Steve slot 0", "click Steve right 0 64 3", "inv Steve").contains(GEM));
        }
    }

    @Test
    void anotherCratesKeyDoesNotOpen() throws Exception {
        try (StandInServer s = boot("")) {
            // A Vault key must not open Box and must stay in the inventory.
            String out = s.run("ac key give Steve Vault 1", "click Steve right 0 64 3", "inv Steve");
            assertTrue(out.contains("You need a key to open the Box crate.") && out.contains("TRIPWIRE_HOOK x1 name=\"Vault Key\""), out);
        }
    }

    @Test
    void disabledVirtualKeysAreNeitherGivenNorSpent() throws Exception {
        try (StandInServer s = boot("")) {
            // The first server stores a virtual key in the temporary folder, which the second boot
            // reuses.
            s.run("ac virtualkey give Steve Box 1");
        }
        // With virtual keys off, the console give is refused, and the key stored by the first run
        // must not open Box.
        try (StandInServer s = boot("VirtualKeys_Enabled: false\n")) {
            String out = s.run("ac virtualkey give Steve Box 1", "click Steve right 0 64 3", "inv Steve");
            assertTrue(out.contains("[console] This feature is disabled in config.yml"), out);
            assertTrue(out.contains("You need a key to open the Box crate.") && !out.contains(GEM), out);
        }
    }

    @Test
    void disabledPhysicalKeysAreNeitherGivenNorSpent() throws Exception {
        try (StandInServer s = boot("PhysicalKeys_Enabled: false\n")) {
            // Steve's give is refused, but the console's give still delivers one key, which must
            // not open Box and must remain in the inventory.
            String out = s.run("cmd Steve ac key give Steve Box 1", "ac key give Steve Box 1", "click Steve right 0 64 3", "inv Steve");
            assertTrue(out.contains("[Steve] Sorry, physical keys are disabled in config.yml."), out);
            assertTrue(out.contains("You need a key to open the Box crate.") && out.contains("TRIPWIRE_HOOK x1") && !out.contains(GEM), out);
        }
    }
}
