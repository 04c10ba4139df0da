/*
 * Runs the second-round crate animation as a repeating Bukkit task. The constructor rolls a reward
 * for each slot of packet holograms. run() spins the slots along precomputed circle paths and
 * changes their items every changeTime ticks. When the spin ends, it picks the winning slots and
 * hands each one to a Round2Ending task. Each visible slot is a list of three holograms at
 * different heights and poses. whichStandHasItem records which of the three wears the item, and
 * hologramItem and hologramReward hold what the slot shows. sendPackets streams everything to the
 * opener and nearby players and tracks who has seen it in shownToPlayers. Delayed tasks after the
 * spin settle rewards or open the reroll menu, restore the crate block, release MonthlyCrate
 * bookkeeping and destroy every hologram through clear().
 */
package me.PM2.AdvancedCrates.animations.round;

import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XSound;
import com.google.common.collect.Lists;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.reroll.RerollReward;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.listeners.MonthlyCrateListener;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The caller schedules this as a repeating task whose id is kept in taskhelper. The end of run and
 * clear() both read that id, null taskhelper and cancel, so any tick still queued returns at once.
 */
public class Round2Animation extends BukkitRunnable {
	Location blockLoc;
	/**
	 * Number of slots spun. run treats 0 to 7 as the high stands and 8 onward as the low stands,
	 * so this must not exceed the size of stands plus stands2.
	 */
	int size;
	String crateName;
	RepeatingTaskHelper taskhelper;
	/**
	 * Ticks spun so far. run compares it with animationLenght * 20 and uses it as the index into
	 * every path list.
	 */
	int counter = 0;
	Player player;
	/**
	 * Listeners tied to this opening; the final cleanup task unregisters each one.
	 */
	Set<Listener> chunksLoad = null;
	boolean hasBestPrize = true;
	Crate crate;
	List<List<PacketHologram>> standsItemChanged = new ArrayList<List<PacketHologram>>();
	/**
	 * Instant_Spell or Flame (case-insensitive) adds particles on item changes; any other value
	 * shows none.
	 */
	String changeParticle = "";
	/**
	 * When set, each mystery reveal and the best prize reveal queue a lightning packet and play
	 * the strike sounds.
	 */
	boolean lightning = true;
	/**
	 * Low rewards barred for the opener by blacklisted permissions. Every low roll excludes them,
	 * and excludeRewards is reset to them.
	 */
	final Set<Reward> removeItems = new HashSet<Reward>();
	HashMap<List<String>, List<Reward>> blacklistedPermissions;
	/**
	 * High rewards barred for the opener; every best-prize roll excludes them.
	 */
	final List<Reward> removeItemsHigh = new ArrayList<Reward>();
	HashMap<List<String>, List<Reward>> blacklistedPermissionsHigh;
	/**
	 * Spin centre: one block along x and two above the crate block.
	 */
	Location targetLocation;
	/**
	 * Half of 180 divided by the configured speed. Path steps are 3.7 divided by this value.
	 * Example: speed 45 gives 180/45 = 4, halved to 2, a step argument of 1.85.
	 */
	float animationSpeed = 1F;
	/**
	 * Configured length, halved in the constructor. run spins for animationLenght * 20 ticks, so a
	 * configured 10 gives 100 ticks.
	 */
	double animationLenght;
	/**
	 * Number of spinning slots that win, not counting the best prize.
	 */
	int prizeSize = 0;

	/**
	 * Items of the winning slots in the order their endings are scheduled; handed to the reroll
	 * menu.
	 */
	List<ItemStack> prizes = new ArrayList<ItemStack>();

	// Mystery items
	int changeTime = 16;

	/**
	 * True only when both the crate's round-two and general mystery options are on. Slots then
	 * start with mystery items and are revealed one by one, instead of all being rerolled on each
	 * change tick.
	 */
	boolean showMysteryItems = false;
	/**
	 * When true, each rolled low reward joins excludeRewards, so a pass does not show one twice.
	 */
	boolean rewardsDontRepeat = false;
	boolean onlySeeableByOpener;
	/**
	 * Exclusion list for low rolls when rewards must not repeat; restarted from removeItems before
	 * each full reroll.
	 */
	List<Reward> excludeRewards = new ArrayList<Reward>();

	// Holograms & Math
	PacketHologram bestStandsSmall;
	/**
	 * Three holograms for the best prize; filled only when the crate has best prizes, and never
	 * moved by the spin.
	 */
	List<PacketHologram> BestStand = new ArrayList<PacketHologram>();
	/**
	 * High slots, one three-hologram list per spawn position; a slot's position in this list is
	 * its slot number.
	 */
	final ArrayList<List<PacketHologram>> stands = new ArrayList<List<PacketHologram>>();
	/**
	 * Low slots; a low slot's number is its position here plus 8.
	 */
	final ArrayList<List<PacketHologram>> stands2 = new ArrayList<List<PacketHologram>>();
	/**
	 * Name label for each high slot, aligned by index with stands.
	 */
	ArrayList<PacketHologram> standsSmall = new ArrayList<PacketHologram>();
	/**
	 * Name label for each low slot, aligned by index with stands2.
	 */
	ArrayList<PacketHologram> standsSmall2 = new ArrayList<PacketHologram>();
	/**
	 * Item currently shown per slot, keyed by the slot's hologram list. Those lists are not
	 * changed after construction, so their list hash stays stable as a key.
	 */
	HashMap<Object, ItemStack> hologramItem = new HashMap<Object, ItemStack>();
	/**
	 * Reward behind each slot's item, filled by run. In non-mystery mode counter 0 is a change
	 * tick, so every slot has an entry from the first tick on. In mystery mode a slot gets one
	 * when it is revealed.
	 */
	HashMap<Object, Reward> hologramReward = new HashMap<Object, Reward>();
	List<PacketHologram> publicHolograms = new ArrayList<PacketHologram>();
	final INMSHandler handler = NameTagAPI.getNMSHandler();
	/**
	 * Which of the three holograms wears the item: 0 for tool types, 1 for types accepted by
	 * Utils.checkIfContainsItems, 2 otherwise.
	 */
	HashMap<List<PacketHologram>, Integer> whichStandHasItem = new HashMap<List<PacketHologram>, Integer>();
	/**
	 * Squared proximity radius, set from the crate. getNearbyEntities leaves out players inside it
	 * unless visibility is All, and it is passed on to each Round2Ending.
	 */
	int proximityDistance = 7;
	/**
	 * Squared packet view distance; the constructor replaces this initial value with
	 * howFarShownPackets times itself.
	 */
	int howFarShown = MonthlyCrate.howFarShownPackets ^ 2;
	/**
	 * Players that have received the spawn packets. It is taken from taskhelper in the
	 * constructor, then grown by processPlayer and shrunk by sendPackets.
	 */
	Set<Player> shownToPlayers = new HashSet<Player>();
	/**
	 * Lightning packets queued by run and sent by processPlayer, which empties the list after each
	 * player.
	 */
	List<Object> lightningPackets = new ArrayList<Object>();

	/**
	 * Guaranteed rewards still to be placed. Each placement takes one at random and removes it, so
	 * these appear before any random low roll.
	 */
	List<Reward> guaranteedRewards = new ArrayList<Reward>();

	Location blockPlacedLocation;
	/**
	 * True for Individual or Opener visibility. Nearby-player lookups then return nothing, so the
	 * opener is the one who gets packets and sounds.
	 */
	boolean individual = false;
	/**
	 * True for All visibility, which lets getNearbyEntities include players inside the proximity
	 * radius.
	 */
	boolean all = false;

	/**
	 * Circle paths keyed by slot index. Each list holds one point per tick and is indexed by
	 * counter. The Small maps hold the label paths on smaller radii.
	 */
	HashMap<Integer,List<Location>> nextPointLocationsLow;
	HashMap<Integer,List<Location>> nextPointLocationsHigh;
	HashMap<Integer,List<Location>> nextPointLocationsLowSmall;
	HashMap<Integer,List<Location>> nextPointLocationsHighSmall;

	/**
	 * Sound radius in blocks, 8 unless configured; getNearbyEntitiesSounds squares it.
	 */
	int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance",8);

