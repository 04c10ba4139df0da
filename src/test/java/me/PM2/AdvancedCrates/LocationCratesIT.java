/*
 * Integration tests that boot a StandInServer in a JUnit temporary folder, drive it with
 * console-style lines such as join, look, click, wait and sees, and assert on the text printed
 * back or on the saved locations.yml. Each test calls boot() to write two crate files before the
 * server starts. Most tests then run SET to bind the block at 0 64 3 to Vault as an operator, and
 * later lines assume that binding and that Steve has joined. The restart test closes one server
 * and boots a second in the same folder, so state carries over only through the files left on
 * disk.
 */
package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crates bound to a block (set/remove), opened with physical or virtual keys; their holograms and previews. */
class LocationCratesIT {
    /**
     * JUnit gives each test a fresh folder, so crates, bindings and virtual keys never carry
     * between tests, only between the two boots of the restart test.
     */
    @TempDir
    Path folder;

    /**
     * Steve joins as operator, places a chest at 0 64 3, looks at it and binds it to Vault; every
     * later click at 0 64 3 relies on this exact block.
     */
    private static final String[] SET = {"join Steve op", "hold Steve CHEST", "place Steve 0 64 3", "look Steve 0 64 3", "cmd Steve ac set Vault"};
    /**
     * Inventory text of the only prize either crate can give: Chance 100 with GiveConfiguratedItem
     * in boot() makes each opening yield exactly this stack, so it can be matched literally.
     */
    private static final String GEM = "DIAMOND x3 name=\"Gem\"";

    /** Boots (or boots again) with Vault (Quick) and Box (NoAnimation): key holograms, spinning preview, one sure reward. */
    private StandInServer boot() throws IOException {
        // createDirectories does nothing when the folder already exists, so a second boot in the
        // same folder just rewrites the crate files.
        Path crates = Files.createDirectories(folder.resolve("plugins/AdvancedCrates/Crates"));
        for (String[] c : new String[][]{{"Vault", "Quick"}, {"Box", "NoAnimation"}}) {
            // The second hologram line carries %virtualkeys_available%, which each viewer sees as
            // their own key count, as the hologram and restart tests check.
            Files.writeString(crates.resolve(c[0] + ".yml"), "Animation: " + c[1] + "\nMaterial: CHEST\nName: " + c[0]
                    + "\nSize: 1\nClosedCrateText: ['" + c[0] + "', 'Keys: %virtualkeys_available%']\nRewardsPreviewItemSpinning: true\n"
                    + "Prizes:\n  '1': {Material: DIAMOND, Name: Gem, Amount: 3, Chance: 100, GiveConfiguratedItem: true}\n");
        }
        // StandInServer copies the jar with Files.copy and no replace option, which throws when
        // the target exists, so removing it first lets boot() run twice in one folder.
        Files.deleteIfExists(folder.resolve("plugins/AdvancedCrates.jar"));
        return new StandInServer(folder);
    }

    /**
     * Returns the raw text of locations.yml, where bound crate blocks are stored, for substring
     * checks.
     */
    private String locations(StandInServer s) throws IOException {
        return Files.readString(s.dataFile("locations.yml").toPath());
    }

    @Test
    void setBindsTheLookedAtBlock() throws Exception {
        try (StandInServer s = boot()) {
            assertTrue(s.run(SET).contains("successfully set this block to be a Vault crate"));
            // Only the prefix up to direction= is checked: coordinates are stored as doubles,
            // followed by the crate name.
            assertTrue(locations(s).contains("world=world,x=0.0,y=64.0,z=3.0,crate=Vault,direction="));
            assertTrue(s.run("cmd Steve ac set Nope").contains("There is no crate with that name"));
            // Alex joins without op, so his attempt to bind the same block is refused, and the
            // file must not gain a Box entry.
            assertTrue(s.run("join Alex", "look Alex 0 64 3", "cmd Alex ac set Box").contains("[Alex] You do not have permission"));
            assertFalse(locations(s).contains("crate=Box"));
        }
    }

