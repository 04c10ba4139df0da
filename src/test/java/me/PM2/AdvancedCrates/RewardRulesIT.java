/*
 * Reward drawing and payout tests. They share one server, which is booted once in @BeforeAll with
 * every crate file and a config written first, and closed in @AfterAll. Each test uses its own
 * players and, where crates are placed, its own x position, so openings do not interfere. Alex
 * joins at boot and stays online, collecting broadcasts from other tests. Assertions only check
 * that text is contained, so the order in which tests run does not matter.
 */
package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How a crate draws its rewards and hands them out (Crate, AnimationHandler, Reward, NoAnimation). */
class RewardRulesIT {
    /** A zero-chance prize first, four even ones and a guaranteed one, drawn without repeats. */
    static final String POOL = "RewardsDontRepeat: true\nPrizes:\n  c: {Material: COAL, Chance: 0, GiveConfiguratedItem: true}\n"
            + "  a: {Material: DIAMOND, Name: Dia, Chance: 50, GiveConfiguratedItem: true}\n"
            + "  b: {Material: EMERALD, Name: Emer, Chance: 50, GiveConfiguratedItem: true}\n"
            + "  i: {Material: IRON_INGOT, Name: Iron, Chance: 50, GiveConfiguratedItem: true}\n"
            + "  l: {Material: LAPIS_LAZULI, Chance: 50, GiveConfiguratedItem: true}\n";
    static StandInServer server;