	/**
	 * Reads the crate settings and builds the high, low and best-prize slots with their labels and
	 * first items. It then plays the placement sound, sends the first packets and precomputes the
	 * circle paths. player must be non-null, since the first permission loop calls hasPermission
	 * on it.
	 */
	@SuppressWarnings("unchecked")
	public Round2Animation(RepeatingTaskHelper taskhelper, Location blockLoc, Crate crate, String crateName, Player player,
			Set<Listener> chunksLoad, Location blockPlacedLocation
			) {

	    ArrayList<Location> locList = null;
	    ArrayList<Location> locList2 = null;
		this.taskhelper = taskhelper;
		this.blockLoc = blockLoc;
		this.crate = crate;
		this.blockPlacedLocation = blockPlacedLocation;
		this.crateName = crateName;
		this.player = player;
		this.chunksLoad = chunksLoad;

		// A size of 8 means the low ring is not built.
		size = crate.getRound2CrateSize();
		shownToPlayers = taskhelper.getShownToPlayers();
		onlySeeableByOpener = crate.getOnlySeeableByOpener();
		hasBestPrize = crate.hasBestPrizes();
		changeParticle = crate.getItemChangeParticleRound();
		// Opener visibility is treated as Individual, so both suppress nearby-player lookups.
		individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
		all = crate.getVisibilityOption().equalsIgnoreCase("All");

		lightning = crate.isRound2Lightning();

		// Shallow copies of the crate's blacklist maps.
		blacklistedPermissions = new HashMap<>(crate.getBlacklistedPermissions());

		blacklistedPermissionsHigh = new HashMap<>(crate.getBlacklistedPermissionsHigh());

		Location targetLocation = new Location(this.blockLoc.getWorld(), this.blockLoc.getX() + 1, this.blockLoc.getY() + 2, this.blockLoc.getZ());
		this.targetLocation =targetLocation;

		animationSpeed = (float) (180.0 / crate.getRound2AnimationSpeed());
		animationSpeed = animationSpeed/2;
		animationLenght = crate.getRound2AnimationLenght();

		prizeSize = crate.getPrizeSize();

		this.guaranteedRewards.addAll(crate.getGuaranteedRewards());

		this.showMysteryItems = (crate.showRound2MysteryItems() && crate.showMysteryItems());

		// Spreads the mystery reveals over the spin: length*20 ticks over size+4 changes. Example:
		// length 10 with 20 slots gives 200/24 = 8, halved below to 4.
		if(this.showMysteryItems)
			this.changeTime = (int) (this.animationLenght * 20 / (this.size + 4));

		// Halved after changeTime is derived, so the mystery spacing uses the full configured
		// length.
		this.animationLenght = this.animationLenght / 2;

		// Halved with integer division, so a default of 16 becomes 8. run uses this value as a
		// modulus, so it must stay at least 1.
		this.changeTime = this.changeTime / 2;

		this.rewardsDontRepeat = crate.getRewardsDontRepeat();

		// Permissions
		for(List<String> perm : this.blacklistedPermissions.keySet()) {
			// Any one permission in a key's list bars every reward listed for that key. After the
			// first match the whole list is already added, so the loop breaks.
			for(String p : perm) {
				if(player.hasPermission(p)) {
					this.removeItems.addAll(this.blacklistedPermissions.get(perm));
					break;
				}
			}
		}

		if(player != null)
			for(List<String> perm : this.blacklistedPermissionsHigh.keySet()) {
				for(String p : perm) {
					if(player.hasPermission(p)) {
						this.removeItemsHigh.addAll(this.blacklistedPermissionsHigh.get(perm));
						break;
					}
				}
			}

		// Squared so it can be compared with distanceSquared without a square root.
		this.howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;

		this.proximityDistance = crate.getProximity() * crate.getProximity();

		// Public label six blocks above the crate, kept in publicHolograms so that sendPackets and
		// clear include it.
		if(player != null)
			this.publicHolograms = MonthlyCrate.publicHologramPacket(new Location(this.blockLoc.getWorld(),
					this.blockLoc.getX() + 1, this.blockLoc.getY() + 6, this.blockLoc.getZ()), player, crate.getPublicHologramText(), handler);

		// Same point as targetLocation; the high spawn positions are taken around it, and the low
		// ones one block lower.
		Location targetLocation2 = new Location(this.blockLoc.getWorld(), this.blockLoc.getX() + 1, this.blockLoc.getY() + 2, this.blockLoc.getZ());

		// High Stands

		locList = MonthlyCrateListener.getSpawnLocations(targetLocation2, 8);

		// Low Stands
		Location loc = new Location(targetLocation2.getWorld(),targetLocation2.getX(),targetLocation2.getY()-1,targetLocation2.getZ());;
		// Skips the low ring for size 8; otherwise asks for 12 spawn positions one block lower.
		locList2 = (size == 8) ? new ArrayList<Location>(): MonthlyCrateListener.getSpawnLocations2(loc, 12);

		// Sound
		for(String s : MonthlyCrate.sounds.get("Round2_Animation_Sounds.On_Crate_Place")) {
			// Blank entries in the configured sound list are skipped.
			if(s == null || s.isEmpty()) continue;

			// matchXSound(...).get() expects each configured name to resolve to a sound.
			SoundData soundData = new SoundData(XSound.matchXSound(s).get(),
					MonthlyCrate.soundsVolumes.get("Round2_Animation_Sounds.On_Crate_Place_Volume"),
					MonthlyCrate.soundsVolumes.get("Round2_Animation_Sounds.On_Crate_Place_Pitch"));

			// Nearby players plus the opener. The set keeps an opener who is also nearby from
			// hearing the sound twice.
			Set<Player> finalToSendSounds = new HashSet<>(this.getNearbyEntitiesSounds());

			if(player != null && player.isOnline())
				finalToSendSounds.add(player);

			finalToSendSounds.forEach(p -> soundData.playTo(p, this.blockLoc));

		}

		List<ItemStack> mysteryItems = crate.getMysteryItems();
		List<String> mysteryNames = crate.getMysteryNames();

		// Non-repeat tracking starts from the barred low rewards.
		this.excludeRewards.clear();
		this.excludeRewards.addAll(removeItems);

		// Index of the hologram in the current slot that wears the item, recomputed for each slot.
		int standSize = 0;
		for(Location Location : locList) {
			ItemStack shownItem = null;
			Reward reward = null;
			List<PacketHologram> packets = new ArrayList<PacketHologram>();
			standSize = 0;
			// Three holograms per slot, with different heights, yaws and poses; the item is later
			// put on the one that suits its type.
			for(int i = 0; i < 3; i++) {

				float yaw2Add = 0;
				double heightY = 0;

				if(i == 0) {
					heightY = -1.45D;
					yaw2Add = -36;
				}
				else if(i == 1) {
					heightY = -1.20D;
					yaw2Add = 64;
				} else {
					heightY = -0.46D;
					yaw2Add = -9.1F;
				}
				// The yaw offsets add up on the same Location object, so relative to its start the
				// three holograms get -36, +28 and +18.9.
				Location.setYaw(Location.getYaw() + yaw2Add);

				Location loc2 = null;
				PacketHologram stand;
				if(i == 0)
					stand = new PacketHologram(("" ), Location, (Location.getY() + heightY), handler, 260F,315F,0F);
				else if(i == 1)
					stand = new PacketHologram(("" ), Location, (Location.getY() + heightY), handler, 275F,320F,0F);
				else
					stand = new PacketHologram(("" ), Location, (Location.getY() + heightY), handler, 350F,325F,345F);
				packets.add(stand);

			}

			// Mystery mode shows a random mystery item with a random configured name, or an empty
			// name if none are configured. No reward is chosen yet.
			if(showMysteryItems) {
				// Cloned so setting the name does not change the crate's own mystery item.
				shownItem = mysteryItems.get(ThreadLocalRandom.current().nextInt(0, mysteryItems.size())).clone();

				ItemMeta itemMeta = shownItem.getItemMeta();

				if(mysteryNames.isEmpty())
					itemMeta.setDisplayName("");
				else
					itemMeta.setDisplayName(
							Common.colorize(mysteryNames.get(ThreadLocalRandom.current().nextInt(0, mysteryNames.size()))));
				shownItem.setItemMeta(itemMeta);
			} else {
				// Guaranteed rewards are placed first, one each. After that, random low rewards
				// are drawn without the barred ones, and also without the ones already shown when
				// rewards must not repeat.
				if(!guaranteedRewards.isEmpty()) {

					reward = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
					guaranteedRewards.remove(reward);

				} else
					reward = crate.getRandomRewardLow(rewardsDontRepeat ? this.excludeRewards : new ArrayList<>(removeItems));
				shownItem = reward.getReward().clone();

				if(rewardsDontRepeat)
					excludeRewards.add(reward);

				// A reward whose min or max is non-zero gets a number rolled for {random_number};
				// when both are 0 the item is left as it is.
				if(reward.getRandomNumberMax() != 0.0 || reward.getRandomNumberMin() != 0.0) {
					ItemMeta itemMeta = shownItem.getItemMeta();
					double a = reward.getRandomNumberMax(),
						b = reward.getRandomNumberMin(),
						maxrandom = a,
						minrandom = b,
						randomNumber = minrandom;

					if(a<b)
						MonthlyCrate.Errors.add("A Reward which path is ''"+reward.getPath()+"'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");

					// Rolls only when max is positive and differs from min; otherwise the value
					// stays at min. A double is drawn below max + 0.01 so that max itself can come
					// up, and a whole number uses max + 1 as its exclusive bound. Example: min 1,
					// max 5 gives 1 to 5. Rejected bounds are caught, logged in debug mode, and
					// leave min.
					if(maxrandom > 0 && maxrandom != minrandom)
						if(reward.isRandomNumberDoubleValue()) {
							try {
								randomNumber = ThreadLocalRandom.current().nextDouble(minrandom, maxrandom + 0.01D);
							} catch (Exception e) {
								if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
								if(MonthlyCrate.debug)  System.out.println(e);
							}
						}else
							try {
								randomNumber = ThreadLocalRandom.current().nextLong((long) minrandom, (long) maxrandom + 1);
							} catch (Exception e) {
								if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
								if(MonthlyCrate.debug)   System.out.println(e);
							}

					// Fills {random_number} in the display name, or uses the material name when
					// the item has no display name.
					itemMeta.setDisplayName((shownItem.getItemMeta().hasDisplayName())
							? shownItem.getItemMeta().getDisplayName().replaceAll("\\{random_number\\}",
									(reward.isRandomNumberDoubleValue()) ? Double.toString(randomNumber) : Long.toString((long) randomNumber))
							: shownItem.getType().name());
					// The roll is kept on the reward and in randomNumberValues, which the ending
					// task later receives for this reward.
					reward.setRandomNumberValue(randomNumber);
					shownItem.setItemMeta(itemMeta);
					this.randomNumberValues.put(reward, randomNumber);
				}
			}

			// Picks the carrying hologram by item type: tools use the lowest, types accepted by
			// checkIfContainsItems the middle one, and everything else the top one.
			if(Utils.checkIfContainsTools((shownItem.getType()))) {
				whichStandHasItem.put(packets, 0);
				standSize = 0;
			}
			else if(Utils.checkIfContainsItems((shownItem.getType()))) {
				whichStandHasItem.put(packets, 1);
				standSize = 1;
			} else {
				// A null type, or any exception in the check, falls back to the middle hologram.
				try {
					if(shownItem.getType() != null) {
						whichStandHasItem.put(packets, 2);
						standSize = 2;
					}
					else {
						whichStandHasItem.put(packets, 1);
						standSize = 1;
					}

				} catch (Exception e) {
					whichStandHasItem.put(packets, 1);
					standSize = 1;
				}

			}

			// The label shows the display name, a default item name when that name is blank, or
			// the material name when there is none. Location.add raises the loop location by 0.8
			// before getY is read, so the height passed in is already raised.
			final PacketHologram standSmall = new PacketHologram((shownItem.getItemMeta()
					.hasDisplayName())
					? (shownItem.getItemMeta().getDisplayName().equals(""))
							? Utils.getDefaultItemName(shownItem)
							: shownItem.getItemMeta().getDisplayName()
							: shownItem.getType().name(),
							Location.add(0, 0.8, 0), ((Location.getY())), handler);

			// Every hologram gets air first, so only the chosen one carries the item.
			for(PacketHologram p: packets)
				p.createEquipmentPacket(new ItemStack(Material.AIR));

			packets.get(standSize).createEquipmentPacket((shownItem));

			// Reward is null in mystery mode.
			packets.get(standSize).setReward(reward);

			stands.add(packets);
			standsSmall.add(standSmall);
			// Every slot starts out unrevealed for mystery mode.
			standsItemChanged.add(packets);
		}

		// Low slots are built the same way as the high ones but stored in stands2 and
		// standsSmall2.
		for(Location Location : locList2) {
			ItemStack shownItem = null;
			Reward reward = null;
			List<PacketHologram> packets = new ArrayList<PacketHologram>();
			standSize = 0;
			for(int i = 0; i < 3; i++) {

				float yaw2Add = 0;
				double heightY = 0;

				if(i == 0) {
					heightY = -1.45D;
					yaw2Add = -36;
				}
				else if(i == 1) {
					heightY = -1.20D;
					yaw2Add = 64;
				} else {
					heightY = -0.46D;
					yaw2Add = -9.1F;
				}
				Location.setYaw(Location.getYaw() + yaw2Add);

				Location loc2 = null;
				PacketHologram stand;
				if(i == 0)
					stand = new PacketHologram(("" ), Location, (Location.getY() + heightY), handler, 260F,315F,0F);
				else if(i == 1)
					stand = new PacketHologram(("" ), Location, (Location.getY() + heightY), handler, 275F,320F,0F);
				else
					stand = new PacketHologram(("" ), Location, (Location.getY() + heightY), handler, 350F,325F,345F);
				packets.add(stand);

			}

			if(showMysteryItems) {
				shownItem = mysteryItems.get(ThreadLocalRandom.current().nextInt(0, mysteryItems.size())).clone();

				ItemMeta itemMeta = shownItem.getItemMeta();

				if(mysteryNames.isEmpty())
					itemMeta.setDisplayName("");
				else
					itemMeta.setDisplayName(
							Common.colorize(mysteryNames.get(ThreadLocalRandom.current().nextInt(0, mysteryNames.size()))));
				shownItem.setItemMeta(itemMeta);
			} else {
				if(!guaranteedRewards.isEmpty()) {
					reward = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
					guaranteedRewards.remove(reward);
				} else
					reward = crate.getRandomRewardLow(rewardsDontRepeat ? this.excludeRewards : new ArrayList<>(removeItems));
				shownItem = reward.getReward().clone();

				if(rewardsDontRepeat)
					excludeRewards.add(reward);

				if(reward.getRandomNumberMax() != 0.0 || reward.getRandomNumberMin() != 0.0) {
					ItemMeta itemMeta = shownItem.getItemMeta();
					double a = reward.getRandomNumberMax(),
						b = reward.getRandomNumberMin(),
						maxrandom = a,
						minrandom = b,
						randomNumber = minrandom;

					if(a<b)
						MonthlyCrate.Errors.add("A Reward which path is ''"+reward.getPath()+"'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");

					if(maxrandom > 0 && maxrandom != minrandom)
						if(reward.isRandomNumberDoubleValue()) {
							try {
								randomNumber = ThreadLocalRandom.current().nextDouble(minrandom, maxrandom + 0.01D);
							} catch (Exception e) {
								if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
								if(MonthlyCrate.debug)  System.out.println(e);
							}
						}else
							try {
								randomNumber = ThreadLocalRandom.current().nextLong((long) minrandom, (long) maxrandom + 1);
							} catch (Exception e) {
								if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
								if(MonthlyCrate.debug)   System.out.println(e);
							}

					itemMeta.setDisplayName((shownItem.getItemMeta().hasDisplayName())
							? shownItem.getItemMeta().getDisplayName().replaceAll("\\{random_number\\}",
									(reward.isRandomNumberDoubleValue()) ? Double.toString(randomNumber) : Long.toString((long) randomNumber))
							: shownItem.getType().name());
					shownItem.setItemMeta(itemMeta);
					reward.setRandomNumberValue(randomNumber);
					this.randomNumberValues.put(reward, randomNumber);
				}

			}

			if(Utils.checkIfContainsTools((shownItem.getType()))) {
				whichStandHasItem.put(packets, 0);
				standSize = 0;
			}
			else if(Utils.checkIfContainsItems((shownItem.getType()))) {
				whichStandHasItem.put(packets, 1);
				standSize = 1;
			} else {
				try {
					if(shownItem.getType() != null) {
						whichStandHasItem.put(packets, 2);
						standSize = 2;
					}
					else {
						whichStandHasItem.put(packets, 1);
						standSize = 1;
					}

				} catch (Exception e) {
					whichStandHasItem.put(packets, 1);
					standSize = 1;
				}

			}

			final PacketHologram standSmall = new PacketHologram((shownItem.getItemMeta()
					.hasDisplayName())
					? (shownItem.getItemMeta().getDisplayName().equals(""))
							? Utils.getDefaultItemName(shownItem)
							: shownItem.getItemMeta().getDisplayName()
							: shownItem.getType().name(),
							Location.add(0, 0.8, 0), ((Location.getY())), handler);

			for(PacketHologram p: packets)
				p.createEquipmentPacket(new ItemStack(Material.AIR));

			packets.get(standSize).createEquipmentPacket((shownItem));

			packets.get(standSize).setReward(reward);

			stands2.add(packets);
			standsSmall2.add(standSmall);
			standsItemChanged.add(packets);
		}

		// The best prize slot is a fixed group beside the crate. Its item comes from the high pool
		// minus removeItemsHigh, without guaranteed rewards or repeat tracking.
		if(hasBestPrize) {
			// 0.9 along x, three up and one back on z from the crate block; the holograms sit 0.3
			// further along z.
			Location targetLocationPrize = new Location(this.blockLoc.getWorld(), this.blockLoc.getX()+0.9, this.blockLoc.getY() + 3, this.blockLoc.getZ() -1);

			ItemStack shownItem;

			standSize = 0;

			for(int i = 0; i < 3; i++) {
				double heightY = 0;


				if(i == 0)
					heightY = -1.45D;
				else if(i == 1)
					heightY = -0.85D;
				else
					heightY = -0.11D;

				Location loc2 = null;
				PacketHologram stand;

				if(i == 0)
					stand = new PacketHologram(("" ), targetLocationPrize.clone().add(0, 0, 0.3), (targetLocationPrize.getY() + heightY), handler, 260F,315F,0F);
				else if(i == 1)
					stand = new PacketHologram(("" ), targetLocationPrize.clone().add(0, 0, 0.3), (targetLocationPrize.getY() + heightY), handler, 275F,320F,0F);
				else
					stand = new PacketHologram(("" ), targetLocationPrize.clone().add(0, 0, 0.3), (targetLocationPrize.getY() + heightY), handler, 350F,325F,345F);

				BestStand.add(stand);
			}

			if(showMysteryItems) {
				shownItem = mysteryItems.get(ThreadLocalRandom.current().nextInt(0, mysteryItems.size())).clone();

				ItemMeta itemMeta = shownItem.getItemMeta();

				if(mysteryNames.isEmpty())
					itemMeta.setDisplayName("");
				else
					itemMeta.setDisplayName(
							Common.colorize(mysteryNames.get(ThreadLocalRandom.current().nextInt(0, mysteryNames.size()))));
				shownItem.setItemMeta(itemMeta);
			} else {
				Reward reward = crate.getRandomRewardHigh(removeItemsHigh);
				shownItem = reward.getReward().clone();
				ItemMeta itemMeta = shownItem.getItemMeta();

				if(reward.getRandomNumberMax() != 0.0 || reward.getRandomNumberMin() != 0.0) {
					itemMeta = shownItem.getItemMeta();
					double a = reward.getRandomNumberMax(),
							b = reward.getRandomNumberMin(),
							maxrandom = a,
							minrandom = b,
							randomNumber = minrandom;

					if(a<b)
						MonthlyCrate.Errors.add("A Reward which path is ''"+reward.getPath()+"'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");

					if(maxrandom > 0 && maxrandom != minrandom)
						if(reward.isRandomNumberDoubleValue()) {
							try {
								randomNumber = ThreadLocalRandom.current().nextDouble(minrandom, maxrandom + 0.01D);
							} catch (Exception e) {
								if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
								if(MonthlyCrate.debug)  System.out.println(e);
							}
						}else
							try {
								randomNumber = ThreadLocalRandom.current().nextLong((long) minrandom, (long) maxrandom + 1);
							} catch (Exception e) {
								if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
								if(MonthlyCrate.debug)   System.out.println(e);
							}

					itemMeta.setDisplayName((shownItem.getItemMeta().hasDisplayName())
							? shownItem.getItemMeta().getDisplayName().replaceAll("\\{random_number\\}",
									(reward.isRandomNumberDoubleValue()) ? Double.toString(randomNumber) : Long.toString((long) randomNumber))
							: shownItem.getType().name());
					shownItem.setItemMeta(itemMeta);
					reward.setRandomNumberValue(randomNumber);
					this.randomNumberValues.put(reward, randomNumber);

				}
			}

			// targetLocationPrize.add changes it in place, moving the label 1 up and 0.8 along z;
			// the height argument is read after that move.
			bestStandsSmall = new PacketHologram((shownItem.getItemMeta()
					.hasDisplayName())
					? (shownItem.getItemMeta().getDisplayName().equals(""))
							? Utils.getDefaultItemName(shownItem)
							: shownItem.getItemMeta().getDisplayName()
							: shownItem.getType().name(),
					targetLocationPrize.add(0, 1.0, 0.8), ((targetLocationPrize.getY())), handler);

			if(Utils.checkIfContainsTools((shownItem.getType()))) {
				whichStandHasItem.put(BestStand, 0);
				standSize = 0;
			}
			else if(Utils.checkIfContainsItems((shownItem.getType()))) {
				whichStandHasItem.put(BestStand, 1);
				standSize = 1;
			} else {
				try {
					if(shownItem.getType() != null) {
						whichStandHasItem.put(BestStand, 2);
						standSize = 2;
					}
					else {
						whichStandHasItem.put(BestStand, 1);
						standSize = 1;
					}

				} catch (Exception e) {
					whichStandHasItem.put(BestStand, 1);
					standSize = 1;
				}

			}
			BestStand.get(standSize).createEquipmentPacket(shownItem);

			// Only the item is recorded here; the best prize reward enters hologramReward when run
			// first rolls or reveals it.
			hologramItem.put(BestStand, shownItem);
		}

		// First broadcast, so players in range see the slots before the first tick.
		sendPackets();

		// Clears the repeat tracking filled by construction so that run starts fresh.
		this.excludeRewards.clear();
		this.excludeRewards.addAll(this.removeItems);

		// Low slots circle at radius 4.5 one block lower and high slots at 3.5. The labels use
		// radii 4 and 3. All four paths share the same step argument.
		this.nextPointLocationsLow = Utils.getLocationsAroundCircle(targetLocation.clone().add(
				0, -1, 0), 4.5, (3.7/this.animationSpeed), 12);

		this.nextPointLocationsHigh = Utils.getLocationsAroundCircle(targetLocation, 3.5, (3.7/this.animationSpeed), 8);

		this.nextPointLocationsLowSmall = Utils.getLocationsAroundCircle(targetLocation.clone().add(0,-1,0), 4, (3.7/this.animationSpeed), 12);

		this.nextPointLocationsHighSmall = Utils.getLocationsAroundCircle(targetLocation, 3, (3.7/this.animationSpeed), 8);

		// Refilled because construction used up the entries, so run places every guaranteed reward
		// again.
		this.guaranteedRewards.clear();
		this.guaranteedRewards.addAll(crate.getGuaranteedRewards());

		// Watchdog: after 60*70 = 4200 ticks (210 seconds at 20 ticks per second) it cancels the
		// animation task if taskhelper is still set. The end of run nulls taskhelper, so a
		// finished animation is left alone.
		new BukkitRunnable() {
			public void run() {
				if(Round2Animation.this.taskhelper != null)
					Bukkit.getScheduler().cancelTask(Round2Animation.this.taskhelper.getTaskID());
			}
		}.runTaskLater(MonthlyCrate.getInstance(), 60 * 70);
	}

