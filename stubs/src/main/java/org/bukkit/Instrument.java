// Stand-in for the Bukkit API enum org.bukkit.Instrument (XSeries' XSound names it in a signature).
package org.bukkit;

public enum Instrument {
    PIANO,
    BASS_DRUM,
    SNARE_DRUM,
    STICKS,
    BASS_GUITAR
}
