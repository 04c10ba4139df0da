/*
 * Tests opening crates by placing the crate item, each in its own folder and server. opens is the
 * shared path: it gives two crate items and places one. It then polls in 20-tick steps until "You
 * won" shows and no ARMOR_STAND or GIANT remains, counts rewards with rewards, and places the
 * second item. Other tests write crate or config files with write before starting the server, then
 * check each refusal that placing applies: already opening, too close, global limit, creative
 * mode, missing permission and a bad Size. Tests that name a crate without writing its file rely
 * on the server having that crate after boot.
 */
package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening crates by placing the crate item: each animation, then the rules placing checks. */
class PlacedCratesIT {
    /**
     * Stack size of one reward per material. For example, GOLD_INGOT x16 counts as 2 rewards.
     * Materials not listed divide by 1000, so small stacks of them count as zero.
     */
    private static final Map<String, Integer> UNIT = Map.of("DIAMOND", 3, "GOLD_INGOT", 8, "IRON_INGOT", 16);
    /**
     * An op Steve puts stone at 3 63 0 so that crates can be placed on top of it at 3 64 0.
     */
    private static final String[] START = {"join Steve op", "hold Steve STONE", "place Steve 3 63 0"};

    /**
     * JUnit makes a fresh directory for each test method.
     */
    @TempDir
    Path folder;

    /** Places a crate, waits (at most ticks) for its animation to end, checks what the player got, then places another. */
    private void opens(String crate, int ticks, int rewards) throws Exception {
        try (StandInServer server = new StandInServer(folder)) {
            server.run(START);
            // Two crate items are given so a second opening can be tried after the first ends.
            String placed = server.run("ac give Steve " + crate + " 2", "place Steve 3 64 0", "wait 10", "sees Steve");
            // A cancelled place means the crate opened instead of staying as a block.
            assertTrue(placed.contains("The place was cancelled"), "no crate block stays");
            // A ticks value of 0 marks a crate with no animation, which must show no armor stands.
            // Every other crate must show them by tick 10.
            assertEquals(ticks > 0, placed.contains("ARMOR_STAND"), "holograms during the animation");
            String seen = "";
            // seen starts empty, so at least one 20-tick wait always runs, and each pass replaces
            // seen. With ticks 300, the checks pass at waited 0, 20, ..., 300, allowing 16 waits
            // (320 ticks) before the assertion fails. With ticks 0, only one wait is allowed.
            for (int waited = 0; !seen.contains("You won") || seen.contains("ARMOR_STAND") || seen.contains("GIANT"); waited += 20) {
                assertTrue(waited <= ticks, "ends within " + ticks + " ticks: " + seen);
                seen = server.run("wait 20", "sees Steve", "chatlog Steve");
            }
            // An extra 20 ticks pass before the inventory is read, so rewards given at the very
            // end are counted.
            assertEquals(rewards, rewards(server.run("wait 20", "inv Steve")));
            // The second item is placed far from the first spot. It must be accepted and consumed,
            // leaving no item whose name ends in Crate.
            String again = server.run("place Steve 30 64 30", "inv Steve");
            assertFalse(again.contains("already opening") || again.contains("Crate\""), again);
        }
    }

    /**
     * Sums count divided by unit for each named stack line. For example, "DIAMOND x6 name" adds 6
     * / 3 = 2. Integer division drops partial units, and unnamed stacks do not match.
     */
    private static int rewards(String inventory) {
        int n = 0;
        for (Matcher m = Pattern.compile("(\\w+) x(\\d+) name").matcher(inventory); m.find(); ) {
            n += Integer.parseInt(m.group(2)) / UNIT.getOrDefault(m.group(1), 1000);
        }
        return n;
    }

