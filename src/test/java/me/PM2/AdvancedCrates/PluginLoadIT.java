/*
 * A single test that starts a StandInServer on an empty folder and checks that the plugin writes
 * out its default config, message, sound, location, key, crate and pouch files. As an operator it
 * then runs ac list and ac pouch list and expects every shipped crate and pouch name. Each
 * assertion passes the file or name as its message, so a failure names what is missing.
 */
package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLoadIT {
    @TempDir
    Path folder;

    @Test
    void enablesWithDefaultFilesCratesAndCommand() throws Exception {
        try (StandInServer server = new StandInServer(folder)) {
            for (String file : new String[]{"config.yml", "messages.yml", "sounds.yml", "mysteryItems.yml",
                    "locations.yml", "virtualKeys.yml", "Crates/RoundCrate.yml",
                    "Crates/RoundCrateParticles.yml", "Pouches/MoneyPouch.yml"}) {
                assertTrue(server.dataFile(file).isFile(), file);
            }
            // Both listings end up in one output string, so each name only has to appear somewhere
            // in it.
            String list = server.run("join Steve op", "cmd Steve ac list", "cmd Steve ac pouch list");
            for (String crate : new String[]{"DisplayCrate", "PyramidCrate", "RoundCrate", "Round2Crate", "CosmicCrate",
                    "ContrabandCrate", "InstantCrate", "RoundCrateParticles", "AirStrike", "Breakout", "Knight", "MeteorShower", "Minion",
                    "Quick", "Reveal", "Split", "YinYang"}) {
                assertTrue(list.contains(crate), crate);
            }
            for (String pouch : new String[]{"MoneyPouch", "DiamondPouch", "ExpPouch"}) {
                assertTrue(list.contains(pouch), pouch);
            }
        }
    }
}