	/**
	 * Runs once per period. A negative helper counter acts as a start delay. Each tick below
	 * animationLenght*20 then plays sounds, changes items on change ticks, moves every slot one
	 * path step and resends packets. The first tick past that runs the ending once and cancels the
	 * task.
	 */
	@Override
	public void run() {

		// Null after the ending or clear, so ticks still queued do nothing.
		if(taskhelper == null)
			return;

		// Start delay: the helper counts up from a negative value, and the spin begins when it
		// reaches 0.
		if(taskhelper.getCounter() < 0) {
			taskhelper.increment();
			return;
		}

		if(this.counter < (this.animationLenght * 20)) {
			// Spinning sound every 5 ticks, which is four times a second at 20 ticks per second.
			if(counter % 5 == 0) {
				for(String s : MonthlyCrate.sounds.get("Round2_Animation_Sounds.While_Spinning")) {
					if(s == null || s.isEmpty()) continue;

					SoundData soundData = new SoundData(XSound.matchXSound(s).get(),
							MonthlyCrate.soundsVolumes.get("Round2_Animation_Sounds.While_Spinning_Volume"),
							MonthlyCrate.soundsVolumes.get("Round2_Animation_Sounds.While_Spinning_Pitch"));

					Set<Player> finalToSendSounds = new HashSet<>(this.getNearbyEntitiesSounds());

					if(player != null && player.isOnline())
						finalToSendSounds.add(player);

					finalToSendSounds.forEach(p -> soundData.playTo(p, this.blockLoc));
				}
			}

			// counter 0 is a change tick, so the first tick already changes or reveals items.
			if(counter % this.changeTime == 0) {
				if(this.showMysteryItems) {
					if(!this.standsItemChanged.isEmpty()) {

						// Reveals one unrevealed slot, chosen at random among those left; the last
						// one is taken directly.
						List<PacketHologram> standTemp = this.standsItemChanged.get(0);
						if(this.standsItemChanged.size() == 1)
							this.standsItemChanged.clear();
						else {
							standTemp = this.standsItemChanged
									.get(ThreadLocalRandom.current().nextInt(0, this.standsItemChanged.size()));
							this.standsItemChanged.remove(standTemp);
						}

						ItemStack shownItem = null;
						Reward reward = null;
						// The mystery item sits on the hologram chosen for its own type; that
						// index is read back so the old hologram can be cleared.
						int index = this.whichStandHasItem.get(standTemp);
						// The label is found by the slot's position in whichever of stands or
						// stands2 holds it.
						PacketHologram standSmall = ((this.stands.contains(standTemp))
														? this.standsSmall.get(this.stands.indexOf(standTemp))
														: this.standsSmall2.get(this.stands2.indexOf(standTemp)));

						// The lightning packet is queued here and sent by processPlayer on this
						// tick's sendPackets.
						if(this.lightning) {
							this.lightningPackets.add(this.handler.getLightningPacket(standTemp.get(0).getLocation()));

							for(String s : MonthlyCrate.sounds.get("Round2_Animation_Sounds.On_Lightning_Strike")) {
								if(s == null || s.isEmpty()) continue;

								SoundData soundData = new SoundData(XSound.matchXSound(s).get(),
										MonthlyCrate.soundsVolumes.get("Round2_Animation_Sounds.On_Lightning_Strike_Volume"),
										MonthlyCrate.soundsVolumes.get("Round2_Animation_Sounds.On_Lightning_Strike_Pitch"));

								Set<Player> finalToSendSounds = new HashSet<>(this.getNearbyEntitiesSounds());

								if(player != null && player.isOnline())
									finalToSendSounds.add(player);

								finalToSendSounds.forEach(p -> soundData.playTo(p, this.blockLoc));
							}
						}

						// Old servers get the legacy effect name. Newer ones get a particle name
						// that resolveParticle maps, with instant_effect from 1.21 R6 on.
						if(this.changeParticle.equalsIgnoreCase("Instant_Spell"))
							this.sendParticlesAndEffects(standTemp.get(0).getLocation(), Utils.isVersionOld() ? "INSTANT_SPELL" : null,Utils.isVersionOld() ? null : MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R6) ? "instant_effect" : "SPELL_INSTANT",2);
						else if(this.changeParticle.equalsIgnoreCase("Flame"))
							this.sendParticlesAndEffects(standTemp.get(0).getLocation(), "MOBSPAWNER_FLAMES", null ,3);

						// A reveal draws the real reward: a guaranteed one first, otherwise a
						// random low one.
						if(!this.guaranteedRewards.isEmpty()) {
							reward = this.guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, this.guaranteedRewards.size()));
							this.guaranteedRewards.remove(reward);
						} else
							reward = crate.getRandomRewardLow(this.rewardsDontRepeat ? this.excludeRewards : new ArrayList<>(this.removeItems));
						shownItem = reward.getReward().clone();

						if(this.rewardsDontRepeat)
							this.excludeRewards.add(reward);

						// When the new item belongs on another hologram, the old one is cleared
						// with air and the index moves.
						if(Utils.checkIfContainsTools((shownItem.getType()))) {
							if(index != 0) {
								standTemp.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
								whichStandHasItem.put(standTemp, 0);
								index = 0;
							}
						}
						else if(Utils.checkIfContainsItems((shownItem.getType()))) {
							if(index != 1) {
								standTemp.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
								whichStandHasItem.put(standTemp, 1);
								index = 1;
							}
						} else {
							if(index != 2) {
								standTemp.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
								whichStandHasItem.put(standTemp, 2);
								index = 2;
							}
						}

						shownItem.getItemMeta();

						if(reward.getRandomNumberMax() != 0.0 || reward.getRandomNumberMin() != 0.0) {
							ItemMeta itemMeta = shownItem.getItemMeta();
							double a = reward.getRandomNumberMax(),
								b = reward.getRandomNumberMin(),
								maxrandom = a,
								minrandom = b,
								randomNumber = minrandom;

							if(a<b)
								MonthlyCrate.Errors.add("A Reward which path is ''"+reward.getPath()+"'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");

							if(maxrandom > 0 && maxrandom != minrandom)
								if(reward.isRandomNumberDoubleValue()) {
									try {
										randomNumber = ThreadLocalRandom.current().nextDouble(minrandom, maxrandom + 0.01D);
									} catch (Exception e) {
										if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
										if(MonthlyCrate.debug)  System.out.println(e);
									}
								}else
									try {
										randomNumber = ThreadLocalRandom.current().nextLong((long) minrandom, (long) maxrandom + 1);
									} catch (Exception e) {
										if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
										if(MonthlyCrate.debug)   System.out.println(e);
									}

							itemMeta.setDisplayName(shownItem.getItemMeta().hasDisplayName()
									? shownItem.getItemMeta().getDisplayName()
											.replaceAll("\\{random_number\\}", (reward.isRandomNumberDoubleValue()) ? Double.toString(randomNumber) : Long.toString((long) randomNumber))
											: shownItem.getType().name());
							shownItem.setItemMeta(itemMeta);
							reward.setRandomNumberValue(randomNumber);
							this.randomNumberValues.put(reward, randomNumber);
						}

						standSmall.setCustomName(	(shownItem.getItemMeta().hasDisplayName()) ?
								(shownItem.getItemMeta().getDisplayName().equals("") ? Utils.getDefaultItemName(shownItem) : shownItem.getItemMeta().getDisplayName()) :
									shownItem.getType().name());

						// The ending reads the winner's item and reward from these maps.
						this.hologramItem.put(standTemp, shownItem);
						this.hologramReward.put(standTemp, reward);

						// The metadata and equipment packets built here go out with this tick's
						// sendPackets.
						standTemp.get(index).createMetadataPacket();
						standTemp.get(index).createEquipmentPacket((shownItem));

						standSmall.createMetadataPacket();


						Location particleLoc = standTemp.get(0).getLocation();

						// Once the last slot is revealed, two async tasks run changeTime*2 ticks
						// later. One strikes lightning at the best prize and shows particles at
						// the last revealed slot's position. The other rolls and shows the best
						// prize.
						if(this.standsItemChanged.isEmpty() && this.hasBestPrize) {
							new BukkitRunnable() {
								public void run() {
									if(lightning) {
										lightningPackets.add(handler.getLightningPacket(BestStand.get(0).getLocation()));

										for(String s : MonthlyCrate.sounds.get("Round2_Animation_Sounds.On_Lightning_Strike")) {
											if(s == null || s.isEmpty()) continue;

											SoundData soundData = new SoundData(XSound.matchXSound(s).get(),
													MonthlyCrate.soundsVolumes.get("Round2_Animation_Sounds.On_Lightning_Strike_Volume"),
													MonthlyCrate.soundsVolumes.get("Round2_Animation_Sounds.On_Lightning_Strike_Pitch"));

											Set<Player> finalToSendSounds = new HashSet<>(getNearbyEntitiesSounds());

											if(player != null && player.isOnline())
												finalToSendSounds.add(player);

											finalToSendSounds.forEach(p2 -> soundData.playTo(p2, blockLoc));
										}
									}

									if(changeParticle.equalsIgnoreCase("Instant_Spell"))
										sendParticlesAndEffects(particleLoc,
												Utils.isVersionOld() ? "INSTANT_SPELL" : null,
												Utils.isVersionOld() ? null : MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R6) ? "instant_effect" : "SPELL_INSTANT",
												2);
									else if(changeParticle.equalsIgnoreCase("Flame"))
										sendParticlesAndEffects(particleLoc, "MOBSPAWNER_FLAMES", null, 3);
								}
							}.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), (this.changeTime * 2));