    @Test
    void removeUnbindsTheBlockAndClearsWhatFloatsAboveIt() throws Exception {
        try (StandInServer s = boot()) {
            s.run(SET);
            // The first 25-tick wait lets the holograms and preview appear before removal, and the
            // second lets them go; the final remove targets a block that is no longer bound.
            String out = s.run("wait 25", "cmd Steve ac remove", "wait 25", "sees Steve", "cmd Steve ac remove");
            assertTrue(out.contains("Crate has been successfully removed!"));
            assertTrue(out.contains("sees no packet entities"), out);
            assertTrue(out.contains("couldn't find the crate"));
            assertFalse(locations(s).contains("Vault"));
        }
    }

    @Test
    void keyGiveAndGiveallHandOutPhysicalKeys() throws Exception {
        try (StandInServer s = boot()) {
            // give adds 2 keys to Steve and giveall adds 1 to every online player, so Steve ends
            // with one stack of 2+1=3 and Alex with 1.
            String out = s.run("join Steve", "join Alex", "ac key give Steve Vault 2", "ac key giveall Vault 1", "inv Steve", "inv Alex");
            assertTrue(out.contains("TRIPWIRE_HOOK x3 name=\"Vault Key\""), out);
            assertTrue(out.contains("TRIPWIRE_HOOK x1 name=\"Vault Key\""), out);
        }
    }

    @Test
    void virtualKeysAreGiftedWithdrawnAndListed() throws Exception {
        try (StandInServer s = boot()) {
            // Steve gets 3, gifts 1 to Alex and withdraws 1 as a key item, leaving 3-1-1=1 virtual
            // key; Alex's balance, read from the console, is the gifted 1.
            String out = s.run("join Steve op", "join Alex", "ac virtualkey give Steve Vault 3", "cmd Steve ac virtualkey gift Alex Vault 1",
                    "cmd Steve ac virtualkey withdraw Vault 1", "cmd Steve ac virtualkeys", "ac virtualkeys Alex", "inv Steve");
            assertTrue(out.contains("[Alex] Steve gifted you 1x Vault key(s)."));
            assertTrue(out.contains("[Steve]  - Vault: 1"), out);
            assertTrue(out.contains("[console]  - Vault: 1"), out);
            assertTrue(out.contains("TRIPWIRE_HOOK x1 name=\"Vault Key\""));
        }
    }

    @Test
    void giftAndWithdrawRefuseMoreThanTheBalance() throws Exception {
        try (StandInServer s = boot()) {
            // With a balance of 1, gifting 2, gifting to an unknown player and withdrawing 2 all
            // fail, so the balance stays 1 and no key item appears.
            String out = s.run("join Steve op", "join Alex", "ac virtualkey give Steve Vault 1", "cmd Steve ac virtualkey gift Alex Vault 2",
                    "cmd Steve ac virtualkey gift Nobody Vault 1", "cmd Steve ac virtualkey withdraw Vault 2", "cmd Steve ac virtualkeys", "inv Steve");
            assertTrue(out.contains("You do not have enough virtual keys to gift."));
            assertTrue(out.contains("The gift failed"));
            assertTrue(out.contains("You don't have enough keys to withdraw."));
            assertTrue(out.contains("[Steve]  - Vault: 1"));
            assertFalse(out.contains("TRIPWIRE_HOOK"));
        }
    }

    @Test
    void physicalKeyOpensTheCrateWithItsAnimation() throws Exception {
        try (StandInServer s = boot()) {
            s.run(SET);
            // The second click comes while the Quick animation is still running and is refused
            // without spending a key, so one of the two keys is left after 80 ticks.
            String out = s.run("ac key give Steve Vault 2", "click Steve right 0 64 3", "click Steve right 0 64 3", "wait 80", "inv Steve");
            assertTrue(out.contains("You are already opening a crate."));
            assertTrue(out.contains("TRIPWIRE_HOOK x1 name=\"Vault Key\""), out);
            assertTrue(out.contains(GEM));
        }
    }

