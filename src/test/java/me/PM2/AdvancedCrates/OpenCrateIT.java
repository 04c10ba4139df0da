/*
 * Integration tests that boot a StandInServer in a temporary folder with crate X and config.yml
 * written by boot. They drive the server with console lines and assert on the text those lines
 * printed. Each test makes its own server inside try-with-resources, so no opening, key or placed
 * block carries over to another test. The tests cover animations started by right-clicking a block
 * made a crate with "ac set", opening from the hand, the reward preview, blocked commands, and
 * keeping the crate item out of anvils, enchanting tables and chests.
 */
package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Opening a crate without placing it (MonthlyCrate.openCrate) and the guards of MonthlyCrateHitListener. */
class OpenCrateIT {
    /**
     * JUnit gives each test method its own directory, so boot can write plugin files there before
     * the server reads them.
     */
    @TempDir
    Path folder;

    /** Boots with crate X (two draws of 3 "Gem" diamonds) and the given config.yml lines. */
    private StandInServer boot(String animation, String crateLines, String configLines) throws IOException {
        // createDirectories also makes plugins/AdvancedCrates, which the config.yml write below
        // needs.
        Path crates = Files.createDirectories(folder.resolve("plugins/AdvancedCrates/Crates"));
        // With Size 2 and one prize of Amount 3, the two draws leave DIAMOND x6 and fill both
        // {Reward:1} and {Reward:2} with Gem. crateLines goes before Prizes so that extra keys
        // stay at the top level of the YAML.
        Files.writeString(crates.resolve("X.yml"), "Animation: " + animation + "\nMaterial: CHEST\nName: X Crate\nSize: 2\n"
                + "Final_Message:\n- 'You won {Reward:1} and {Reward:2}'\n" + crateLines
                + "Prizes:\n  '1':\n    Material: DIAMOND\n    Name: Gem\n    Amount: 3\n    Chance: 100\n    GiveConfiguratedItem: true\n");
        // configLines is appended after the first key so that tests can add keys such as
        // BlockedCommands or Cant_Drop_Key.
        Files.writeString(folder.resolve("plugins/AdvancedCrates/config.yml"), "How_Far_Shown_Animation: 50\n" + configLines);
        // The server is started only after both files exist, so the plugin loads them at start-up.
        return new StandInServer(folder);
    }

    /** The animations only openCrate starts, reached by right-clicking a location crate with its key. */
    @ParameterizedTest
    @CsvSource({"Dragon, 240", "Galaxy, 300", "Heist, 180", "Phoenix, 120", "Portal, 200", "Storm, 180", "Tornado, 200"})
    void locationCrateAnimationGivesRewardsAndEnds(String animation, int ticks) throws Exception {
        // Empty crate and config lines keep the crate's default rules.
        try (StandInServer server = boot(animation, "", "")) {
            // Steve places stone at 3 64 0, turns it into crate X, receives two keys, and
            // right-clicks the block with one key.
            server.run("join Steve op", "hold Steve STONE", "place Steve 3 64 0", "cmd Steve ac set X", "ac key give Steve X 2",
                    "click Steve right 3 64 0");
            // Twenty ticks in, armor stands must be shown and the crate block must read as air
            // while the animation runs.
            String early = server.run("wait 20", "sees Steve");
            assertTrue(early.contains("ARMOR_STAND"), "animation shows");
            assertTrue(early.contains("block 3 64 0 changed to air"), early);
            // ticks is the animation length from the CSV row. After that many ticks the rewards
            // and final message must be in and the stone block back.
            String end = server.run("wait " + ticks, "inv Steve", "chatlog Steve", "sees Steve");
            assertTrue(end.contains("DIAMOND x6 name=\"Gem\""), end);
            assertTrue(end.contains("You won Gem and Gem"), end);
            assertFalse(end.contains("ARMOR_STAND"), end);
            assertTrue(end.contains("block 3 64 0 changed to stone"), end);
            // Steve had two keys, so after this second click no TRIPWIRE_HOOK may remain and no
            // "already opening" refusal may appear. This shows the first opening released him.
            String again = server.run("click Steve right 3 64 0", "inv Steve", "chatlog Steve");
            assertFalse(again.contains("already opening") || again.contains("TRIPWIRE_HOOK"), again);
        }
    }

    @Test
    void galaxyBlackHoleSwallowsEveryBody() throws Exception {
        try (StandInServer server = boot("Galaxy", "", "")) {
            String out = server.run("join Steve op", "hold Steve STONE", "place Steve 3 64 0", "cmd Steve ac set X", "ac key give Steve X 1",
                    "click Steve right 3 64 0", "wait 262", "sees Steve");
            // At 262 ticks, still short of Galaxy's 300-tick row above, no entity with a head=
            // field may be shown.
            assertFalse(out.contains("head="), out);
        }
    }

