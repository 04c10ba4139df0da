/*
 * Integration tests that boot StandInServer on a fresh temporary folder, feed it script lines such
 * as join, cmd, tab, inv and wait, and check the returned text for chat messages, completions and
 * inventory listings. Each server is opened in try-with-resources, so it is closed even when an
 * assertion fails. Lines starting with cmd run as the named player, whose replies carry that name
 * in brackets. Lines without cmd, such as "ac give", run from the console, whose replies the
 * assertions expect on a line of their own.
 */
package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main command's sub-commands, used by an op, a plain player and the console. */
class CommandsIT {
    /**
     * JUnit gives each test a new empty folder, so files written by ship in one test never reach
     * another.
     */
    @TempDir
    Path folder;

    /**
     * Runs the setup lines before returning the server; the caller owns it and must close it.
     */
    private StandInServer boot(String... lines) throws Exception {
        StandInServer server = new StandInServer(folder);
        server.run(lines);
        return server;
    }

    /**
     * Writes under the plugin's data folder, creating missing directories; it is called before
     * boot so the plugin finds the file when it starts.
     */
    private void ship(String file, String text) throws Exception {
        Path path = folder.resolve("plugins/AdvancedCrates/" + file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /**
     * The bare command and "help 2" run in one call, and both checked lines are looked for
     * anywhere in the combined output.
     */
    @Test
    void helpShowsBothPages() throws Exception {
        try (StandInServer s = boot("join Steve op")) {
            String out = s.run("cmd Steve ac", "cmd Steve ac help 2");
            assertTrue(out.contains("[Steve] /ac give <player> <crate> [amount] - Gives a player a crate."), out);
            assertTrue(out.contains("[Steve] /ac addreward <crate> - Adds the item in your hand as a reward."), out);
        }
    }

    /**
     * Each tab line completes its last partial word: sub-commands starting with g, online players
     * starting with A, crates starting with Ro and pouches starting with M. No crate file is
     * written here, so the crate names come from what the plugin sets up in an empty folder.
     * Round2Crate comes before RoundCrate because '2' sorts before 'C'.
     */
    @Test
    void tabCompletesSubCommandsPlayersCratesAndPouches() throws Exception {
        try (StandInServer s = boot("join Steve op", "join Alex")) {
            String out = s.run("tab Steve ac g", "tab Steve ac give A", "tab Steve ac give Alex Ro", "tab Steve ac pouch give Steve M");
            assertTrue(out.contains("Completions: [give, giveall]"), out);
            assertTrue(out.contains("Completions: [Alex]"), out);
            assertTrue(out.contains("Completions: [Round2Crate, RoundCrate, RoundCrateParticles]"), out);
            assertTrue(out.contains("Completions: [MoneyPouch]"), out);
        }
    }

    /**
     * Both the giver's and the receiver's message are checked, and the three crates must form one
     * stack in slot 0.
     */
    @Test
    void giveHandsTheCrateWithBothMessages() throws Exception {
        try (StandInServer s = boot("join Steve op", "join Alex")) {
            String out = s.run("cmd Steve ac give Alex RoundCrate 3", "inv Alex");
            assertTrue(out.contains("[Steve] Steve gave 3x Round Crate."), out);
            assertTrue(out.contains("[Alex] You received 3x Round Crate."), out);
            assertTrue(out.contains("0: CHEST x3 name=\"Round Crate\""), out);
            // A console give with no amount gives one crate, which lands in slot 1 because slot 0
            // already holds the Round Crate stack.
            out = s.run("ac give Alex Knight", "inv Alex");
            assertTrue(out.contains("1: CHEST x1 name=\"Knight Crate\""), out);
        }
    }

    /**
     * Looking for "received" anywhere in the output proves that no one got the usual message.
     */
    @Test
    void sgiveGivesSilently() throws Exception {
        try (StandInServer s = boot("join Steve op")) {
            String out = s.run("cmd Steve ac sgive Steve Knight 2", "inv Steve");
            assertTrue(out.contains("0: CHEST x2 name=\"Knight Crate\""), out);
            assertFalse(out.contains("received"), out);
        }
    }

    @Test
    void giveallReachesEveryPlayer() throws Exception {
        try (StandInServer s = boot("join Steve op", "join Alex")) {
            String out = s.run("cmd Steve ac giveall RoundCrate 2", "inv Steve", "inv Alex");
            assertTrue(out.contains("[Alex] You received 2x Round Crate."), out);
            // indexOf and lastIndexOf differ only when the slot-0 line appears at least twice,
            // once in each player's inventory listing.
            assertTrue(out.indexOf("0: CHEST x2 name=\"Round Crate\"") != out.lastIndexOf("0: CHEST x2 name=\"Round Crate\""), out);
        }
    }

    /**
     * With alts_get_giveall false, Steve, who joined first, still gets the crate, while Alex is
     * refused as an alt. The test therefore relies on both players sharing one address.
     */
    @Test
    void giveallSkipsAltsOfOneAddressWhenSetSo() throws Exception {
        ship("config.yml", "alts_get_giveall: false\n");
        try (StandInServer s = boot("join Steve op", "join Alex")) {
            String out = s.run("ac giveall RoundCrate", "inv Alex");
            assertTrue(out.contains("[Steve] You received 1x Round Crate."), out);
            assertTrue(out.contains("[Alex] This player is an alt account and does not receive crates."), out);
            assertFalse(out.contains("name=\"Round Crate\""), out);
        }
    }

    @Test
    void openGivesTheRewards() throws Exception {
        try (StandInServer s = boot("join Steve op")) {
            String out = s.run("cmd Steve ac open Steve InstantCrate", "wait 2", "inv Steve");
            // The instant crate pays out within 2 ticks, and slot 0 must hold one of its three
            // possible reward stacks.
            assertTrue(out.matches("(?s).*0: (DIAMOND x3|GOLD_INGOT x8|IRON_INGOT x16) .*"), out);
            // Breakout runs once every 2 ticks, so its rewards float until they are given at tick 230
            out = s.run("cmd Steve ac open Steve Breakout", "wait 200", "sees Steve");
            assertTrue(out.contains(" ITEM "), out);
            // These 50 ticks bring the total to 250, past tick 230, so the rewards must be given
            // and no item entity may remain in view.
            out = s.run("wait 50", "sees Steve", "chatlog Steve");
            assertTrue(out.contains("You won") && !out.contains(" ITEM "), out);
        }
    }

    /**
     * The console opens the preview menu for Steve, and slot 2 must show the third reward.
     */
    @Test
    void rewardsOpensThePreviewMenu() throws Exception {
        try (StandInServer s = boot("join Steve op")) {
            String out = s.run("ac rewards Steve InstantCrate", "menu Steve");
            assertTrue(out.contains("Menu \"InstantCrate\""), out);
            assertTrue(out.contains("2: IRON_INGOT x16 name=\"Iron Ingots\""), out);
        }
    }

    /**
     * Broken.yml holds only Material, so errors must report the missing Animation; the expected
     * text, including "file'Broken.yml'" with no space, must match the message exactly.
     */
    @Test
    void errorsListsABrokenCrateFile() throws Exception {
        ship("Crates/Broken.yml", "Material: CHEST\n");
        try (StandInServer s = boot("join Steve op")) {
            String out = s.run("cmd Steve ac errors");
            assertTrue(out.contains("[Steve] The file'Broken.yml' in the Crates folder doesn't contain the Animation"), out);
        }
    }

    /**
     * The crate file is expected to be listed in errors, so both Steve's give and the console's
     * sgive must be refused. No stack with its name may reach the inventory.
     */
    @Test
    void giveAndSgiveRefuseACrateListedInErrors() throws Exception {
        ship("Crates/NoPrizeSize.yml", "Animation: Round2\nMaterial: CHEST\nName: No Prize Size\nSize: 2\n"
                + "Prizes:\n  '1': {Material: DIAMOND, Chance: 100}\n");
        try (StandInServer s = boot("join Steve op")) {
            String out = s.run("cmd Steve ac give Steve NoPrizeSize", "ac sgive Steve NoPrizeSize", "inv Steve");
            // The two spaces after the bracketed name are part of the expected text, so changing
            // the message's spacing breaks this check.
            assertTrue(out.contains("[Steve]  [AC] The crate is not configured properly, please do /ac errors."), out);
            assertTrue(out.contains("\n[AC] The crate is not configured properly, please do /ac errors.\n"), out);
            assertFalse(out.contains("No Prize Size\""), out);
        }
    }

    /**
     * The data file is edited after boot, so only the reload makes the next give use the changed
     * name.
     */
    @Test
    void reloadRereadsCrateFiles() throws Exception {
        try (StandInServer s = boot("join Steve op")) {
            Path file = s.dataFile("Crates/InstantCrate.yml").toPath();
            Files.writeString(file, Files.readString(file).replace("Instant Crate", "Edited Crate"));
            String out = s.run("cmd Steve ac reload", "cmd Steve ac give Steve InstantCrate");
            assertTrue(out.contains("[Steve] [AC] Plugin has been reloaded."), out);
            assertTrue(out.contains("[Steve] You received 1x Edited Crate."), out);
        }
    }

    /**
     * Turning messages off silences the receipt but still delivers the crate; a second toggle
     * restores the message.
     */
    @Test
    void togglemessagesSilencesThePlayer() throws Exception {
        try (StandInServer s = boot("join Steve op")) {
            String out = s.run("cmd Steve ac togglemessages", "cmd Steve ac give Steve Knight", "inv Steve");
            assertTrue(out.contains("[Steve] Messages disabled"), out);
            assertFalse(out.contains("received"), out);
            assertTrue(out.contains("Knight Crate"), out);
            out = s.run("cmd Steve ac togglemessages", "cmd Steve ac give Steve Knight");
            assertTrue(out.contains("[Steve] Messages enabled"), out);
            assertTrue(out.contains("[Steve] You received 1x Knight Crate."), out);
        }
    }

    /**
     * The held sword must show in preview slot 3, after the crate's three existing rewards, and
     * must be written to the crate file on disk.
     */
    @Test
    void addrewardWritesTheHeldItemToTheCrateFile() throws Exception {
        try (StandInServer s = boot("join Steve op", "hold Steve DIAMOND_SWORD")) {
            String out = s.run("cmd Steve ac addreward InstantCrate", "cmd Steve ac rewards InstantCrate", "menu Steve");
            assertTrue(out.contains("[Steve] Added! Remember to update the commands and chance for the reward"), out);
            assertTrue(out.contains("3: DIAMOND_SWORD x1"), out);
            assertTrue(Files.readString(s.dataFile("Crates/InstantCrate.yml").toPath()).contains("Material: DIAMOND_SWORD"));
        }
    }

    @Test
    void plainPlayersAreRefused() throws Exception {
        try (StandInServer s = boot("join Alex")) {
            String out = s.run("cmd Alex ac give Alex RoundCrate", "cmd Alex ac reload", "cmd Alex ac list",
                    "cmd Alex ac rewards RoundCrate", "inv Alex");
            // Splitting with limit -1 yields one piece more than the number of matches, so a
            // length of 4 means exactly three of the four commands gave this refusal.
            assertTrue(out.split("\\[Alex] You do not have permission to do that.", -1).length == 4, out);
            // The fourth command answers with this different refusal, and no crate may reach the
            // inventory.
            assertTrue(out.contains("[Alex] Sorry, You Don't Have The Correct Permissions to use This Command."), out);
            assertFalse(out.contains("Round Crate"), out);
        }
    }

    /**
     * Each of the eight commands is expected to give a distinct reply, and no command may end in
     * an internal error.
     */
    @Test
    void wrongArgumentsAreAnswered() throws Exception {
        try (StandInServer s = boot("join Steve op")) {
            String out = s.run("cmd Steve ac give Steve", "cmd Steve ac give Nobody RoundCrate",
                    "cmd Steve ac give Steve NoCrate", "cmd Steve ac rewards NoCrate", "ac give Nobody RoundCrate",
                    "cmd Steve ac open Nobody RoundCrate", "cmd Steve ac open Steve NoCrate", "cmd Steve ac give Steve RoundCrate lots");
            assertTrue(out.contains("[Steve] [AC] Wrong arguments, see /ac help."), out);
            assertTrue(out.contains("[Steve]  [AC] Failed to give the crate, make sure the player is online!"), out);
            assertTrue(out.contains("[Steve]  [AC] That is not a valid crate name! Do /ac list and try again."), out);
            assertTrue(out.contains("[Steve] There is no crate with that name (Crate names are key sensitive)."), out);
            assertTrue(out.contains("\n[AC] Failed to give the crate, make sure the player is online!"), out);
            assertTrue(out.contains("[Steve]  Failed to open the crate for Nobody, couldn't find the player!"), out);
            // Only the last command can produce this line, so an amount that is not a number must
            // still give one crate.
            assertTrue(out.contains("[Steve] You received 1x Round Crate."), out);
            assertFalse(out.contains("internal error"), out);
        }
    }
}
