/*
 * Builds a roulette-table animation from packet holograms above a crate block, then shows the
 * crate's rewards. The constructor creates every hologram, draws the rewards and a winning number,
 * sends the spawn packets and starts a one-tick asynchronous timer. Each tick, run picks a phase
 * from the shared counter: chips drift inward until 20, the wheel and ball spin until 140, the
 * ball lands and the rewards appear at exactly 140, and cleanup runs from 240. Every tick ends by
 * incrementing the counter and flushing the packet buffer, so a phase's queued packets go out in
 * the same tick.
 */
package me.PM2.AdvancedCrates.animations.casino;

import java.util.ArrayList;
import java.util.List;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CasinoRouletteAnimationV2 extends AnimationHandler {

	private List<PacketHologram> rouletteWheel = new ArrayList<>();
	private List<PacketHologram> rouletteNumbers = new ArrayList<>();
	private PacketHologram ball;
	private PacketHologram dealer;
	private PacketHologram spinButton;
	private List<PacketHologram> chips = new ArrayList<>();

	private double wheelRotation = 0;
	private double ballAngle = 0;
	private double ballRadius = 3;
	private boolean spinning = false;
	private int winningNumber = -1;

	public CasinoRouletteAnimationV2(RepeatingTaskHelper taskHelper, Block block, Player player, Crate crate,
			INMSHandler nmsHandler) {
		super(crate, nmsHandler, player, taskHelper);
		setBlock(block);
		// Every other position is an offset from this top-centre point of the block.
		setTargetLocation(block.getLocation().clone().add(0.5, 1.0, 0.5));

		// Create roulette wheel
		for (int i = 0; i < 36; i++) {
			// Slot i sits at i times 10 degrees on a circle of radius 3; slot 9, for example, is
			// at 90 degrees, 3 blocks along +Z.
			double angle = (2 * Math.PI / 36) * i;
			Location wheelLoc = getTargetLocation().clone().add(Math.cos(angle) * 3, 0, Math.sin(angle) * 3);
			PacketHologram wheelPart = new PacketHologram("", wheelLoc, wheelLoc.getY(), nmsHandler);
			// Even slots are red and odd slots black, and slot 0 is then overridden to green.
			Material material = i % 2 == 0 ? Material.RED_WOOL : Material.BLACK_WOOL;
			if (i == 0)
				material = Material.GREEN_WOOL;
			wheelPart.createEquipmentPacketHelmet(new ItemStack(material));
			rouletteWheel.add(wheelPart);
			getAnimationHolograms().add(wheelPart);
			getPackets().addAll(wheelPart.getAllPackets(true));

			// Number display for each section
			PacketHologram number = new PacketHologram((i % 2 == 0 ? "§c" : "§0") + i,
					wheelLoc.clone().add(0, 0.5, 0), wheelLoc.getY() + 0.5, nmsHandler);
			rouletteNumbers.add(number);
			getAnimationHolograms().add(number);
			getPackets().addAll(number.getAllPackets(true));
		}

		// Create wheel center piece
		PacketHologram center = new PacketHologram("", getTargetLocation(), getTargetLocation().getY(), nmsHandler);
		center.createEquipmentPacketHelmet(new ItemStack(Material.GOLD_BLOCK));
		getAnimationHolograms().add(center);
		getPackets().addAll(center.getAllPackets(true));

		// Create roulette ball
		ball = new PacketHologram("", getTargetLocation().clone().add(3, 0.3, 0), getTargetLocation().getY() + 0.3,
				nmsHandler);
		ball.createEquipmentPacketHelmet(new ItemStack(Material.ENDER_PEARL));
		getAnimationHolograms().add(ball);
		getPackets().addAll(ball.getAllPackets(true));

		// Create dealer
		dealer = new PacketHologram("§6§lPlace Your Bets!", getTargetLocation().clone().add(0, 3, 0),
				getTargetLocation().getY() + 3, nmsHandler);
		dealer.createEquipmentPacketHelmet(new ItemStack(Material.GOLDEN_HELMET));
		getAnimationHolograms().add(dealer);
		getPackets().addAll(dealer.getAllPackets(true));

		// Create betting chips around the table
		for (int i = 0; i < 8; i++) {
			double angle = (2 * Math.PI / 8) * i;
			// Eight chips sit 45 degrees apart at radius 4.5, outside the wheel's ring of 3, and
			// cycle through four colours.
			Location chipLoc = getTargetLocation().clone().add(Math.cos(angle) * 4.5, 0, Math.sin(angle) * 4.5);
			PacketHologram chip = new PacketHologram("", chipLoc, chipLoc.getY(), nmsHandler);
			Material[] chipMaterials = { Material.RED_CONCRETE, Material.BLUE_CONCRETE, Material.GREEN_CONCRETE,
					Material.YELLOW_CONCRETE };
			chip.createEquipmentPacketHelmet(new ItemStack(chipMaterials[i % 4]));
			chips.add(chip);
			getAnimationHolograms().add(chip);
			getPackets().addAll(chip.getAllPackets(true));
		}

		// The winning number, 0 to 35, is drawn independently of the rewards; it only decides
		// where the ball lands and what the dealer announces.
		getRewards().addAll(getRandomRewards(crate.getSize()));
		winningNumber = (int) (Math.random() * 36);
		// With a delay of 0 and a period of 1, run fires every tick from now on; the task id is
		// stored so the helper can cancel the task.
		runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0L, 1L);
		taskHelper.setTaskID(super.getTaskId());
		// Sends the spawn packets for everything built above, then empties the buffer so the first
		// run starts with nothing queued.
		sendPackets();
		clearPackets();
	}

	@Override
	public void run() {
		if (getCounter() < 20) {
			// Betting phase
			chips.forEach(chip -> {
				Location original = chip.getLocation();
				// Each tick aims at a fresh random point within one block of the centre on X and Z
				// and covers 10% of the way, so a chip 4.5 blocks out first moves about 0.35 to
				// 0.55 blocks and slows as it closes in.
				Location randomTarget = getTargetLocation().clone().add((Math.random() - 0.5) * 2, 0,
						(Math.random() - 0.5) * 2);
				chip.teleport(original.clone().add(randomTarget.clone().subtract(original).multiply(0.1)));
				chip.createTeleportPacket();
			});
			if (getCounter() == 10) {
				dealer.setCustomName("§e§lNo More Bets!");
				dealer.createMetadataPacket();
			}
		} else if (getCounter() < 140) {
			// Spinning phase
			spinning = true;
			// The speed factor falls from 1 at tick 20 to 0.1 at tick 128 and stays there, so the
			// wheel turns 0.2 radians per tick at tick 20, 0.1 at tick 80 and 0.02 from tick 128
			// on.
			wheelRotation += 0.2 * Math.max(0.1, (140 - getCounter()) / 120.0);

			// Update wheel positions
			for (int i = 0; i < rouletteWheel.size(); i++) {
				double angle = (2 * Math.PI / 36) * i + wheelRotation;
				Location wheelLoc = getTargetLocation().clone().add(Math.cos(angle) * 3, 0, Math.sin(angle) * 3);
				rouletteWheel.get(i).teleport(wheelLoc);
				rouletteWheel.get(i).createTeleportPacket();
				rouletteNumbers.get(i).teleport(wheelLoc.clone().add(0, 0.5, 0));
				rouletteNumbers.get(i).createTeleportPacket();
			}

			// Ball movement
			ballAngle -= 0.3 * Math.max(0.1, (140 - getCounter()) / 120.0);
			// From tick 61 on, the ball spirals inward by 0.02 per tick and reaches the floor
			// radius of 2 at tick 110.
			if (getCounter() > 60) {
				ballRadius = Math.max(2, ballRadius - 0.02);
			}
			// The sine term makes the ball bob 0.1 up and down around 0.3 above the table.
			Location ballLoc = getTargetLocation().clone().add(Math.cos(ballAngle) * ballRadius,
					0.3 + Math.sin(getCounter() * 0.5) * 0.1, Math.sin(ballAngle) * ballRadius);
			ball.teleport(ballLoc);
			ball.createTeleportPacket();

			if (getCounter() % 5 == 0) {
				// Particles appear every fifth tick; on old server versions the name goes in the
				// second argument, and otherwise in the third.
				sendParticlesAndEffects(ballLoc, Utils.isVersionOld() ? "CRIT" : null, Utils.isVersionOld() ? null : "CRIT", 3);
			}
		} else if (getCounter() == 140) {
			// Ball lands
			spinning = false;
			// Uses the final wheelRotation so the ball lands beside the winning slot where that
			// slot now stands, at radius 2.5, between the spin floor of 2 and the slot ring of 3.
			double winAngle = (2 * Math.PI / 36) * winningNumber + wheelRotation;
			Location landLoc = getTargetLocation().clone().add(Math.cos(winAngle) * 2.5, 0.3,
					Math.sin(winAngle) * 2.5);
			ball.teleport(landLoc);
			ball.createTeleportPacket();

			dealer.setCustomName("§6§l" + winningNumber + " WINS!");
			dealer.createMetadataPacket();

			sendParticlesAndEffects(landLoc, Utils.isVersionOld() ? "FIREWORKS_SPARK" : null, Utils.isVersionOld() ? null : "FIREWORKS_SPARK", 100);
			getLightningPackets().add(getHandler().getLightningPacket(landLoc));

			// Destroy roulette table
			rouletteWheel.forEach(wheel -> {
				wheel.setTimeToDestroy(true);
				wheel.createDestroyPacket();
			});
			rouletteNumbers.forEach(num -> {
				num.setTimeToDestroy(true);
				num.createDestroyPacket();
			});
			ball.setTimeToDestroy(true);
			ball.createDestroyPacket();
			chips.forEach(chip -> {
				chip.setTimeToDestroy(true);
				chip.createDestroyPacket();
			});

			// Display winnings
			for (int i = 0; i < getRewards().size(); i++) {
				Reward reward = getRewards().get(i);
				double angle = (2 * Math.PI / getRewards().size()) * i;
				Location winLoc = getTargetLocation().clone().add(Math.cos(angle) * 2, 0, Math.sin(angle) * 2);
				
				// Stacks three gold blocks at 0.3, 0.2 and 0.1 below the reward.
				for (int j = 0; j < 3; j++) {
				    PacketHologram stack = new PacketHologram("", winLoc.clone().add(0, - 0.3 + j * 0.1, 0), winLoc.getY() + j * 0.1 - 0.3, getHandler());
				    stack.createEquipmentPacketHelmet(new ItemStack(Material.GOLD_BLOCK));
				    getAnimationHolograms().add(stack);
				    getPackets().addAll(stack.getAllPackets(true));
				}
				
                PacketHologram payout = new PacketHologram("§6§l$$$ PAYOUT $$$", winLoc.clone().add(0, 1, 0), winLoc.getY() + 1, getHandler());
                getAnimationHolograms().add(payout);
                getPackets().addAll(payout.getAllPackets(true));
				
				PacketHologram rewardHolo = new PacketHologram(
						"§e" + reward.getItemBuilder().getDisplayName(),
						winLoc, winLoc.getY(), getHandler());
				rewardHolo.createEquipmentPacket(reward.getReward());
				getAnimationHolograms().add(rewardHolo);
				getPackets().addAll(rewardHolo.getAllPackets(true));
			}

			// Messages and reward queuing happen once, since only tick 140 reaches this branch;
			// ticks 141 to 239 match no branch and only refresh packets.
			Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
			queueRewards();
		} else if (getCounter() >= 240) {
			cleanup();
		}

		counterIncrement();
		// Re-adds every hologram's packets with false, where each hologram used true when it was
		// built, so they are sent after the packets the phase queued.
		getAllHolograms().forEach(holo -> getPackets().addAll(holo.getAllPackets(false)));
		sendPackets();
		clearPackets();
	}

	/**
	 * Destroys every animation hologram and removes its entity, then sends the destroy packets to
	 * all online players rather than just nearby ones, releases the crate for its next opening and
	 * stops the timer.
	 */
	private void cleanup() {
		getAnimationHolograms().forEach(holo -> {
			holo.setTimeToDestroy(true);
			holo.createDestroyPacket();
			holo.removeEntity();
		});
		getDestroyPackets()
				.forEach(packet -> Bukkit.getOnlinePlayers().forEach(p -> getHandler().sendPacket(p, packet)));
		releaseOpening();
		cancel();
	}
}
