/*
 * Writes an older plugin's folder holding a config.yml with two crates and a pouches.yml with one
 * pouch, then starts the server once. The test checks that each crate and pouch became a file of
 * its own under Crates or Pouches, and that the converted crate can be listed and given.
 */
package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crates and pouches of the older plug-in's folder become files of their own at the first start. */
class ConversionIT {
    @TempDir
    Path folder;

    @Test
    void oldCratesAndPouchesAreConvertedAtFirstStart() throws Exception {
        Path old = Files.createDirectories(folder.resolve("plugins/AdvancedMonthlyCrates"));
        // The old format names items with Item, while the converted files are expected to use
        // Material.
        Files.writeString(old.resolve("config.yml"), "Crates:\n  Legacy:\n    Animation: Round\n    Item: CHEST\n"
                + "    Name: '&6Legacy Crate'\n    Prizes:\n      '1':\n        Item: DIAMOND\n        Chance: 100\n"
                + "  RoundCrate:\n    Item: STONE\n");
        Files.writeString(old.resolve("pouches.yml"), "Pouches:\n  OldPouch:\n    Item: GOLD_NUGGET\n    PouchStand: GOLD_BLOCK\n");
        try (StandInServer s = new StandInServer(folder)) {
            String legacy = Files.readString(s.dataFile("Crates/Legacy.yml").toPath());
            assertTrue(legacy.contains("Material: CHEST") && legacy.contains("Material: DIAMOND"), legacy);
            // Only Material: CHEST is checked in this file, even though the old RoundCrate entry
            // gives STONE.
            assertTrue(Files.readString(s.dataFile("Crates/RoundCrate.yml").toPath()).contains("Material: CHEST"));
            assertTrue(s.dataFile("Pouches/OldPouch.yml").isFile());
            String out = s.run("join Steve op", "cmd Steve ac list", "cmd Steve ac pouch list", "cmd Steve ac give Steve Legacy 1", "inv Steve");
            assertTrue(out.contains("Legacy,") && out.contains("OldPouch,"), out);
            // The source name is '&6Legacy Crate', yet the inventory line must read "Legacy Crate"
            // without the leading code.
            assertTrue(out.contains("0: CHEST x1 name=\"Legacy Crate\""), out);
        }
    }
}
