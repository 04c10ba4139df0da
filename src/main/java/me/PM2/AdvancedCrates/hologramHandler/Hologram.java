package me.PM2.AdvancedCrates.hologramHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.PM2.AdvancedCrates.MonthlyCrate;

import org.bukkit.entity.Player;

/**
 * A multi-line packet hologram shown to a set of players. It is listed in MonthlyCrate.holograms,
 * so it is hidden from everyone on disable.
 */
public class Hologram {

	private final List<PacketHologram> lines;
	private final Set<Player> shownTo = new HashSet<>();

	public Hologram(List<PacketHologram> lines) {
		this.lines = lines;
		// Registered here, so every hologram that is created is hidden on disable, even one that
		// was never shown.
		MonthlyCrate.holograms.add(this);
	}

	public void show(Player player) {
		lines.forEach(line -> line.sendAllPackets(player, true));
		// This is a set, so a player is recorded once, but the packets are sent again each time.
		shownTo.add(player);
	}

	/** Destroys every line for every player it was shown to. */
	public void hideFromAll() {
		for (PacketHologram line : lines) {
			// The destroy packet is built when first needed and then reused.
			if (line.getDestroyPacket() == null) line.createDestroyPacket();
			shownTo.forEach(player -> line.getHandler().sendPacket(player, line.getDestroyPacket()));
		}
		shownTo.clear();
	}
}
