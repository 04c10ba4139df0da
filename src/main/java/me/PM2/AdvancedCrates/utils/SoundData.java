package me.PM2.AdvancedCrates.utils;

import com.cryptomorin.xseries.advancedcrates.XSound;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A sound with its volume and pitch, as configured in sounds.yml, played to single players. */
public class SoundData {

    private final XSound sound;
    private final float volume;
    private final float pitch;

    public SoundData(XSound sound, float volume, float pitch) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
    }

    public void playTo(Player player, Location location) {
        // Only this player hears it, from location. A volume above 1 widens the range rather than
        // the loudness.
        player.playSound(location, sound.parseSound(), volume, pitch);
    }
}