    /**
     * Must run before the StandInServer is created so that the plugin loads the file when it
     * starts.
     */
    private void write(String file, String text) throws Exception {
        Path path = folder.resolve("plugins/AdvancedCrates/" + file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    @Test
    void round() throws Exception {
        opens("RoundCrate", 300, 4);
    }

    @Test
    void round2() throws Exception {
        opens("Round2Crate", 450, 3);
    }

    @Test
    void cosmic() throws Exception {
        opens("CosmicCrate", 700, 4);
    }

    @Test
    void display() throws Exception {
        opens("DisplayCrate", 500, 1);
    }

    @Test
    void pyramid() throws Exception {
        opens("PyramidCrate", 200, 3);
    }

    @Test
    void contraband() throws Exception {
        opens("ContrabandCrate", 700, 3);
    }

    @Test
    void instantHasNoAnimation() throws Exception {
        // With ticks 0, the crate must finish within the first 20-tick wait after the initial 10
        // ticks.
        opens("InstantCrate", 0, 1);
    }

    @Test
    void split() throws Exception {
        opens("Split", 450, 3);
    }

    @Test
    void spiral() throws Exception {
        // Size 2 with Amount 3 diamonds gives DIAMOND x6, which rewards turns into 6 / 3 = 2.
        write("Crates/Spiral.yml", "Animation: spiral\nMaterial: CHEST\nName: Spiral Crate\nSize: 2\nFinalMessageToOpener: ['You won {Reward:1}']\n"
                + "Prizes:\n  '1': {Material: DIAMOND, Name: Diamonds, Amount: 3, Chance: 100, GiveConfiguratedItem: true}\n");
        opens("Spiral", 200, 2);
    }

    @Test
    void customModelDataCrateOpensAgainAtTheSameBlock() throws Exception {
        for (String animation : new String[]{"Knight", "Round"}) {
            // Two PAPER crates share CustomModelData 7, one per animation, so each player opens a
            // different one.
            write("Crates/Paper" + animation + ".yml", "Animation: " + animation + "\nMaterial: PAPER\nCustomModelData: 7\nName: Paper\n"
                    + "Size: 1\nPrizes:\n  '1': {Material: DIAMOND, Name: Gem, Amount: 3, Chance: 100, GiveConfiguratedItem: true}\n");
        }
        try (StandInServer server = new StandInServer(folder)) {
            // The two spots are far apart, and 320 ticks pass before both players click the same
            // blocks again.
            server.run("join Steve op", "join Alex op", "ac give Steve PaperKnight 2", "ac give Alex PaperRound 2",
                    "click Steve right 3 63 3", "click Alex right 40 63 40", "wait 320");
            String out = server.run("click Steve right 3 63 3", "click Alex right 40 63 40", "inv Steve", "inv Alex", "chatlog Steve", "chatlog Alex");
            // Each player's own finished crate must not make the second click too close, and both
            // PAPER items must be used.
            assertFalse(out.contains("too close") || out.contains("PAPER"), out);
            // The -1 limit keeps trailing empty parts, so parts minus one counts every match,
            // including one at the very end. Two are expected across the two inventories.
            assertEquals(2, out.split("DIAMOND x3 name=\"Gem\"", -1).length - 1, out);
        }
    }

    @Test
    void onePlayerOpensOneCrateAtATime() throws Exception {
        try (StandInServer server = new StandInServer(folder)) {
            server.run(START);
            // The second place comes straight after the first, while RoundCrate is still running,
            // so it is refused and one CHEST stays.
            String out = server.run("ac give Steve RoundCrate 2", "place Steve 3 64 0", "place Steve 30 64 30", "inv Steve");
            assertTrue(out.contains("You are already opening 1 crate(s).") && out.contains("CHEST x1"), out);
        }
    }

    @Test
    void openAllCratePlacedWithoutSneakingOpensOnlyOne() throws Exception {
        // ShiftInstantlyOpenAll is set, but Steve places without sneaking.
        write("Crates/All.yml", "Animation: Round\nMaterial: CHEST\nShiftInstantlyOpenAll: true\nSize: 1\n"
                + "Prizes:\n  '1': {Material: DIAMOND, Chance: 100, GiveConfiguratedItem: true}\n");
        try (StandInServer server = new StandInServer(folder)) {
            server.run(START);
            String out = server.run("ac give Steve All 3", "place Steve 3 64 0", "wait 5", "inv Steve", "sees Steve");
            // Only one item is used, leaving CHEST x2, and the Round animation runs.
            assertTrue(out.contains("CHEST x2") && out.contains("ARMOR_STAND"), out);
        }
    }

    @Test
    void tooCloseToAnotherOpeningCrate() throws Exception {
        try (StandInServer server = new StandInServer(folder)) {
            server.run(START);
            String out = server.run("join Alex op", "ac give Steve RoundCrate 1", "ac give Alex RoundCrate 1", "place Steve 3 64 0",
                    "place Alex 8 64 0", "inv Alex");
            assertTrue(out.contains("You are too close to another crate to open RoundCrate.") && out.contains("CHEST x1"), out);
        }
    }

    @Test
    void roundCrateWithSizeOutOfRangeFreesThePlayer() throws Exception {
        // The shared text ends in "Size: " so that each file appends its own value: 11 for Bad and
        // 1 for Good.
        String round = "Animation: Round\nMaterial: CHEST\nPrizes:\n  '1': {Material: DIAMOND, Chance: 100}\nSize: ";
        write("Crates/Bad.yml", round + "11\n");
        write("Crates/Good.yml", round + "1\n");
        try (StandInServer server = new StandInServer(folder)) {
            server.run(START);
            // "hold Steve slot 1" selects the Good item, which is placed on the same spot right
            // after Bad fails.
            String out = server.run("ac give Steve Bad 1", "place Steve 3 64 0", "ac give Steve Good 1", "hold Steve slot 1", "place Steve 3 64 0",
                    "wait 10", "sees Steve", "chatlog Steve");
            assertTrue(out.contains("The crate is not configured properly") && out.contains("ARMOR_STAND"), out);
            // No "already opening" refusal shows that the failed Bad opening did not leave Steve
            // counted as opening.
            assertFalse(out.contains("already opening"), out);
        }
    }

    @Test
    void globalLimit() throws Exception {
        write("config.yml", "MonthlyCrates_Global_Limit: 1\n");
        try (StandInServer server = new StandInServer(folder)) {
            server.run(START);
            // Bob's Reveal opening starts first and 200 ticks pass before the two RoundCrate
            // placements.
            server.run("join Bob op", "ac give Bob Reveal 1", "place Bob 3 64 0", "wait 200");
            String out = server.run("join Alex op", "ac give Steve RoundCrate 1", "ac give Alex RoundCrate 1", "place Steve 3 64 0",
                    "place Alex 40 64 40", "inv Alex");
            // Steve's crate fills the limit of 1, so Alex's crate, far from Steve's, is refused by
            // the limit and kept.
            assertTrue(out.contains("Too many crates are being opened right now, Alex.") && out.contains("CHEST x1"), out);
        }
    }

    @Test
    void creativePlayersCannotOpenWhenConfigured() throws Exception {
        write("config.yml", "Cant_Open_Creative: true\n");
        try (StandInServer server = new StandInServer(folder)) {
            server.run(START);
            String out = server.run("gamemode creative Steve", "ac give Steve RoundCrate 1", "place Steve 3 64 0", "sees Steve", "inv Steve");
            // Placement is still cancelled, yet nothing is shown and the crate item stays.
            assertTrue(out.contains("The place was cancelled") && out.contains("sees no packet entities") && out.contains("CHEST x1"), out);
        }
    }

    @Test
    void crateNeedsItsPermission() throws Exception {
        write("Crates/Vip.yml", "Animation: Round\nMaterial: CHEST\nName: Vip\nSize: 1\nPermsToOpenCrate: [crates.vip]\n"
                + "Prizes:\n  '1': {Material: DIAMOND, Chance: 100}\n");
        try (StandInServer server = new StandInServer(folder)) {
            // Nick joins without op, so he lacks crates.vip.
            String out = server.run("join Nick", "ac give Nick Vip 1", "place Nick 3 64 0", "sees Nick", "inv Nick");
            assertTrue(out.contains("You do not have permission to open the Vip crate.") && out.contains("sees no packet entities")
                    && out.contains("CHEST x1"), out);
        }
    }
}