    @BeforeAll
    static void boot(@TempDir Path folder) throws Exception {
        Path crates = Files.createDirectories(folder.resolve("plugins/AdvancedCrates/Crates"));
        // Size 5 is the guaranteed g plus four distinct draws. With COAL at 0 and repeats off,
        // those four can only be DIAMOND, EMERALD, IRON_INGOT and LAPIS_LAZULI, one each. g gives
        // no STONE, only its command's two gold ingots, and {Reward:best} is filled from
        // BestPrizes.
        Files.writeString(crates.resolve("R.yml"), "Animation: NoAnimation\nSize: 5\n" + POOL
                + "  g: {Material: STONE, Name: Guar, Chance: 1, GuaranteedReward: true, Commands: ['give %player% gold_ingot 2']}\n"
                + "BestPrizes:\n  x: {Material: NETHER_STAR, Name: Star, Chance: 10, GiveConfiguratedItem: true}\n"
                + "FinalMessageToOpener: ['Got {Reward:1} best {Reward:best}']\n"
                + "Final_Message: ['%player% won {Reward:1}']\n");
        // Same pool under an animation, but here g gives its STONE item itself.
        Files.writeString(crates.resolve("P.yml"), "Animation: Phoenix\nMaterial: CHEST\nSize: 5\n" + POOL
                + "  g: {Material: STONE, Chance: 1, GuaranteedReward: true, GiveConfiguratedItem: true}\n");
        // Only a can be drawn, since l has chance 0 and comes only as a's linked reward. Min and
        // max of 4 fix {random_number}, giving "Gold 4" and four emeralds, while %amount3-3% gives
        // 3 coal. l's Permission x.y is expected to block its stick command but not its apples.
        Files.writeString(crates.resolve("S.yml"), "Animation: NoAnimation\nSize: 1\nFinalMessageToOpener: ['Got {Reward:1}']\nPrizes:\n"
                + "  a: {Material: GOLD_INGOT, Name: 'Gold {random_number}', RandomNumberMin: 4, RandomNumberMax: 4, LinkedRewards: [l],\n"
                + "      Commands: ['give %player% emerald {random_number}', 'give %player% coal %amount3-3%'],\n"
                + "      MessagesToPlayer: ['to %player%'], BroadcastMessagesToPlayers: ['all %player%']}\n"
                + "  l: {Material: APPLE, Amount: 5, Chance: 0, GiveConfiguratedItem: true, Permission: x.y, Commands: ['give %player% stick 1']}\n");
        // Op players hold every permission by default, so a player with op holds no.dia. For that
        // player, all three draws can only be EMERALD.
        Files.writeString(crates.resolve("B.yml"), "Animation: NoAnimation\nSize: 3\nPrizes:\n"
                + "  a: {Material: DIAMOND, Chance: 100, GiveConfiguratedItem: true, BlacklistedPerms: [no.dia]}\n"
                + "  b: {Material: EMERALD, Chance: 1, GiveConfiguratedItem: true}\n");
        // With DIAMOND barred by no.dia and repeats off, three draws must give each chance-1 prize
        // exactly once.
        for (String animation : new String[] {"Minion", "Reveal"}) {
            Files.writeString(crates.resolve(animation + ".yml"), "Animation: " + animation + "\nMaterial: CHEST\nSize: 3\nRewardsDontRepeat: true\nPrizes:\n"
                    + "  a: {Material: DIAMOND, Chance: 100, GiveConfiguratedItem: true, BlacklistedPerms: [no.dia]}\n"
                    + "  b: {Material: EMERALD, Chance: 1, GiveConfiguratedItem: true}\n  i: {Material: IRON_INGOT, Chance: 1, GiveConfiguratedItem: true}\n"
                    + "  c: {Material: COAL, Chance: 1, GiveConfiguratedItem: true}\n");
        }
        Files.writeString(crates.resolve("D.yml"), "Animation: Display\nMaterial: CHEST\nSize: 1\nFinalMessageToOpener: ['Got {Reward:1}']\n"
                + "Prizes:\n  a: {Material: DIAMOND, Chance: 100, GiveConfiguratedItem: true}\n");
        // Written before the server starts, so it is read at boot along with the crate files.
        Files.writeString(folder.resolve("plugins/AdvancedCrates/config.yml"), "Display_Animation_Lenght: 2\n");
        server = new StandInServer(folder);
        // Alex is online before any test, so every broadcast and Final_Message line reaches his
        // chat log.
        server.run("join Alex");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** NoAnimation: the guaranteed prize first, Size draws each once, never the 0-chance one, then the best prize. */
    @Test
    void instantOpeningDrawsGuaranteedDistinctAndBestPrize() {
        // The console opens R for Steve directly, with no item or placement.
        String out = server.run("join Steve op", "ac open Steve R", "wait 4", "inv Steve", "chatlog Alex");
        for (String item : new String[] {"[Steve] Got Guar best Star", "LAPIS_LAZULI x1", "DIAMOND x1", "EMERALD x1", "IRON_INGOT x1", "NETHER_STAR x1", "GOLD_INGOT x2"})
            assertTrue(out.contains(item), out);
        assertFalse(out.contains("COAL") || out.contains("STONE"), out);
        // Final_Message goes to the other online player, not only the opener.
        assertTrue(out.contains("[Alex] Steve won Guar"), out);
    }

    /** An animated opening (AnimationHandler.getRandomRewards) keeps the same rules. */
    @Test
    void animatedOpeningDrawsGuaranteedAndDistinct() {
        // Pat makes 3 64 0 a location crate P, gets one key, and opens it with the key.
        String out = server.run("join Pat op", "hold Pat STONE", "place Pat 3 64 0", "cmd Pat ac set P", "ac key give Pat P 1",
                "click Pat right 3 64 0", "wait 140", "inv Pat");
        for (String item : new String[] {"STONE x1", "LAPIS_LAZULI x1", "DIAMOND x1", "EMERALD x1", "IRON_INGOT x1"})
            assertTrue(out.contains(item), out);
        assertFalse(out.contains("COAL"), out);
    }

    /** Commands, messages and linked rewards use the opener's name, the random number and %amountX-Y%; a Permission gates commands. */
    @Test
    void rewardCommandsMessagesAndLinkedRewards() {
        String out = server.run("join Bob", "ac open Bob S", "wait 4", "inv Bob", "chatlog Bob", "chatlog Alex");
        for (String line : new String[] {"APPLE x5", "EMERALD x4", "COAL x3", "[Bob] to Bob", "[Bob] Got Gold 4", "[Alex] all Bob"})
            assertTrue(out.contains(line), out);
        // a has no GiveConfiguratedItem, so no GOLD_INGOT arrives, and the stick command is held
        // back by l's Permission.
        assertFalse(out.contains("STICK") || out.contains("GOLD_INGOT"), out);
    }

    /** A prize whose BlacklistedPerms the player holds is never drawn for that player; Minion and Reveal also draw without repeats. */
    @Test
    void blacklistedPrizeIsNotDrawnForAHolder() {
        // Op is an op and so holds no.dia, leaving only EMERALD for all three draws.
        String out = server.run("join Op op", "ac open Op B", "wait 2", "inv Op");
        assertTrue(out.contains("EMERALD x3") && !out.contains("DIAMOND"), out);
        // Min and Rev place 100 blocks apart so neither crate is too close to the other.
        out = server.run("join Min op", "join Rev op", "ac give Min Minion 1", "ac give Rev Reveal 1", "place Min 100 64 0",
                "place Rev 200 64 0", "wait 200", "inv Min", "inv Rev");
        // The "\n" stops x1 matching the start of x10 and similar stacks. Three parts means
        // exactly two matches, one per player.
        for (String item : new String[] {"EMERALD x1\n", "IRON_INGOT x1\n", "COAL x1\n"})
            assertEquals(3, out.split(item, -1).length, out);
        assertFalse(out.contains("DIAMOND"), out);
    }

    /** Display names a prize without a custom name by its item name in the final message. */
    @Test
    void displayFinalMessageNamesAPlainPrize() {
        // Dis places at x 300, away from every other test's spot.
        String out = server.run("join Dis", "ac give Dis D 1", "place Dis 300 64 0", "wait 140", "chatlog Dis");
        // The prize has no Name, so its item name fills {Reward:1}.
        assertTrue(out.contains("[Dis] Got Diamond"), out);
    }
}
