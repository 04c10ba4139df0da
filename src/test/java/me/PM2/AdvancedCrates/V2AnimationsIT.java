package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The newer animations, opened by placing the crate item: one player per animation, each crate
 * placed 100 blocks beyond the last so no player sees another's animation; all run at once.
 */
class V2AnimationsIT {
    static final String[] ANIMATIONS = {"Blackhole", "CASINO", "CHESS", "DNAHELIX", "DRAGON", "GalaxyFormation",
            "GARDEN", "Matrix", "OCEAN", "PORTAL", "VOLCANIC", "VORTEX"};
    static final Map<String, String> placed = new HashMap<>();
    static StandInServer server;
    static int waited;

    @BeforeAll
    static void openAll(@TempDir Path folder) throws Exception {
        Path crates = Files.createDirectories(folder.resolve("plugins/AdvancedCrates/Crates"));
        for (String a : ANIMATIONS) {
            Files.writeString(crates.resolve("V2" + a + ".yml"), """
                    Animation: %s
                    Material: CHEST
                    Name: '&a%1$s Crate'
                    Size: %2$d
                    Final_Message:
                    - '%%player%% won {Reward:1}'
                    Prizes:
                      '1':
                        Material: DIAMOND
                        Name: '&bDiamonds'
                        Amount: 3
                        Chance: 100
                        GiveConfiguratedItem: true
                    """.formatted(a, a.equals("DRAGON") ? 3 : 2)); // a third prison for the dragon's breath to start at
        }
        server = new StandInServer(folder);
        for (int i = 0; i < ANIMATIONS.length; i++) {
            String p = ANIMATIONS[i];
            placed.put(p, server.run("join " + p, "ac give " + p + " V2" + p + " 2", "hold " + p + " slot 0",
                    "place " + p + " " + 100 * (i + 1) + " 64 0"));
        }
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Waits until the animation of the given length has run out (up to 10 s more, as a busy machine's
     * async timers skip the ticks on which their last run has not ended), then checks what its opener
     * got and opens again.
     */
    private void opens(String p, int ticks) {
        if (ticks > waited) {
            server.run("wait " + (ticks - waited));
            waited = ticks;
        }
        Pattern shown = Pattern.compile("(?m)^\\d+ [A-Z_]+ ");
        String sees = server.run("sees " + p);
        for (int extra = 0; extra < 200 && shown.matcher(sees).find(); extra += 20) {
            server.run("wait 20");
            sees = server.run("sees " + p);
            waited += 20;
        }
        assertFalse(shown.matcher(sees).find(), sees);
        assertTrue(placed.get(p).contains("The place was cancelled"), placed.get(p));
        assertTrue(server.run("chatlog " + p).contains(p + " won Diamonds"));
        assertTrue(server.run("inv " + p).contains("DIAMOND x"));
        int x = 100 * (Arrays.asList(ANIMATIONS).indexOf(p) + 1);
        String again = server.run("place " + p + " " + x + " 64 0", "inv " + p);
        assertFalse(again.contains("CHEST"), again);
    }

    /** While a crate opens, its opener's next crate and any crate within 10 blocks are refused and kept. */
    @Test
    void openingCrateHoldsItsOpenerAndSpot() {
        String alex = server.run("join Alex", "ac give Alex V2Matrix 2", "hold Alex slot 0", "place Alex 1300 64 0",
                "place Alex 1400 64 0", "inv Alex");
        assertTrue(alex.contains("You are already opening 1 crate(s)") && alex.contains("CHEST x1"), alex);
        String sam = server.run("join Sam", "ac give Sam V2Matrix 1", "hold Sam slot 0", "place Sam 1305 64 0", "inv Sam");
        assertTrue(sam.contains("You are too close to another crate to open V2Matrix") && sam.contains("CHEST x1"), sam);
    }

    @Test void blackhole() { opens("Blackhole", 245); }
    @Test void casino() { opens("CASINO", 245); }
    @Test void chess() { opens("CHESS", 225); }
    @Test void dnaHelix() { opens("DNAHELIX", 205); }
    @Test void dragon() { opens("DRAGON", 605); }
    @Test void galaxyFormation() { opens("GalaxyFormation", 325); }
    @Test void garden() { opens("GARDEN", 205); }
    @Test void matrix() { opens("Matrix", 165); }
    @Test void ocean() { opens("OCEAN", 285); }
    @Test void portal() { opens("PORTAL", 255); }
    @Test void volcanic() { opens("VOLCANIC", 205); }
    @Test void vortex() { opens("VORTEX", 165); }
}