							new BukkitRunnable() {
								public void run() {
									ItemStack shownItem2 = null;
									// The best prize is revealed from the high pool minus
									// removeItemsHigh.
									Reward reward2 = crate.getRandomRewardHigh(removeItemsHigh);
									shownItem2 = reward2.getReward().clone();

									if(reward2.getRandomNumberMax() != 0.0 || reward2.getRandomNumberMin() != 0.0) {
										ItemMeta itemMeta = shownItem2.getItemMeta();
										double a = reward2.getRandomNumberMax(),
												b = reward2.getRandomNumberMin(),
												maxrandom = a,
												minrandom = b,
												randomNumber = minrandom;

										if(a<b)
											MonthlyCrate.Errors.add("A Reward which path is ''"+reward2.getPath()+"'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");

										if(maxrandom > 0 && maxrandom != minrandom)
											if(reward2.isRandomNumberDoubleValue()) {
												try {
													randomNumber = ThreadLocalRandom.current().nextDouble(minrandom, maxrandom + 0.01D);
												} catch (Exception e) {
													if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
													if(MonthlyCrate.debug)  System.out.println(e);
												}
											}else
												try {
													randomNumber = ThreadLocalRandom.current().nextLong((long) minrandom, (long) maxrandom + 1);
												} catch (Exception e) {
													if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
													if(MonthlyCrate.debug)   System.out.println(e);
												}

										itemMeta.setDisplayName(shownItem2.getItemMeta().getDisplayName()
												.replaceAll("\\{random_number\\}", (reward2.isRandomNumberDoubleValue()) ? Double.toString(randomNumber) : Long.toString((long) randomNumber)));
										shownItem2.setItemMeta(itemMeta);
										reward2.setRandomNumberValue(randomNumber);
										randomNumberValues.put(reward2, randomNumber);
									}

									// The label falls back to the default item name when the
									// display name is blank.
									bestStandsSmall.setCustomName((shownItem2.getItemMeta().getDisplayName().equals(""))?Utils.getDefaultItemName(shownItem2):shownItem2.getItemMeta().getDisplayName());
									int index = whichStandHasItem.get(BestStand);

									if(Utils.checkIfContainsTools((shownItem2.getType()))) {
										if(index != 0) {
											BestStand.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
											whichStandHasItem.put(BestStand, 0);
											index = 0;
										}
									}
									else if(Utils.checkIfContainsItems((shownItem2.getType()))) {
										BestStand.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
										whichStandHasItem.put(BestStand, 1);
										index = 1;
									} else {
										if(index != 2) {
											BestStand.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
											whichStandHasItem.put(BestStand, 2);
											index = 2;
										}
									}

									hologramItem.put(BestStand, shownItem2);
									hologramReward.put(BestStand, reward2);

									BestStand.get(index).createEquipmentPacket((shownItem2));
									bestStandsSmall.createMetadataPacket();
								}
							}.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), (this.changeTime * 2));
						}
					}
				} else {
					// Without mystery items every slot is rerolled on each change tick, so repeat
					// tracking restarts from the barred rewards.
					this.excludeRewards.clear();
					this.excludeRewards.addAll(this.removeItems);

					for(int k = 0; k < this.size; k++) {
						int index = 0;
						ItemStack shownItem = null;
						Reward reward = null;
						List<PacketHologram> standTemp = null;
						PacketHologram standSmall = null;

						// Slots 0 to 7 are high and 8 onward low.
						if(k < 8) {
							standTemp = this.stands.get(k);
							standSmall = this.standsSmall.get(k);
						} else {
							standTemp = this.stands2.get(k-8);
							standSmall = this.standsSmall2.get(k-8);
						}

						index = this.whichStandHasItem.get(standTemp);

						if(!this.guaranteedRewards.isEmpty()) {
							reward = this.guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, this.guaranteedRewards.size()));
							this.guaranteedRewards.remove(reward);

						} else {
							reward = crate.getRandomRewardLow(this.rewardsDontRepeat ? this.excludeRewards : new ArrayList<>(this.removeItems));
						}
						shownItem = reward.getReward().clone();

						if(this.rewardsDontRepeat)
							this.excludeRewards.add(reward);

						if(Utils.checkIfContainsTools((shownItem.getType()))) {
							if(index != 0) {
								standTemp.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
								this.whichStandHasItem.put(standTemp, 0);
								index = 0;
							}
						}
						else if(Utils.checkIfContainsItems((shownItem.getType()))) {
							if(index != 1) {
								standTemp.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
								this.whichStandHasItem.put(standTemp, 1);
								index = 1;
							}
						} else {
							if(index != 2) {
								standTemp.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
								this.whichStandHasItem.put(standTemp, 2);
								index = 2;
							}
						}

						if(reward.getRandomNumberMax() != 0.0 || reward.getRandomNumberMin() != 0.0) {
							ItemMeta itemMeta = shownItem.getItemMeta();

							double a = reward.getRandomNumberMax(),
									b = reward.getRandomNumberMin(),
									maxrandom = a,
									minrandom = b,
									randomNumber = minrandom;

							if(a<b)
								MonthlyCrate.Errors.add("A Reward which path is ''"+reward.getPath()+"'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");

							if(maxrandom > 0 && maxrandom != minrandom)
								if(reward.isRandomNumberDoubleValue()) {
									try {
										randomNumber = ThreadLocalRandom.current().nextDouble(minrandom, maxrandom + 0.01D);
									} catch (Exception e) {
										if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
										if(MonthlyCrate.debug)  System.out.println(e);
									}
								}else
									try {
										randomNumber = ThreadLocalRandom.current().nextLong((long) minrandom, (long) maxrandom + 1);
									} catch (Exception e) {
										if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
										if(MonthlyCrate.debug)   System.out.println(e);
									}

							itemMeta.setDisplayName(shownItem.getItemMeta().hasDisplayName()
									? shownItem.getItemMeta().getDisplayName()
											.replaceAll("\\{random_number\\}", (reward.isRandomNumberDoubleValue()) ? Double.toString(randomNumber) : Long.toString((long) randomNumber))
											: shownItem.getType().name());
							shownItem.setItemMeta(itemMeta);
							reward.setRandomNumberValue(randomNumber);
							this.randomNumberValues.put(reward, randomNumber);
						}

						standSmall.setCustomName(	(shownItem.getItemMeta().hasDisplayName()) ?
								(shownItem.getItemMeta().getDisplayName().equals("") ? Utils.getDefaultItemName(shownItem) : shownItem.getItemMeta().getDisplayName()) :
									shownItem.getType().name());

						this.hologramItem.put(standTemp, shownItem);
						this.hologramReward.put(standTemp, reward);

						standTemp.get(index).createMetadataPacket();
						standTemp.get(index).createEquipmentPacket((shownItem));

						standSmall.createMetadataPacket();


						// Particles appear 1.4 above the lowest hologram; the clone leaves the
						// hologram's own location unmoved.
						Location particleLoc = standTemp.get(0).getLocation().clone();
						particleLoc.add(0, 1.4, 0);

						if(this.changeParticle.equalsIgnoreCase("Instant_Spell"))
							this.sendParticlesAndEffects(particleLoc, Utils.isVersionOld() ? "INSTANT_SPELL" : null, Utils.isVersionOld() ? null : MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R6) ? "instant_effect" : "SPELL_INSTANT",2);
						else if(this.changeParticle.equalsIgnoreCase("Flame"))
							this.sendParticlesAndEffects(particleLoc, "MOBSPAWNER_FLAMES", null ,3);
					}

					// The best prize is rerolled on the same tick from the high pool.
					if(this.hasBestPrize) {
						if(this.changeParticle.equalsIgnoreCase("Instant_Spell"))
							this.sendParticlesAndEffects(this.BestStand.get(0).getLocation(), Utils.isVersionOld() ? "INSTANT_SPELL" : null, Utils.isVersionOld() ? null : MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R6) ? "instant_effect" : "SPELL_INSTANT", 2);
						else if(this.changeParticle.equalsIgnoreCase("Flame"))
							this.sendParticlesAndEffects(this.BestStand.get(0).getLocation(), "MOBSPAWNER_FLAMES", null ,3);

						ItemStack shownItem2 = null;
						Reward reward2 = crate.getRandomRewardHigh(this.removeItemsHigh);
						shownItem2 = reward2.getReward().clone();

						if(reward2.getRandomNumberMax() != 0.0 || reward2.getRandomNumberMin() != 0.0) {
							ItemMeta itemMeta = shownItem2.getItemMeta();
							double a = reward2.getRandomNumberMax(),
								b = reward2.getRandomNumberMin(),
								maxrandom = a,
								minrandom = b,
								randomNumber = minrandom;

							if(a<b)
								MonthlyCrate.Errors.add("A Reward which path is ''"+reward2.getPath()+"'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");

							if(maxrandom > 0 && maxrandom != minrandom)
								if(reward2.isRandomNumberDoubleValue()) {
									try {
										randomNumber = ThreadLocalRandom.current().nextDouble(minrandom, maxrandom + 0.01D);
									} catch (Exception e) {
										if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
										if(MonthlyCrate.debug)  System.out.println(e);
									}
								}else
									try {
										randomNumber = ThreadLocalRandom.current().nextLong((long) minrandom, (long) maxrandom + 1);
									} catch (Exception e) {
										if(MonthlyCrate.debug) System.out.println("AMC: " +e.getStackTrace()[0].getLineNumber());
										if(MonthlyCrate.debug)   System.out.println(e);
									}

							itemMeta.setDisplayName(shownItem2.getItemMeta().hasDisplayName()
									? shownItem2.getItemMeta().getDisplayName()
											.replaceAll("\\{random_number\\}", (reward2.isRandomNumberDoubleValue()) ? Double.toString(randomNumber) : Long.toString((long) randomNumber))
											: shownItem2.getType().name());
							shownItem2.setItemMeta(itemMeta);
							reward2.setRandomNumberValue(randomNumber);
							this.randomNumberValues.put(reward2, randomNumber);
						}

						this.bestStandsSmall.setCustomName(shownItem2.getItemMeta().hasDisplayName()?(shownItem2.getItemMeta().getDisplayName().equals("")?
								Utils.getDefaultItemName(shownItem2):shownItem2.getItemMeta().getDisplayName()): shownItem2.getType().name());
						int index = this.whichStandHasItem.get(this.BestStand);

						if(Utils.checkIfContainsTools((shownItem2.getType()))) {
							if(index != 0) {
								this.BestStand.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
								this.whichStandHasItem.put(this.BestStand, 0);
								index = 0;
							}
						}
						else if(Utils.checkIfContainsItems((shownItem2.getType()))) {
							if(index != 1) {
								this.BestStand.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
								this.whichStandHasItem.put(this.BestStand, 1);
								index = 1;
							}
						} else {
							if(index != 2) {
								this.BestStand.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
								this.whichStandHasItem.put(this.BestStand, 2);
								index = 2;
							}
						}

						this.hologramItem.put(this.BestStand, shownItem2);
						this.hologramReward.put(this.BestStand, reward2);

						this.bestStandsSmall.createMetadataPacket();
						this.BestStand.get(index).createEquipmentPacket((shownItem2));

					}
				}
			}

			// Moves every slot one step, using counter to pick this tick's point on the slot's
			// path.
			for(int k = 0; k < this.size; k++) {

				List<PacketHologram> standTemp = null;
				PacketHologram standSmall = null;
				Location loc = null;
				Location loc2 = null;

				if(k <= 7) {
					standTemp = this.stands.get(k);
					standSmall = this.standsSmall.get(k);
					loc = this.nextPointLocationsHigh.get(k).get(this.counter);
					loc2 = this.nextPointLocationsHighSmall.get(k).get(this.counter);
				}
				else {
					standTemp = this.stands2.get(k-8);
					standSmall = this.standsSmall2.get(k-8);
					loc = this.nextPointLocationsLow.get(k-8).get(this.counter);
					loc2 = this.nextPointLocationsLowSmall.get(k-8).get(this.counter);
				}

				// Uses the same offsets as construction: each hologram goes below the path point
				// by its height offset and takes its yaw.
				for(int i = 0; i < 3; i++) {
					double heightY = 0;
					float yaw = 0;
					if(i == 0) {
						heightY = -1.45D;
						yaw = -36;
					} else if(i == 1) {
						heightY = -1.20D;
						yaw = 64;
					} else {
						heightY = -0.46D;
						yaw = -9.1F;
					}
					// The yaw offsets add up on the path point, giving -36, then +28, then +18.9
					// from its stored yaw; the point object is changed in place.
					loc.setYaw((loc.getYaw() + yaw));
					standTemp.get(i).teleport(loc.clone().add(0, heightY, 0));
					standTemp.get(i).createTeleportPacket();
				}
				// add changes the label's path point in place and puts the label 0.8 above it.
				standSmall.teleport(loc2.add(0,0.8,0));
				standSmall.createTeleportPacket();
			}

			// Sends this tick's teleport, metadata and equipment packets.
			sendPackets();


			// Also advances the path index, so every path list needs a point for each tick below
			// animationLenght*20.
			this.counter++;

		}

		else {
			// End of spin: a huge explosion at the spin centre, as an effect on old servers and as
			// a particle on newer ones.
			this.sendParticlesAndEffects(targetLocation,
					Utils.isVersionOld() ? "EXPLOSION_HUGE" : null,
					Utils.isVersionOld() ? null : "EXPLOSION_HUGE"
					,1);

			// Rewards of the winning slots, in the same order as this.prizes.
			List<Reward> rewards = new ArrayList<>();

			// Numbers of the winning slots, with 8 and up for low slots. This local hides the
			// prizes field, which is filled below with items.
			List<Integer> prizes = new ArrayList<>();

			// Each guaranteed reward wins at the first slot whose reward has the same path. A slot
			// is listed once, even if two guaranteed rewards match it.
			for(Reward r : crate.getGuaranteedRewards()) {
				boolean added = false;
				for(List<PacketHologram> phs : this.stands)
					if(this.hologramReward.get(phs).getPath().equals(r.getPath())) {
						if(!prizes.contains(this.stands.indexOf(phs)))
							prizes.add(this.stands.indexOf(phs));
						added = true;
						break;
					}
				if(!added)
					for(List<PacketHologram> phs : this.stands2)
						if(this.hologramReward.get(phs).getPath().equals(r.getPath())) {
							if(!prizes.contains(this.stands2.indexOf(phs) + 8))
								prizes.add(this.stands2.indexOf(phs) + 8);
							break;
						}

			}

			// Fills the remaining places with distinct random slots from 0 to size-1. prizeSize
			// must not exceed size, or no unused slot is left to draw.
			while(prizes.size() < this.prizeSize) {
				int i = ThreadLocalRandom.current().nextInt(0, this.size);
				while(prizes.contains(i))
					i = ThreadLocalRandom.current().nextInt(0, this.size);
				prizes.add(i);
			}

			// Delay offset: each winner's ending starts 20 ticks after the previous one.
			int k = 0;

			// An extra pass with n equal to prizeSize handles the best prize. Example: prizeSize 3
			// with a best prize schedules endings at 20, 40, 60 and 80 ticks, leaving k at 80.
			for(int n = 0; n < (this.hasBestPrize ? this.prizeSize + 1 : this.prizeSize); n++) {
				List<PacketHologram> finalStand = null;
				PacketHologram finalStandSmall;
				k = k + 20;

				if(n == this.prizeSize) {
					finalStand = this.BestStand;
					finalStandSmall = this.bestStandsSmall;

					if(finalStand == null)
						return;
				} else {
					int standNum = prizes.get(n);

					if(standNum < 8) {
						finalStand = this.stands.get(standNum);
						finalStandSmall = this.standsSmall.get(standNum);
					} else {
						finalStand = this.stands2.get(standNum-8);
						finalStandSmall = this.standsSmall2.get(standNum-8);
					}

				}
				// Collects the winners' items and rewards in order for the reroll menu and final
				// messages.
				this.prizes.add(this.hologramItem.get(finalStand));
				rewards.add(this.hologramReward.get(finalStand));

				List<PacketHologram> finalStandd = finalStand;
				// The carrying index is captured now and passed to the ending with the location of
				// that hologram.
				int whichstand = this.whichStandHasItem.get(finalStand);

				// The async task only schedules a Round2Ending as a repeating sync task every 2
				// ticks, with its own helper. The ending starts from the opener's location, or
				// from the spin centre without a player. It gets the reward's rolled number, or
				// 1.0 if none was rolled.
				new BukkitRunnable() {
					@Override
					public void run() {
						RepeatingTaskHelper taskHelper2 = new RepeatingTaskHelper();
						taskHelper2.setTaskID(Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(MonthlyCrate.getInstance(),
								new Round2Ending(taskHelper2, crateName,
										(Round2Animation.this.player != null) ? Round2Animation.this.player.getLocation() : Round2Animation.this.targetLocation,
										finalStandd, finalStandSmall, player, hologramReward.get(finalStandd), crate,
										finalStandd.get(whichStandHasItem.get(finalStandd)).getLocation(), handler,
										whichstand, 1, blockLoc, proximityDistance,
										shownToPlayers, randomNumberValues.containsKey(hologramReward.get(finalStandd)) ? randomNumberValues.get(hologramReward.get(finalStandd)) : 1.0),
										0L, 2L));
					}
				}.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), k);
			}

			// Runs 40 ticks after the last ending is scheduled. With reroll on, the menu opens on
			// the main thread with the collected rewards and items; otherwise guaranteed prizes
			// and final messages are handled here. In both cases the crate block is restored and
			// the opening state is released.
			new BukkitRunnable() {

				@Override
				public void run() {
					if(crate.isRerollEnabled()) {
						new BukkitRunnable() {
							@Override
							public void run() {
								new RerollReward(player, null, "&eWon Rewards Reroll", crate, rewards, Round2Animation.this.prizes).openMenu();
							}
						}.runTask(MonthlyCrate.getInstance());
					} else {
						// Each entry's list is read by position as described below; the casts rely
						// on that layout.
						HashMap<String, List<Object>> guaranteedPrizes = (HashMap) crate.getGuaranteedPrizes();
						if(guaranteedPrizes != null && !guaranteedPrizes.isEmpty()) {
							for(String r : guaranteedPrizes.keySet()) {
								List<Object> a = guaranteedPrizes.get(r);
								List<String> commands = null, playerMessages = null, broadcastMessages = null;
								// Each guaranteed prize entry is read by position: 0 is commands,
								// 1 is player messages, 2 is broadcasts, 3 is the max and min
								// strings, and 4 is a permission list whose first item gates the
								// commands.
								long minrandom = Long.parseLong((String) ((List<Object>) a.get(3)).get(0)),
									maxrandom = Long.parseLong((String) ((List<Object>) a.get(3)).get(1)),
									maxrandom2 = maxrandom;

								if(minrandom<maxrandom)
									MonthlyCrate.Errors.add("RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin. (Crates."+crateName+".GuaranteedPrizes."+r+")");

								// A draw happens only when the first entry is positive and differs
								// from the second. It runs from the second entry up to the first,
								// inclusive; example: entries 10 and 5 give 5 to 10. When the
								// bounds form no valid range, the exception is caught and the
								// second entry is used.
								if(minrandom > 0 && minrandom != maxrandom)
									try {
										maxrandom2 = ThreadLocalRandom.current().nextLong(maxrandom, minrandom + 1);
									}catch (Exception e) {
										if(MonthlyCrate.debug) System.out.println(e);}

								commands = (List<String>) a.get(0);
								playerMessages = (List<String>) a.get(1);
								broadcastMessages = (List<String>) a.get(2);

								if(playerMessages != null)
									for(String s : playerMessages)
										Common.tell(player, s.replaceAll("%player%", player.getName()).replaceAll("%player_name%", player.getName()).replaceAll("\\{player_name\\}", player.getName()));
								if(broadcastMessages != null)
									for(Player p : Bukkit.getOnlinePlayers())
										for(String s : broadcastMessages)
											Common.tell(p, s.replaceAll("%player%", player.getName()).replaceAll("%player_name%", player.getName()).replaceAll("\\{player_name\\}", player.getName()));

								List<Object> rewardPermissions = (List<Object>) a.get(4);

								// Only the first permission is used. If it is set, commands run
								// only when the opener has it; if it is empty or null, every
								// command runs.
								String rewardPermission = (String) rewardPermissions.get(0);

								long finalRandNumber = maxrandom2;

								List<String> finalCommands = commands;

								// Commands go to the console on the main thread, with the
								// player-name placeholders and {random_number} filled in.
								new BukkitRunnable() {
									public void run() {
										for(String s : finalCommands)
											if(rewardPermission != null && !rewardPermission.isEmpty()) {
												if(player.hasPermission(rewardPermission))
													Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
															s.replaceAll("%player%", player.getName())
																.replaceAll("%player_name%", player.getName())
																.replaceAll("\\{player_name\\}", player.getName())
																.replaceAll("\\{random_number\\}", Long.toString(finalRandNumber)));
											}else
												Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
														s.replaceAll("%player%", player.getName())
															.replaceAll("%player_name%", player.getName())
															.replaceAll("\\{player_name\\}", player.getName())
															.replaceAll("\\{random_number\\}", Long.toString(finalRandNumber)));
									}
								}.runTask(MonthlyCrate.getInstance());
							}
						}

						// Final messages are sent only when reroll is off.
						Utils.sendFinalMessages(crate, rewards, player);

						sendPackets();
					}

					// Everyone shown the holograms gets the crate block back.
					shownToPlayers.forEach(p -> unhidePublicHolograms(p));

					// The opener also gets the real block back: a head texture packet for a player
					// head, or a plain block change otherwise.
					if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? blockPlacedLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()
							: blockPlacedLocation.getBlock().getType() == Material.valueOf("SKULL")) {
						handler.sendPlayerHeadTexturePacket(player, blockPlacedLocation);
					} else {
						player.sendBlockChange(blockPlacedLocation, blockPlacedLocation.getBlock().getType(),
								blockPlacedLocation.getBlock().getData());
					}

					// One fewer crate opening server-wide.
					MonthlyCrate.GlobalCratesOpening -= 1;

					// Lowers the opener's placed-crate count, but not below 0.
					if(MonthlyCrate.PlayersPlacedCrates.containsKey(player.getUniqueId())) {
						if(MonthlyCrate.PlayersPlacedCrates.get(player.getUniqueId()) != 0)
							MonthlyCrate.PlayersPlacedCrates.put(player.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(player.getUniqueId()) - 1);
					}


					PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(player.getUniqueId().toString());

					// Clears the opening flag; closeCrate is skipped when reroll is enabled.
					playerData.setOpeningCrate(false,blockLoc);
					crate.removePlayerOpeningCrate(player, blockPlacedLocation);

					if(!crate.isRerollEnabled()) {
						playerData.closeCrate();
					}
				}
			}.runTaskLater(MonthlyCrate.getInstance(), k + 40);

			// Final async cleanup at prizeSize*20 + 62 ticks. Example: with prizeSize 3 and a best
			// prize, the reward task runs at 120 and this at 122. Without a best prize the reward
			// task runs at 100.
			new BukkitRunnable() {

				@Override
				public void run() {
					sendPackets();

					for(String s : MonthlyCrate.sounds.get("Round2_Animation_Sounds.On_Crate_Disappear")) {
						if(s == null || s.isEmpty()) continue;

						SoundData soundData = new SoundData(XSound.matchXSound(s).get(),
								MonthlyCrate.soundsVolumes.get("Round2_Animation_Sounds.On_Crate_Disappear_Volume"),
								MonthlyCrate.soundsVolumes.get("Round2_Animation_Sounds.On_Crate_Disappear_Pitch"));

						Set<Player> finalToSendSounds = new HashSet<>(Round2Animation.this.getNearbyEntitiesSounds());

						if(player != null && player.isOnline())
							finalToSendSounds.add(player);

						finalToSendSounds.forEach(p -> soundData.playTo(p, blockLoc));
					}

					// Removes the crate position and the blocks above and below it. If none of
					// those was listed, it removes the first same-world entry within 0.01 of the
					// crate lowered by getRoundHowHigh.
					int positionSize = MonthlyCrate.CratesLocations.size();

					MonthlyCrate.CratesLocations.remove(blockLoc);
					MonthlyCrate.CratesLocations.remove(blockLoc.clone().add(0, 1, 0));
					MonthlyCrate.CratesLocations.remove(blockLoc.clone().add(0, -1, 0));

					if(positionSize == MonthlyCrate.CratesLocations.size())
						for(int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
							if(MonthlyCrate.CratesLocations.get(i).getWorld() != blockLoc.getWorld()) continue;

							double hideDistance = MonthlyCrate.CratesLocations.get(i).distance(blockLoc.clone().add(0,-crate.getRoundHowHigh(), 0));

							if(hideDistance < 0.01) {
								MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
								break;
							}
						}

					if(MonthlyCrate.PlayersOpeningCrate.contains(player)) {
						MonthlyCrate.PlayersOpeningCrate.remove(player);
					}


					MonthlyCrate.CratesLocationsWithoutPackets.remove(blockPlacedLocation);

					// Unregisters this opening's listeners.
					for(Listener l : chunksLoad) {
						HandlerList.unregisterAll(l);
					}

					sendPackets();

					// clear destroys every hologram for all online players and cancels the task.
					clear();
				}

			}.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), (this.prizeSize * 20) + 62);

			// Nulling taskhelper before cancelling makes any tick already queued return at once,
			// so the ending runs a single time.
			if(this.taskhelper != null) {
				int v = this.taskhelper.getTaskID();
				this.taskhelper = null;
				Bukkit.getScheduler().cancelTask(v);
				this.taskhelper = null;
			}

		}

	}

	/**
	 * Sends the current state to the opener and nearby players, then drops players who have left
	 * range. Those players get destroy packets and their crate block back. The list type lets the
	 * opener be appended to the copied nearby set.
	 */
	public void sendPackets() {
		List<Player> onlinePlayers = new CopyOnWriteArrayList<>(getNearbyEntities());
		if(player != null && player.isOnline())
			onlinePlayers.add(player);

	    // Batches of ten, each handled on its own async task.
	    processPlayersInBatches(onlinePlayers, 10, this::processPlayer);

	    // Built up front so each removed player gets one destroy packet per hologram.
	    List<Object> destroyPackets = getDestroyPackets();
	    Set<OfflinePlayer> removed = new HashSet<>();
	    removeOfflinePlayers(this.shownToPlayers, onlinePlayers, destroyPackets, removed);

	    // Keeps a record of everyone shown so far before the removed players are taken out.
	    shownToPlayersAll.addAll(this.shownToPlayers);
	    this.shownToPlayers.removeAll(removed);

	    // Players who left range get their crate block back.
	    removed.forEach(p -> unhidePublicHolograms((Player) p));
	}

	/**
	 * Splits players into slices of batchSize. Each slice is copied into its own list before
	 * scheduling, so no task reads a subList view of the caller's list.
	 */
	private void processPlayersInBatches(List<Player> players, int batchSize, Consumer<Player> action) {
	    for (int i = 0; i < players.size(); i += batchSize) {
	    	ArrayList<Player> batch = new ArrayList<>(players.subList(i, Math.min(i + batchSize, players.size())));
	    	new BukkitRunnable() {
				@Override
				public void run() {
					batch.forEach(action);
				}
			}.runTaskAsynchronously(MonthlyCrate.getInstance());
	    }
	}

	/**
	 * A player already shown gets update packets for each hologram, or its destroy packet once it
	 * is due for removal. A new player gets spawn packets for holograms not due for removal, has
	 * the crate block hidden and is marked shown. Queued lightning packets then go to this player,
	 * and the queue is emptied.
	 */
	private void processPlayer(Player player) {
	    if (player == null || !player.isOnline()) return;

	    if (this.shownToPlayers.contains(player)) {
	    	this.getAllHolograms().forEach(h -> {
	            if (h.isTimeToDestroy()) {
	                this.handler.sendPacket(player, h.getDestroyPacket());
	            } else {
	                h.sendAllPackets(player);
	            }
	        });
	    } else {
	    	this.getAllHolograms().forEach(h -> {
	            if (!h.isTimeToDestroy()) {
	                h.sendAllPackets(player, true);
	            }
	            // Called once per hologram; after the location is recorded for the player,
	            // hidePublicHolograms returns early.
	            this.hidePublicHolograms(player);
	        });
	        this.shownToPlayers.add(player);
	    }

	    this.lightningPackets.forEach(p -> this.handler.sendPacket(player, p));

	    this.lightningPackets.clear();
	}

	private void removeOfflinePlayers(Set<Player> shownPlayers, List<Player> onlinePlayers,
	                                  List<Object> destroyPackets, Set<OfflinePlayer> removedSet) {
		// Only players still online who were shown the holograms but are no longer in range
		// are marked as removed here, and get destroy packets from an asynchronous task.
		shownPlayers.stream()
	        .filter(p -> !onlinePlayers.contains(p) && p != null && p.isOnline())
	        .forEach(removedSet::add);
	    List<OfflinePlayer> toDestroy = new ArrayList<>(removedSet);
	    new BukkitRunnable() {
			@Override
			public void run() {
				toDestroy.forEach(p -> destroyPackets.forEach(dp -> handler.sendPacket((Player) p, dp)));
			}
		}.runTaskAsynchronously(MonthlyCrate.getInstance());
	}

	/**
	 * Flat list of every hologram: high slots, low slots, their labels, the best-prize group and
	 * label, then the public labels. Destroy packets and entity removal follow this order.
	 */
	public List<PacketHologram> getAllHolograms() {
		List<PacketHologram> array = new ArrayList<>();
		if(this.stands != null && !this.stands.isEmpty())
			this.stands.forEach(h -> array.addAll(h));
		if(this.stands2 != null && !this.stands2.isEmpty())
			this.stands2.forEach(h -> array.addAll(h));
		if(this.standsSmall != null)
			array.addAll(this.standsSmall);
		if(this.standsSmall2 != null && !this.standsSmall2.isEmpty())
			array.addAll(this.standsSmall2);
		if(this.BestStand != null)
			array.addAll(this.BestStand);
		if(this.bestStandsSmall != null)
			array.add(this.bestStandsSmall);
		if(this.publicHolograms != null && !this.publicHolograms.isEmpty())
			array.addAll(this.publicHolograms);

		return array;
	}

	/**
	 * Builds one lightning packet and sends it to nearby players and the opener in async batches
	 * of ten.
	 */
	public void sendLightningPacket(Location loc) {
		Object lp = this.handler.getLightningPacket(loc);

		Set<Player> onlinePlayers = getNearbyEntities();
		if(player != null && player.isOnline())
			onlinePlayers.add(player);

		Lists.partition(new ArrayList<>(onlinePlayers),
				10).forEach(players -> {
					new BukkitRunnable() {
						@Override
						public void run() {
							players.forEach(p -> {
								if(p != null && p.isOnline())
									handler.sendPacket(p, lp);
							});
						}
					}.runTaskAsynchronously(MonthlyCrate.getInstance());
				});
	}

	/**
	 * effectName takes precedence: when set, it is played as a legacy Effect and particleName is
	 * ignored. Otherwise particleName is resolved and spawned, with default data for particles
	 * that need it. Both paths run on the main thread for the players in range at call time.
	 */
	public void sendParticlesAndEffects(final Location loc, final String effectName, final String particleName,final int amount) {
	    final Set<Player> onlinePlayers = getNearbyEntities();
	    if (player != null && player.isOnline()) onlinePlayers.add(player);

	    if (effectName != null) {
	        Bukkit.getScheduler().runTask(MonthlyCrate.getInstance(), () -> {
	        	Effect effect;
				try {
					effect = Effect.valueOf(effectName);
				} catch (IllegalArgumentException e) {
					// On servers without the EXPLOSION_HUGE effect, the explosion is shown as the
					// EXPLOSION_EMITTER particle instead.
					if ("EXPLOSION_HUGE".equalsIgnoreCase(effectName)) {
						final Particle particle = Particle.EXPLOSION_EMITTER;
						onlinePlayers.forEach(p -> {
		                    if (p != null && p.isOnline()) p.spawnParticle(particle, loc, amount);
		                });
					}
			    	//Unknown/unsupported legacy name - just ignore on modern versions
			        return;
			    }
				onlinePlayers.forEach(p -> {
                    if (p != null && p.isOnline()) p.playEffect(loc, effect, amount);
                });
	        });
	        return;
	    }

	    // A name that cannot be resolved shows nothing.
	    final Particle particle = resolveParticle(particleName);
	    if (particle == null) return;

	    final Object data = defaultDataFor(particle);

	    Bukkit.getScheduler().runTask(MonthlyCrate.getInstance(), () -> {
	        for (Player p : onlinePlayers) {
	            if (p == null || !p.isOnline()) continue;
	            if (data != null) {
	                p.spawnParticle(particle, loc, amount, data);
	            } else {
	                p.spawnParticle(particle, loc, amount);
	            }
	        }
	    });
	}

	/**
	 * Accepts old and new names. It tries aliases first, then the upper-cased name, then the name
	 * with hyphens turned into underscores. Example: instant_effect matches an alias, while
	 * instant-effect fails the first two steps and resolves as INSTANT_EFFECT. Anything else gives
	 * null.
	 */
	private Particle resolveParticle(String name) {
	    if (name == null) return null;
	    String raw = name.trim();

	    switch (raw.toUpperCase(java.util.Locale.ROOT)) {
	        case "INSTANT_EFFECT":
	        case "SPELL_INSTANT":
	            return Particle.INSTANT_EFFECT;
	        case "LARGE_SMOKE":
	        case "SMOKE_LARGE":
	            return Particle.LARGE_SMOKE;
	        case "EXPLOSION_HUGE":
	            return Particle.EXPLOSION_EMITTER;
	        case "EXPLOSION":
	        case "EXPLOSION_NORMAL":
	            return Particle.EXPLOSION;
	    }

	    try {
	        return Particle.valueOf(raw.toUpperCase(java.util.Locale.ROOT));
	    } catch (IllegalArgumentException ignored) {}

	    String normalized = raw.replace('-', '_').toUpperCase(java.util.Locale.ROOT);
	    try {
	        return Particle.valueOf(normalized);
	    } catch (IllegalArgumentException ignored) {}

	    return null;
	}

	/**
	 * Looks up the nested Particle.Spell class without initialising it; returns false on servers
	 * that lack it.
	 */
	private static boolean hasParticleSpellClass() {
	    try {
	        Class.forName("org.bukkit.Particle$Spell", false, Particle.class.getClassLoader());
	        return true;
	    } catch (Throwable ignored) {
	        return false;
	    }
	}

	/**
	 * Builds a Particle.Spell by reflection with the given color and power, or returns null on any
	 * failure.
	 */
	private static Object newParticleSpell(org.bukkit.Color color, float power) {
	    try {
	        Class<?> spell = Class.forName("org.bukkit.Particle$Spell", true, Particle.class.getClassLoader());
	        return spell.getConstructor(org.bukkit.Color.class, float.class).newInstance(color, power);
	    } catch (Throwable ignored) {
	        return null;
	    }
	}

	/**
	 * Data for particles that require it: white dust of size 1, green for ENTITY_EFFECT, and a
	 * white Spell for INSTANT_EFFECT and EFFECT where that class exists. null means spawn without
	 * data.
	 */
	private Object defaultDataFor(Particle particle) {
        if (particle == null) {
            return null;
        }

        switch (particle) {
            case DUST:
                return new Particle.DustOptions(Color.fromRGB(255, 255, 255), 1f);
            case ENTITY_EFFECT:
                return Color.fromRGB(0, 255, 0);
            case INSTANT_EFFECT:
            case EFFECT:
                if (hasParticleSpellClass()) {
                    Object spell = newParticleSpell(Color.fromRGB(255, 255, 255), 1.0f);
                    if (spell != null) return spell;
                }
                return null;

            default:
                return null;
        }
    }

	/**
	 * Players close enough to hear the animation sounds; empty under Individual or Opener
	 * visibility, so callers add the opener themselves.
	 */
	public Set<Player> getNearbyEntitiesSounds() {
		if(this.individual) return new HashSet<>();

		Set<Player> players = new HashSet<>();
		for(Player p : Bukkit.getOnlinePlayers()) {
			if(p.getLocation().getWorld() != this.blockLoc.getWorld()) continue;
			// The squared hearing distance is compared against a squared distance, so the
			// default of 8 reaches players within 8 blocks.
			if(this.blockLoc.distanceSquared(p.getLocation()) < (double) this.soundHearingDistance * this.soundHearingDistance)
				players.add(p);

		}
		return players;
	}

	/**
	 * One destroy packet per hologram, in getAllHolograms order.
	 */
	public List<Object> getDestroyPackets() {
		ArrayList<Object> list = new ArrayList<>();
		this.getAllHolograms().forEach(h -> {
			list.add(h.getDestroyPacket());
		});
		return list;
	}

	/**
	 * Stores this opening's destroy packets under the opener in the crate's pending map, appending
	 * to any list already there. It then sends them to every online player in async batches of
	 * ten, removes each hologram's entity and cancels the task.
	 */
	public void clear() {
		if(crate.getDeletePacketForPlayer().containsKey(player))
			crate.getDeletePacketForPlayer().get(player).addAll(getDestroyPackets());
		else
			crate.getDeletePacketForPlayer().put(player, getDestroyPackets());
		Lists.partition(new ArrayList<>(Bukkit.getOnlinePlayers()),
				10).forEach(players -> {
					new BukkitRunnable() {
						@Override
						public void run() {
							players.forEach(p -> {
								if(p != null && p.isOnline())
									getDestroyPackets().forEach(o -> handler.sendPacket(p, o));
							});
						}
					}.runTaskAsynchronously(MonthlyCrate.getInstance());
				});
		this.getAllHolograms().forEach(h -> h.removeEntity());
		if(this.taskhelper != null) {
			int v = this.taskhelper.getTaskID();
			this.taskhelper = null;
			Bukkit.getScheduler().cancelTask(v);
			this.taskhelper = null;
		}
	}

	/**
	 * Passes proximityDistance, so the first branch of the lookup applies.
	 */
	public Set<Player> getNearbyEntities() {
		return getNearbyEntities(this.proximityDistance);
	}

	/**
	 * When distance equals proximityDistance, a player counts if their squared distance is below
	 * howFarShown and above proximityDistance; with All visibility the lower limit is dropped.
	 * Example: view distance 48 (2304) and proximity 7 (49): a player 5 blocks away (25) is left
	 * out unless All, one 20 blocks away (400) is included. Other distances are compared directly
	 * with the squared distance.
	 */
	public Set<Player> getNearbyEntities(double distance) {
		if(this.individual) return new HashSet<>();

		Set<Player> players = new HashSet<>();
		for(Player p : Bukkit.getOnlinePlayers()) {
			if(p.getWorld() != this.blockLoc.getWorld()) continue;
			double val = this.blockLoc.distanceSquared(p.getLocation());
			if(distance == this.proximityDistance) {
				if(val < this.howFarShown) {
					if(val > this.proximityDistance || all)
						players.add(p);
				}
			} else if(distance == this.proximityDistance) {
				if(val < 100)
					players.add(p);
			} else if(val <= distance)
				players.add(p);
		}
		return players;
	}

	/**
	 * Records the placed crate location as hidden for this player in the crate's map, creating the
	 * set on first use. It then sends the player air at that block. A location already recorded
	 * returns before any block change.
	 */
	public void hidePublicHolograms(Player p) {

		if(crate.getHiddenHologramsLocations() != null && crate.getHiddenHologramsLocations().containsKey(p.getUniqueId())
				&& crate.getHiddenHologramsLocations().get(p.getUniqueId()) != null) {
			if(crate.getHiddenHologramsLocations().get(p.getUniqueId()).contains(this.blockPlacedLocation)) return;
			crate.getHiddenHologramsLocations().get(p.getUniqueId()).add(this.blockPlacedLocation);
		} else {
			Set<Location> k = new HashSet<>();
			k.add(this.blockPlacedLocation);

			crate.getHiddenHologramsLocations().put(p.getUniqueId(), k);
		}
		p.sendBlockChange(this.blockPlacedLocation, Material.AIR, (byte) 0);
	}

	/**
	 * If the location was hidden for this player, it is queued in the crate's unhide map. Either
	 * way, the player then gets the real block back.
	 */
	public void unhidePublicHolograms(Player p) {
		if(crate.getHiddenHologramsLocations().containsKey(p.getUniqueId()))
			if(crate.getHiddenHologramsLocations().get(p.getUniqueId()).contains(this.blockPlacedLocation)) {
				if(crate.getUnhideHologramLocations().containsKey(p.getUniqueId()))
					crate.getUnhideHologramLocations().get(p.getUniqueId()).add(this.blockPlacedLocation);
				else
					crate.getUnhideHologramLocations().put(p.getUniqueId(), new HashSet<>(Arrays.asList(this.blockPlacedLocation)));
			}

		// The head material check depends on the server version: PLAYER_HEAD from 1.13 on, the
		// SKULL name before that.
		if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? this.blockPlacedLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()
				: this.blockPlacedLocation.getBlock().getType() == Material.valueOf("SKULL")) {
			handler.sendPlayerHeadTexturePacket(p, this.blockPlacedLocation);
		} else {
			p.sendBlockChange(this.blockPlacedLocation, this.blockPlacedLocation.getBlock().getType(),
					this.blockPlacedLocation.getBlock().getData());
		}
	}


	/**
	 * Rolled {random_number} value per reward, passed to Round2Ending; rewards without a range
	 * have no entry, and the ending then gets 1.0.
	 */
	private HashMap<Reward, Double> randomNumberValues = new HashMap<Reward, Double>();
	/**
	 * Every player ever shown the holograms. shownToPlayers loses players who leave range, while
	 * this set keeps them.
	 */
	private Set<Player> shownToPlayersAll = new HashSet<>();

}
