/*
 * Names each sound event that crate animations can trigger and turns it into a configuration key.
 * getFullPath builds that key from the constant's own name plus its event suffix. playSounds reads
 * the sound names, volume and pitch stored in MonthlyCrate's static maps under that key, then
 * plays every recognised sound at a location to the opener and a set of players.
 */
package me.PM2.AdvancedCrates.animations.utils;

import com.cryptomorin.xseries.advancedcrates.XSound;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.utils.SoundData;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public enum AnimationSound {
    ROUND_PLACE_CRATE("On_Crate_Place"),
    ROUND_WHILE_SPINNING("While_Spinning"),
    ROUND_LIGHTNING("On_Lightning_Strike"),
    ROUND_ITEM_CHANGE("On_Item_Change"),
    ROUND_SPIN_STOP("On_Spinning_Stop"),
    ROUND_CRATE_DISAPPEAR("On_Crate_Disappear"),
    DISPLAY_PLACE_CRATE("On_Crate_Place"),
    DISPLAY_ITEM_CHANGE("On_Item_Change"),
    DISPLAY_SPIN_STOP("On_Spinning_Stop"),
    DISPLAY_CRATE_DISAPPEAR("On_Crate_Disappear"),
    PYRAMID_PLACE_CRATE("On_Crate_Place"),
    PYRAMID_LIGHTNING("On_Lightning_Strike"),
    PYRAMID_FLYING_END("On_Flying_Stop"),
    PYRAMID_DISAPPEAR("On_Crate_Disappear"),
    ROUND2_PLACE_CRATE("On_Crate_Place"),
    ROUND2_WHILE_SPINNING("While_Spinning"),
    ROUND2_LIGHTNING("On_Lightning_Strike"),
    ROUND2_SPIN_STOP("On_Spinning_Stop"),
    ROUND2_CRATE_DISAPPEAR("On_Crate_Disappear"),
    POUCH_PLACE("On_Pouch_Place"),
    POUCH_LIGHTNING("On_Lightning_Strike"),
    POUCH_DISAPPEAR("On_Pouch_Disappear"),
    COSMIC_BREAKING("While_Breaking"),
    COSMIC_GIANT_APPEAR("Giant_Chest_Appears"),
    COSMIC_GIANT_CHEST_SPINNING("While_Giant_Chest_Spinning"),
    GIANT_REWARDS_FLY("While_Individual_Rewards_Fly"),
    GIANT_CRATE_DISAPPEAR("On_Crate_Disappear"),
    NO_ANIMATION_OPEN("On_Crate_Open"),
    CONTRABAND_PLACE_CRATE("On_Crate_Place"),
    CONTRABAND_REVEAL_ITEMS("On_Item_Reveal"),
    CONTRABAND_ITEMS_DISAPPEAR("On_Crate_Disappear"),
    CONTRABAND_FINAL_ITEMS_REVEAL("On_Final_Items_Reveal"),
    CONTRABAND_FINAL_ITEMS_SPIN("While_Final_Items_Spinning"),
    CONTRABAND_CRATE_DISAPPEAR("On_Crate_Disappear"),
    AIRSTRIKE_PLACE_CRATE("On_Crate_Place"),
    AIRSTRIKE_AXE_IMPACT("On_Axe_Impact"),
    AIRSTRIKE_CRATE_SPIN("While_Crate_Spinning"),
    AIRSTRIKE_DISAPPEAR("On_Crate_Disappear"),
    BREAKOUT_WHILE_BREAKING("While_Breaking"),
    BREAKOUT_DISAPPEAR("On_Crate_Disappear"),
    KNIGHT_CRATE_PLACE("On_Crate_Place"),
    KNIGHT_ITEM_REVEAL("On_Item_Reveal"),
    KNIGHT_CRATE_DISAPPEAR("On_Crate_Disappear");
    /**
     * Event suffix of the key; several constants share one, such as On_Crate_Place, and are told
     * apart by the prefix getFullPath adds.
     */
    private final String sound;

    AnimationSound(String sound) {
        this.sound = sound;
    }

    public String getSound() {
        return sound;
    }

    public String getFullPath() {
        // The animation prefix is the part of the constant's name before the first underscore,
        // e.g. PYRAMID for PYRAMID_FLYING_END.
        String animationType = name().split("_")[0];

        if (animationType.equalsIgnoreCase("airstrike")) {
            animationType = "AirStrike";
        } else if (animationType.equalsIgnoreCase("giant")) {
            animationType = "Cosmic";
        } else {
            // Other prefixes keep only their first letter upper-case: ROUND2 becomes Round2,
            // giving Round2_Animation_Sounds.On_Spinning_Stop for ROUND2_SPIN_STOP.
            animationType = Character.toUpperCase(animationType.charAt(0)) + animationType.substring(1).toLowerCase();
        }

        return animationType + "_Animation_Sounds." + getSound();
    }

    public String getVolumePath(String soundPath) {
        return soundPath + "_Volume";
    }

    public String getPitchPath(String soundPath) {
        return soundPath + "_Pitch";
    }

    public void playSounds(Set<Player> players, Player crateOpener, Location location) {
        String soundPath = getFullPath();
        List<String> sounds = MonthlyCrate.sounds.getOrDefault(soundPath, Collections.emptyList());
        // Volume and pitch both come from soundsVolumes under the key plus _Volume or _Pitch, the
        // same strings getVolumePath and getPitchPath build, and fall back to 1 when absent; a key
        // with no sound list plays nothing.
        float volume = MonthlyCrate.soundsVolumes.containsKey(soundPath + "_Volume") ? MonthlyCrate.soundsVolumes.get(soundPath + "_Volume") : 1;
        float pitch = MonthlyCrate.soundsVolumes.containsKey(soundPath + "_Pitch") ? MonthlyCrate.soundsVolumes.get(soundPath + "_Pitch") : 1;

        // Blank entries and names XSound cannot match are dropped, so a misspelt sound is skipped
        // without an error.
        for (XSound sound : sounds.stream()
                .filter(sound -> sound != null && !sound.isEmpty())
                .map(XSound::matchXSound)
                .filter(Optional::isPresent)
                .map(Optional::get).collect(Collectors.toList())) {
            SoundData soundData = new SoundData(sound, volume, pitch);

            // The opener hears each sound first, only when non-null and online; the players set is
            // then played to with no online check.
            if (crateOpener != null && crateOpener.isOnline()) soundData.playTo(crateOpener, location);

            players.forEach(onlinePlayer -> {
                soundData.playTo(onlinePlayer, location);
            });
        }
    }
}
