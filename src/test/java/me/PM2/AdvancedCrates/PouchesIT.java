/*
 * Integration tests of pouches: items that, when used or placed, run an animation and reward
 * commands with a drawn number. Tests write pouch or config YAML with write() before the server
 * starts, then check command replies, inventories, what players see and chat logs.
 */
package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PouchesIT {
    @TempDir
    Path folder;

    /**
     * Resolves the path inside the plugin folder and creates its parent folders, so nested files
     * such as Pouches/ChestPouch.yml can be written before the first boot.
     */
    private void write(String file, String text) throws Exception {
        Path path = folder.resolve("plugins/AdvancedCrates/" + file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    @Test
    void pouchCommandsListAndGive() throws Exception {
        try (StandInServer server = new StandInServer(folder)) {
            // Steve gets 2 Money Pouches by give and one Diamond Pouch by sgive, and giveall hands
            // 3 Exp Pouches to both players; the unknown pouch name is rejected.
            String out = server.run("join Steve op", "join Alex", "cmd Steve ac pouch list",
                    "ac pouch give Steve MoneyPouch 2", "ac pouch sgive Steve DiamondPouch", "ac pouch giveall ExpPouch 3",
                    "ac pouch give Steve NoPouch", "inv Steve", "inv Alex", "chatlog Steve");
            assertTrue(out.contains("Pouch list: ExpPouch, MoneyPouch, DiamondPouch."), out);
            assertTrue(out.contains("Given 2 pouches to Steve!"), out);
            assertTrue(out.contains("That is not a valid pouch name!"), out);
            assertTrue(out.contains("GOLD_NUGGET x2 name=\"Money Pouch\""), out);
            assertTrue(out.contains("DIAMOND x1 name=\"Diamond Pouch\""), out);
            assertTrue(out.contains("[Alex] You received 3x Exp Pouch."), out);
            // sgive gives without the received message, so no such line may appear for the Diamond
            // Pouch.
            assertFalse(out.contains("You received 1x Diamond Pouch"), out);
            // Splitting on the stack text gives one more piece than it has matches, so length - 1
            // counts them: 2, one each for Steve and Alex.
            assertEquals(2, out.split("EXPERIENCE_BOTTLE x3 name=\"Exp Pouch\"").length - 1, out);
        }
    }

    @Test
    void usingDiamondPouchRunsAnimationAndGivesDrawnNumber() throws Exception {
        try (StandInServer server = new StandInServer(folder)) {
            String out = server.run("join Steve op", "ac pouch give Steve DiamondPouch 2", "click Steve right",
                    "click Steve right", "wait 2", "sees Steve", "inv Steve");
            // After 2 ticks the animation's armor stand with a diamond block head is visible.
            assertTrue(out.contains("ARMOR_STAND") && out.contains("head=DIAMOND_BLOCK"), out);
            // the second pouch is too close to the running one and stays in hand
            assertTrue(out.contains("You are too close to another pouch to open DiamondPouch."), out);
            assertTrue(out.contains("DIAMOND x1 name=\"Diamond Pouch\""), out);
            out = server.run("wait 80", "inv Steve", "sees Steve");
            // The title carries the drawn number; it must lie between 1 and 5 and match both the
            // give command output and the diamonds in hand.
            Matcher title = Pattern.compile("\\[title]  \\| \\+(\\d) Diamonds").matcher(out);
            assertTrue(title.find(), out);
            int n = Integer.parseInt(title.group(1));
            assertTrue(n >= 1 && n <= 5, out);
            assertTrue(out.contains("Gave " + n + " [DIAMOND] to Steve") && out.contains("DIAMOND x" + n + "\n"), out);
            assertTrue(out.contains("lightning at"), out);
            // Another 60 ticks later the armor stand is gone.
            assertFalse(server.run("wait 60", "sees Steve").contains("ARMOR_STAND"));
        }
    }

    @Test
    void placedBlockPouchHonoursLocationAndShowsMessagesAndHologram() throws Exception {
        // The pouch may be placed only at 5,64,5, and a minimum and maximum of 3 fix the drawn
        // number at 3, so the reward and hologram are predictable.
        write("Pouches/ChestPouch.yml", "Material: CHEST\nName: Chest Pouch\nLores: ['Owner %player%']\nPouchStand: CHEST\nOnlyPlaceableAt: '5,64,5'\n"
                + "RandomNumberMin: 3\nRandomNumberMax: 3\nRewards: ['give %player% emerald {random_number}']\n"
                + "MessagesToOpener: ['Opening your pouch, %player%!']\nBroadcastMessagesToAll: ['%player% opens a pouch']\n"
                + "EndHologram: ['+{random_number} emeralds']\n");
        try (StandInServer server = new StandInServer(folder)) {
            // Placing at 0 64 3 is refused and the pouch stays in the inventory.
            String out = server.run("join Steve op", "join Alex", "ac pouch give Steve ChestPouch", "place Steve 0 64 3", "inv Steve");
            assertTrue(out.contains("This pouch cannot be placed here.") && out.contains("CHEST x1 name=\"Chest Pouch\""), out);
            // After 85 ticks the opener and every other player got their messages, the end
            // hologram reads +3, and the pouch item is replaced by 3 emeralds.
            out = server.run("place Steve 5 64 5", "wait 85", "sees Steve", "inv Steve");
            assertTrue(out.contains("[Steve] Opening your pouch, Steve!") && out.contains("[Alex] Steve opens a pouch"), out);
            assertTrue(out.contains("name=+3 emeralds"), out);
            assertTrue(out.contains("EMERALD x3") && !out.contains("Chest Pouch"), out);
            // %player% in the lore is filled with the receiver when the pouch is given, so Alex's
            // copy reads Owner Alex.
            assertTrue(server.run("ac pouch give Alex ChestPouch", "inv Alex").contains("lore=[Owner Alex]"));
        }
    }

    @Test
    void globalPouchLimitRefusesOpening() throws Exception {
        // A global limit of 0 refuses every opening, so the bottle stays in hand and nothing is
        // spawned.
        write("config.yml", "MonthlyCrates_Global_Pouch_Limit: 0\n");
        try (StandInServer server = new StandInServer(folder)) {
            String out = server.run("join Steve op", "ac pouch give Steve ExpPouch", "click Steve right", "inv Steve", "sees Steve");
            assertTrue(out.contains("Too many pouches are being opened right now, Steve."), out);
            assertTrue(out.contains("EXPERIENCE_BOTTLE x1") && out.contains("sees no packet entities"), out);
        }
    }
}
