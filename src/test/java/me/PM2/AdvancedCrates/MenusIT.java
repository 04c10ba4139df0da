/*
 * Integration tests of the plugin's inventory menus: the crate editor opened by ac config, the
 * rewards preview and the reroll menu shown after an opening. Each test writes any crate YAML it
 * needs with crate() before starting a StandInServer, then drives the menus by slot clicks, chat
 * input and closing, and reads them back through the menu and inv lines. The editor tests work on
 * the InstantCrate file present after startup and check both the saved YAML and a fresh preview
 * after a reload.
 */
package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenusIT {
    @TempDir
    Path folder;

    /**
     * Every test calls this before constructing the server, so the crate file is already in the
     * Crates folder when the server boots.
     */
    private void crate(String name, String yaml) throws Exception {
        Path dir = Files.createDirectories(folder.resolve("plugins/AdvancedCrates/Crates"));
        Files.writeString(dir.resolve(name + ".yml"), yaml);
    }

    /**
     * One certain prize of 3 diamonds plus a single reroll gated by the lucky.reroll permission;
     * NoPermLore is the text shown to players who lack it.
     */
    private static final String LUCKY = "Animation: NoAnimation\nSize: 1\nPrizes:\n  a:\n    Material: DIAMOND\n    Amount: 3\n"
            + "    Chance: 100\n    GiveConfiguratedItem: true\nRerollSettings:\n  RerollEnabled: true\n  Rerolls:\n    one:\n"
            + "      Permission: lucky.reroll\n      Amount: 1\n      NoPermLore: Rank up to reroll\n";

    @Test
    void editorChangesSizeByChatAddsDroppedRewardAndSaves() throws Exception {
        try (StandInServer server = new StandInServer(folder)) {
            // Steve holds 5 diamonds; the three clicks on slot 11 reach the Size setting, which
            // then takes his next chat line as input.
            server.run("join Steve op", "join Alex", "hold Steve DIAMOND 5", "cmd Steve ac config", "slot Steve 11",
                    "slot Steve 11", "slot Steve 11");
            // Steve's 5 is used as input: the chat message is cancelled so Alex's chat log never
            // shows it, and the Size item now reads 5.
            String chat = server.run("chat Steve 5", "wait 1", "menu Steve", "chatlog Alex");
            assertTrue(chat.contains("The chat message was cancelled"), chat);
            assertFalse(chat.contains("<Steve> 5"), chat);
            assertTrue(chat.contains("name=\"Size\" lore=[Current Value: 5]"), chat);
            // These clicks add the held diamonds as a reward and save, so the file must then hold
            // Size: 5 and a diamond prize entry.
            server.run("slot Steve 16", "slot Steve 81", "slot Steve 20", "slot Steve 52", "slot Steve 8");
            String file = Files.readString(server.dataFile("Crates/InstantCrate.yml").toPath());
            assertTrue(file.contains("Size: 5") && file.contains("diamond:"), file);
            // A reload followed by a preview proves the saved file loads back, with the new reward
            // in slot 3 at the held amount of 5.
            String preview = server.run("close Steve", "cmd Steve ac reload", "cmd Steve ac rewards InstantCrate", "menu Steve");
            assertTrue(preview.contains("3: DIAMOND x5"), preview);
        }
    }

    @Test
    void inputAsksAgainForNoNumberAndCancelKeepsValue() throws Exception {
        try (StandInServer server = new StandInServer(folder)) {
            server.run("join Steve op", "cmd Steve ac config", "slot Steve 11", "slot Steve 11", "slot Steve 11");
            // abc is not a whole number, so the prompt repeats; cancel ends the input, and Size
            // keeps its value of 1.
            String out = server.run("chat Steve abc", "wait 1", "chat Steve cancel", "wait 1", "menu Steve");
            assertTrue(out.contains("Please type a whole number"), out);
            assertTrue(out.contains("name=\"Size\" lore=[Current Value: 1]"), out);
        }
    }

    @Test
    void menuItemsStayAndDragAndDropExitGivesItemsBack() throws Exception {
        try (StandInServer server = new StandInServer(folder)) {
            // Clicking and shift-clicking items in the editor and the preview must leave Steve's
            // inventory without any menu item.
            String out = server.run("join Steve op", "cmd Steve ac config", "slot Steve 11", "slot Steve 11",
                    "slot Steve 15", "close Steve", "cmd Steve ac rewards InstantCrate", "slot Steve 0 shift", "slot Steve 1", "close Steve", "inv Steve");
            // Only the text after the held-slot header is checked, where any numbered item line
            // would mean a menu item left the menu.
            assertFalse(out.substring(out.indexOf("(held slot")).matches("(?s).*\\d: \\w+ x\\d.*"), out);
            // Gold dropped into editor slot 5 shows there in the menu, and leaving through slot 53
            // returns it to Steve's held slot 0.
            out = server.run("hold Steve GOLD_INGOT 2", "cmd Steve ac config", "slot Steve 11", "slot Steve 11",
                    "slot Steve 16", "slot Steve 81", "slot Steve 5", "menu Steve", "slot Steve 53", "inv Steve");
            assertTrue(out.contains("  5: GOLD_INGOT x2") && out.contains("(held slot 0):\n  0: GOLD_INGOT x2"), out);
        }
    }

    @Test
    void previewPagesThroughRewardsBeyondOnePage() throws Exception {
        // IN_ORDER_MULTIPAGE with 50 stone rewards, where reward i has amount i, so each slot's
        // stack size shows which reward it holds.
        StringBuilder yaml = new StringBuilder("Animation: NoAnimation\nPreviewMenu:\n  Type: IN_ORDER_MULTIPAGE\nPrizes:\n");
        for (int i = 1; i <= 50; i++) {
            yaml.append("  r").append(i).append(":\n    Material: STONE\n    Amount: ").append(i).append("\n    Chance: 1\n");
        }
        crate("Big", yaml.toString());
        try (StandInServer server = new StandInServer(folder)) {
            String first = server.run("join Steve op", "cmd Steve ac rewards Big", "menu Steve");
            // Page one fills slots 0 to 44 with rewards 1 to 45 and puts Next Page in 53; page two
            // holds the other 50-45=5 in slots 0 to 4 of an 18-slot menu, with Previous Page at 9.
            assertTrue(first.contains("44: STONE x45\n  53: ARROW x1 name=\"Next Page\""), first);
            String second = server.run("slot Steve 53", "menu Steve");
            assertTrue(second.contains("(18 slots)") && second.contains("4: STONE x50\n  9: ARROW x1 name=\"Previous Page\""), second);
            // Previous Page returns to the first page, whose slot 0 holds reward 1.
            assertTrue(server.run("slot Steve 9", "menu Steve").contains("0: STONE x1\n"));
        }
    }

    @Test
    void previewLayoutFollowsPreviewMenuType() throws Exception {
        // Chances of 10, 60 and 30 make the high-to-low order EMERALD, COAL, DIAMOND in slots 0, 1
        // and 2.
        String prizes = "Animation: NoAnimation\nPrizes:\n  a:\n    Material: DIAMOND\n    Chance: 10\n  b:\n    Material: EMERALD\n"
                + "    Chance: 60\n  c:\n    Material: COAL\n    Chance: 30\nPreviewMenu:\n";
        crate("Sorted", prizes + "  Type: SORTED_HIGH_TO_LOW\n");
        // PreviewSize 9 with 10 rewards yields a 9-slot menu whose last slot, 8, is still filled.
        StringBuilder small = new StringBuilder("Animation: NoAnimation\nPreviewSize: 9\nPrizes:\n");
        for (int i = 1; i <= 10; i++) {
            small.append("  s").append(i).append(": {Material: STONE, Amount: ").append(i).append(", Chance: 1}\n");
        }
        crate("Small", small.toString());
        // CUSTOM layout: page 1 has one row with prize a at slot 4 and the next-page item n at
        // slot 8; page 2 has two rows with prize b at slot 13, reached by clicking slot 8.
        crate("Shop", prizes + "  Type: CUSTOM\n  CustomDisplay:\n    NextPageItem: n\n    Items:\n      n:\n        Material: ARROW\n"
                + "    Pages:\n      '1':\n        Rows: 1\n        Slots:\n          '4': a\n          '8': n\n"
                + "      '2':\n        Rows: 2\n        Slots:\n          '13': b\n");
        try (StandInServer server = new StandInServer(folder)) {
            String sorted = server.run("join Steve op", "cmd Steve ac rewards Sorted", "menu Steve", "close Steve");
            assertTrue(sorted.matches("(?s).*0: EMERALD.*\n  1: COAL.*\n  2: DIAMOND.*"), sorted);
            String preview = server.run("cmd Steve ac rewards Small", "menu Steve", "close Steve");
            assertTrue(preview.contains("(9 slots)") && preview.contains("  8: STONE x"), preview);
            String custom = server.run("cmd Steve ac rewards Shop", "menu Steve", "slot Steve 8", "menu Steve");
            assertTrue(custom.contains("4: DIAMOND x1\n  8: ARROW x1\n"), custom);
            assertTrue(custom.contains("(18 slots), cursor: nothing\n  13: EMERALD x1\n"), custom);
        }
    }

    @Test
    void rerollOnceThenCollectGivesTheNewRollOnly() throws Exception {
        crate("Lucky", LUCKY);
        try (StandInServer server = new StandInServer(folder)) {
            // Slot 6 rerolls once, after which the button reads Not available since the only
            // reroll is used; slot 2 then collects, and Steve must hold just the single stack of 3
            // diamonds.
            String out = server.run("join Steve op", "cmd Steve ac open Steve Lucky", "wait 1", "slot Steve 6", "wait 1",
                    "menu Steve", "slot Steve 2", "inv Steve");
            assertTrue(out.contains("Reroll prize\" lore=[Click to roll again for a, chance of a different prize, , Not available]"), out);
            assertTrue(out.contains("(held slot 0):\n  0: DIAMOND x3\n"), out);
        }
    }

    @Test
    void rerollNeedsPermissionAndClosingTheMenuCollects() throws Exception {
        crate("Lucky", LUCKY);
        try (StandInServer server = new StandInServer(folder)) {
            // Alex has no op and no lucky.reroll, so slot 6 only shows NoPermLore in the Collect
            // prize? menu, and closing that menu still hands over the prize.
            String out = server.run("join Alex", "ac open Alex Lucky", "wait 1", "slot Alex 6", "menu Alex");
            assertTrue(out.contains("Menu \"Collect prize?\"") && out.contains("Rank up to reroll"), out);
            assertTrue(server.run("close Alex", "wait 1", "inv Alex").contains("0: DIAMOND x3\n"));
        }
    }
}