    @Test
    void virtualKeyOpensTheCrate() throws Exception {
        try (StandInServer s = boot()) {
            s.run(SET);
            // Opening with no key item spends a virtual key: 2 given, 1 left after the opening.
            String out = s.run("ac virtualkey give Steve Vault 2", "click Steve right 0 64 3", "wait 80", "inv Steve", "cmd Steve ac virtualkeys");
            assertTrue(out.contains(GEM), out);
            assertTrue(out.contains("[Steve]  - Vault: 1"));
        }
    }

    @Test
    void clickWithoutKeyIsRefused() throws Exception {
        try (StandInServer s = boot()) {
            s.run(SET);
            // Without any key the click is refused, and even after the wait no prize arrives.
            String out = s.run("click Steve right 0 64 3", "wait 80", "inv Steve");
            assertTrue(out.contains("[Steve] You need a key to open the Vault crate."));
            assertFalse(out.contains(GEM));
        }
    }

    @Test
    void keyHologramsShowEachPlayersVirtualKeys() throws Exception {
        try (StandInServer s = boot()) {
            s.run(SET);
            // Holograms sit at the block centre one block up (0 64 3 gives 0.50 65.00 3.50), with
            // the crate name 0.25 higher, and each player sees their own count: Steve 2, Alex 0.
            String steve = s.run("join Alex", "ac virtualkey give Steve Vault 2", "wait 25", "sees Steve");
            assertTrue(steve.contains("0.50 65.00 3.50 name=Keys: 2") && steve.contains("0.50 65.25 3.50 name=Vault"), steve);
            assertTrue(s.run("sees Alex").contains("name=Keys: 0"));
            String out = s.run("click Steve right 0 64 3", "wait 80", "sees Steve");
            assertTrue(out.contains("name=Keys: 1"), out);
        }
    }

    @Test
    void rewardPreviewFloatsAboveTheCrateAndComesBackAfterAnOpening() throws Exception {
        try (StandInServer s = boot()) {
            s.run(SET);
            // The spinning preview item shares the hologram position and has its name hidden.
            assertTrue(s.run("wait 25", "sees Steve").contains("ITEM 0.50 65.00 3.50 nameVisible=false item=DIAMOND x3"));
            // 110 ticks cover the Quick animation and the preview's return; it must come back
            // showing the prize with no exception printed meanwhile.
            String out = s.run("ac key give Steve Vault 1", "click Steve right 0 64 3", "wait 110", "sees Steve");
            assertTrue(out.contains("item=DIAMOND x3") && out.contains("name=Gem"), out);
            assertFalse(out.contains("Exception"), out);
        }
    }

    @Test
    void leftClickShowsTheRewards() throws Exception {
        try (StandInServer s = boot()) {
            s.run(SET);
            // A left click opens the rewards menu titled with the crate name instead of spending a
            // key.
            String out = s.run("click Steve left 0 64 3", "menu Steve");
            assertTrue(out.contains("Menu \"Vault\"") && out.contains(GEM), out);
        }
    }

    @Test
    void keyOpenFromTheConsoleOpensTheLookedAtCrateForAPlayer() throws Exception {
        try (StandInServer s = boot()) {
            // No SET is run here: the console opens Box for Steve at the block he looks at, and
            // with NoAnimation the prize is in his inventory at once and the only key is gone.
            String out = s.run("join Steve", "ac key give Steve Box 1", "look Steve 0 64 3", "ac key open Steve Box", "inv Steve");
            assertTrue(out.contains(GEM), out);
            assertFalse(out.contains("TRIPWIRE_HOOK"));
        }
    }

    @Test
    void cratesAndVirtualKeysSurviveARestart() throws Exception {
        // The first server shuts down when this try block ends, after the crate is bound and Steve
        // has 2 virtual keys.
        try (StandInServer s = boot()) {
            s.run(SET);
            s.run("ac virtualkey give Steve Vault 2");
        }
        try (StandInServer s = boot()) {
            // Nothing is set or given again, so the hologram count of 2 and the prize can come
            // only from files saved by the first server.
            String out = s.run("join Steve op", "wait 25", "sees Steve", "click Steve right 0 64 3", "wait 80", "inv Steve");
            assertTrue(out.contains("0.50 65.00 3.50 name=Keys: 2"), out);
            assertTrue(out.contains(GEM));
        }
    }
}
