/*
 * Tests the plugin's placeholders, both through direct parsing and inside its messages, and crate
 * displays shown as an NPC or a mob. Each test runs on its own server in a fresh temporary folder,
 * using write to place files before the server starts.
 */
package me.PM2.AdvancedCrates;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrationsIT {
    @TempDir
    Path folder;

    private void write(String file, String text) throws Exception {
        Path path = folder.resolve("plugins/AdvancedCrates/" + file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /**
     * After three virtual keys for RoundCrate, the total is also 3, a crate with no keys gives 0,
     * and an unknown crate name returns the bracketed error text in place of a number.
     */
    @Test
    void placeholderExpansionAnswersVirtualKeys() throws Exception {
        try (StandInServer server = new StandInServer(folder)) {
            String out = server.run("join Steve op", "ac virtualkey give Steve RoundCrate 3",
                    "papi parse Steve k=%advancedcrates_virtual_keys_RoundCrate% t=%advancedcrates_total_virtual_keys% "
                            + "q=%advancedcrates_virtual_keys_Quick% x=%advancedcrates_virtual_keys_Nope%");
            assertTrue(out.contains("k=3 t=3 q=0 x=[Nope is an invalid crate]"), out);
        }
    }

    @Test
    void placeholdersInMessagesAreFilledIn() throws Exception {
        // The path is relative to the working directory, so the tests must run one level below the
        // project root. replaceFirst swaps only the pouch message line and keeps the rest of the
        // shipped file.
        write("messages.yml", Files.readString(Paths.get("../src/main/resources/messages.yml")).replaceFirst(
                "Player_Gets_Pouch_Message: .*", "Player_Gets_Pouch_Message: 'Got %pouch_name%, keys: %advancedcrates_virtual_keys_total%'"));
        try (StandInServer server = new StandInServer(folder)) {
            String out = server.run("join Steve op", "ac virtualkey give Steve Quick 2", "ac pouch give Steve MoneyPouch");
            // Both the message's own %pouch_name% and the key placeholder must be filled, giving
            // Money Pouch and 2.
            assertTrue(out.contains("[Steve] Got Money Pouch, keys: 2"), out);
        }
    }

    /** Sets a block as a crate shown as the given display, then clicks the entity standing on it. */
    private void clicksActOnCrate(String type, String name, String shown) throws Exception {
        String instant = Files.readString(Paths.get("../src/main/resources/Crates/InstantCrate.yml"));
        // The Display section is appended after InstantCrate's own content, so the crate keeps its
        // rewards.
        write("Crates/ShownCrate.yml", instant + "Display:\n  Type: " + type + "\n  Name: " + name + "\n");
        try (StandInServer server = new StandInServer(folder)) {
            // The block is set as ShownCrate while Steve looks at it, and the 2-tick wait gives
            // the display entity time to appear before entities are listed.
            String out = server.run("join Steve op", "hold Steve STONE", "place Steve 0 64 3", "look Steve 0 64 3",
                    "cmd Steve ac set ShownCrate", "wait 2", "entities Steve");
            // The display must stand at the centre of block 0 64 3, which is x 0.50 and z 3.50;
            // group 1 captures its entity id.
            Matcher m = Pattern.compile("(\\d+) " + shown + " 0\\.50 64\\.00 3\\.50").matcher(out);
            assertTrue(m.find(), out);
            String id = m.group(1);
            // A left click on the display must open the preview menu with the crate's diamond
            // reward.
            out = server.run("clickentity Steve left " + id, "wait 1", "menu Steve");
            assertTrue(out.contains("Menu \"ShownCrate\"") && out.contains("DIAMOND x3 name=\"Diamonds\""), out);
            // A right click with one virtual key must open the crate, leaving 0 keys.
            out = server.run("close Steve", "ac virtualkey give Steve ShownCrate 1", "clickentity Steve right " + id, "wait 2",
                    "papi parse Steve keys=%advancedcrates_virtual_keys_ShownCrate%");
            assertTrue(out.contains("keys=0"), out);
        }
    }

    @Test
    void citizensNpcDisplayStandsAtCrateAndClicksOpenIt() throws Exception {
        // An NPC display is expected to be listed as a PLAYER entity.
        clicksActOnCrate("NPC", "Santa", "PLAYER");
    }

    @Test
    void mobDisplayStandsAtCrateAndClicksOpenIt() throws Exception {
        clicksActOnCrate("MOB", "zombie", "ZOMBIE");
    }
}