    @Test
    void sneakRightClickInTheAirOpensAShiftInstantCrateAtOnce() throws Exception {
        // ShiftInstantlyOpen and OnlyPlaceable: false let the crate open straight from the hand
        // when Bob sneaks.
        try (StandInServer server = boot("Storm", "ShiftInstantlyOpen: true\nOnlyPlaceable: false\n", "")) {
            String out = server.run("join Bob", "ac give Bob X 1", "click Bob right sneak", "wait 15", "inv Bob", "chatlog Bob");
            assertTrue(out.contains("DIAMOND x6") && out.contains("You won Gem and Gem"), out);
            // The crate item itself must be used up, so no CHEST stack may remain.
            assertFalse(out.contains("CHEST x"), out);
        }
    }

    @Test
    void rightClickInTheAirWithOnlyPlaceableCrateSaysSoAndKeepsIt() throws Exception {
        // No crate lines are given here, so a plain right-click in the air is refused.
        try (StandInServer server = boot("Storm", "", "")) {
            String out = server.run("join Bob", "ac give Bob X 1", "click Bob right", "inv Bob");
            assertTrue(out.contains("[Bob] Place the crate on a block to open it.") && out.contains("CHEST x1"), out);
        }
    }

    @Test
    void leftClickWithCrateShowsRewardPreview() throws Exception {
        try (StandInServer server = boot("Storm", "", "")) {
            // A left click opens a menu named after the crate that lists the single prize stack of
            // 3.
            String out = server.run("join Bob", "ac give Bob X 1", "click Bob left", "menu Bob");
            assertTrue(out.contains("Menu \"X\"") && out.contains("DIAMOND x3 name=\"Gem\""), out);
        }
    }

    @Test
    void blockedCommandIsRefusedOnlyWhileOpening() throws Exception {
        // spawn is blocked only while its sender is opening a crate.
        try (StandInServer server = boot("Phoenix", "", "BlockedCommands:\n- spawn\n")) {
            server.run("join Steve op", "join Bob", "hold Steve STONE", "place Steve 3 64 0", "cmd Steve ac set X",
                    "ac key give Bob X 1", "click Bob right 3 64 0");
            assertTrue(server.run("cmd Bob spawn").contains("You cannot use this command while opening a crate."));
            // 140 ticks outlast the 120-tick Phoenix row above, after which spawn must pass the
            // check.
            assertFalse(server.run("wait 140", "cmd Bob spawn").contains("while opening"));
        }
    }

    @Test
    void crateItemStaysOutOfAnvilAndEnchantingTable() throws Exception {
        try (StandInServer server = boot("Storm", "", "")) {
            // The anvil stands at 4 64 0 and the enchanting table at 4 64 2, both placed by Steve
            // for Bob to open.
            server.run("join Steve op", "join Bob", "ac give Bob X 1", "hold Steve ANVIL", "place Steve 4 64 0",
                    "hold Steve ENCHANTING_TABLE", "place Steve 4 64 2");
            // Bob's hotbar slot 0 is raw slot 30 under the anvil's 3 slots, 29 under the table's 2.
            assertTrue(server.run("click Bob right 4 64 0", "slot Bob 30 shift").contains("The click was cancelled"));
            // Bob first closes the anvil, so the second right-click opens the table's own view.
            assertTrue(server.run("close Bob", "click Bob right 4 64 2", "slot Bob 29").contains("The click was cancelled"));
        }
    }

    @Test
    void cantDropKeyKeepsCrateItemOutOfChest() throws Exception {
        // Cant_Drop_Key also governs the crate item. Bob gets four of them and opens Steve's chest
        // at 2 64 0.
        try (StandInServer server = boot("Storm", "", "Cant_Drop_Key: true\n")) {
            server.run("join Steve op", "join Bob", "ac give Bob X 4", "hold Steve CHEST", "place Steve 2 64 0", "click Bob right 2 64 0");
            // Hotbar slot 0 is raw slot 54 under the chest's 27 slots.
            assertTrue(server.run("slot Bob 54 shift").contains("The click was cancelled"));
            // Picking up hotbar slot 0 and then dragging it into the chest must be cancelled too.
            assertTrue(server.run("slot Bob 54", "drag Bob 0 1").contains("The drag was cancelled"));
            // The chest's slot 0 must not hold a CHEST stack after either attempt.
            assertFalse(server.run("menu Bob").contains("  0: CHEST"));
        }
    }
}
