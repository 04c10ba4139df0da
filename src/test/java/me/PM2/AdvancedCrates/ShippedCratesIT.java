package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipped AirStrike, Breakout, Knight, MeteorShower, Minion, Quick, Reveal and YinYang crates,
 * opened by placing the crate item: one player per crate (named after it), each crate placed 100
 * blocks beyond the last so no player sees another's animation; all run at once.
 */
class ShippedCratesIT {
    static final String[] CRATES = {"AirStrike", "Breakout", "Knight", "MeteorShower", "Minion", "Quick", "Reveal", "YinYang"};
    /**
     * A line of "sees" output that lists a packet entity: its id, then its type name.
     */
    static final Pattern PACKET_ENTITY = Pattern.compile("(?m)^\\d+ [A-Z_]+ ");
    static final Map<String, String> placed = new HashMap<>();
    static StandInServer server;
    /**
     * Starts at 10 because placeAll already waited 10 ticks. Each test waits only the rest of its
     * animation, so tests may run in any order.
     */
    static int waited = 10;

    @BeforeAll
    static void placeAll(@TempDir Path folder) throws Exception {
        server = new StandInServer(folder);
        for (int i = 0; i < CRATES.length; i++) {
            String p = CRATES[i];
            // Two crates each, so a second one can be placed once the first animation is over.
            placed.put(p, server.run("join " + p, "ac give " + p + " " + p + " 2", "place " + p + " " + 100 * (i + 1) + " 64 0"));
        }
        server.run("wait 10");
        for (String p : CRATES) {
            placed.merge(p, server.run("sees " + p), String::concat);
        }
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * The crate block was not kept and the animation showed; once it has run out the opener holds
     * the prizes the closing message names, sees no packet entity nor fake block left, and can open
     * the second crate.
     */
    private void opens(String p, int ticks) {
        assertTrue(placed.get(p).contains("The place was cancelled") && PACKET_ENTITY.matcher(placed.get(p)).find(), placed.get(p));
        if (ticks > waited) {
            server.run("wait " + (ticks - waited));
            waited = ticks;
        }
        String after = server.run("chatlog " + p, "inv " + p, "sees " + p);
        Matcher won = Pattern.compile("You won (.+), (.+) and (.+)!").matcher(after);
        assertTrue(won.find(), after);
        for (int i = 1; i <= 3; i++) {
            assertTrue(after.contains("name=\"" + won.group(i) + "\""), after);
        }
        // A fake block change back to air is allowed; a change to anything else fails.
        assertFalse(PACKET_ENTITY.matcher(after).find() || after.matches("(?s).*changed to (?!air).*"), after);
        int x = 100 * (Arrays.asList(CRATES).indexOf(p) + 1);
        String again = server.run("place " + p + " " + x + " 64 0", "inv " + p);
        // No CHEST left in the inventory means the second crate was taken and opened.
        assertFalse(again.contains("CHEST"), again);
    }

    @Test void airStrike() { opens("AirStrike", 180); }
    @Test void breakout() { opens("Breakout", 235); }
    @Test void knight() { opens("Knight", 140); }
    @Test void meteorShower() { opens("MeteorShower", 180); }
    @Test void minion() { opens("Minion", 180); }
    @Test void quick() { opens("Quick", 55); }
    @Test void reveal() { opens("Reveal", 180); }
    @Test void yinYang() { opens("YinYang", 420); }
}
