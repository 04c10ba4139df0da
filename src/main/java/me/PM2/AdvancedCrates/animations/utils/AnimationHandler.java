/*
 * Holds the shared state of one crate opening's animation and sends its packets to whoever can see
 * it. The main constructor reads the crate's visibility, proximity, guaranteed rewards and
 * permission blacklists for the opener. Subclasses then fill in the packet lists, holograms,
 * counters and flags. Each sendPackets call picks viewers by squared distance and sends them
 * packets through processPlayer. Players seen for the first time get a full catch-up set and are
 * marked as shown; players already shown get only the current updates. Players who have left range
 * get destroy packets and their crate block back. getRandomReward and getRandomRewards use up the
 * guaranteed rewards first, and the end methods queue the rewards and release the opening's
 * entries in MonthlyCrate's static maps.
 */
package me.PM2.AdvancedCrates.animations.utils;

import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.cosmic.CosmicAnimationEndV2;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Base class for the animation runnables. Its run, executeTask, executeTasks and clearRunnable are
 * empty here, so scheduling this class by itself draws nothing. A copy made with the copy
 * constructor shares most of its collections by reference with the original.
 */
public class AnimationHandler extends BukkitRunnable {
	
	private AnimationType animationType;
	
	private RepeatingTaskHelper taskHelper;
	/**
	 * Players who have received the full spawn set. processPlayer adds a player the first time it
	 * reaches them, and sendPackets removes players who have moved out of range.
	 */
	private Set<Player> shownToPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
	private String crateName;
	private Player player;
	private Location targetLocation;
	private Location removeLoc;
	/**
	 * Rewards the opener may not win. The constructor fills this from the blacklist entries whose
	 * permissions the opener holds.
	 */
	private Set<Reward> removeItems = new HashSet<>();
	private Crate crate;
	
	/**
	 * Each key is a list of permissions. A player holding any one of them loses every reward in
	 * that entry's value.
	 */
	private HashMap<List<String>, List<Reward>> blacklistedPermissions = new HashMap<>();
	/**
	 * Counterpart of removeItems for the high blacklist. Because this is a List, a reward that
	 * appears in two matching entries is stored twice.
	 */
	private List<Reward> removeItemsHigh = new ArrayList<>();
	private HashMap<List<String>, List<Reward>> blacklistedPermissionsHigh = new HashMap<>();
	
	/**
	 * When true, each drawn reward is added to excludeRewards so it cannot be drawn again.
	 * getRandomRewards can switch this off partway through a draw.
	 */
	private boolean rewardsDontRepeat = false;
	private List<Reward> excludeRewards = new ArrayList<>();
	
	private INMSHandler handler;
	/**
	 * Packets replayed to every viewer on each sendPackets call. processPlayer and clear copy the
	 * list before iterating, so other code can append to it while a send is in progress.
	 */
	private List<Object> packets = new CopyOnWriteArrayList<>();
	/**
	 * Squared display radius, compared with distanceSquared in getNearbyEntities. The main
	 * constructor sets it to howFarShownPackets multiplied by itself.
	 */
	private int howFarShown = (MonthlyCrate.howFarShownPackets^2);
	/**
	 * Squared radius inside which players are left out of the viewers unless visibility is "All".
	 * For example, a crate proximity of 5 gives 25.
	 */
	private int proximityDistance = 25;
	
	private List<Reward> guaranteedRewards = new ArrayList<>();
	/**
	 * True for the "Individual" and "Opener" visibility options. getNearbyEntities and
	 * getNearbyEntitiesSounds then return empty sets, so only the opener is reached.
	 */
	private boolean individual = false;
	private boolean all = false;
	
	private List<Reward> wonPrizes = new ArrayList<>();
	/**
	 * Sound radius in blocks, not squared. getNearbyEntitiesSounds squares it when comparing
	 * distances.
	 */
	private int soundHearingDistance = (int) MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);
	private boolean playPackets;
	
	private float radPerSec = 1.45f;
	private int prizeSize = 0;
	
	/**
	 * Holograms built by setupRewardStands. processPlayer sends them to new COSMIC viewers, and
	 * getAllHolograms includes them when it collects destroy packets.
	 */
	private List<PacketHologram> rewardStands = new CopyOnWriteArrayList<>();
	private List<Location> spawnLocations = new ArrayList<>();
	/**
	 * Every player shown this opening at any point. sendPackets adds to it before removing players
	 * who left, so clear can still record destroy packets for players who have walked away.
	 */
	private Set<Player> shownToPlayersAll = Collections.newSetFromMap(new ConcurrentHashMap<>());
	
	private double animationLength;
	private PacketHologram mainStand;
	/**
	 * One-shot packets. sendPackets clears this list after every call, so each packet added here
	 * reaches the viewers of a single call only.
	 */
	private List<Object> lightningPackets = new ArrayList<>();
	
	private List<PacketHologram> animationHolograms = new ArrayList<>();
	
	private double randomNumber = 1;
	private HashMap<Reward, Double> randomNumberValues = new HashMap<>();
	
	private LivingEntity giantLivingEntity;
	private List<Object> giantSpawnPackets = new ArrayList<>();
	/**
	 * Built by loadGiantInfo from the zombie handle. clear sends it to the opener so the giant is
	 * shown holding nothing.
	 */
	private Object giantNoItemEquipPacket;
	private Object giantDestroyPacket;
	
	/**
	 * Handle passed to the NMS handler in loadGiantInfo and clear. Its type is only known to that
	 * handler.
	 */
	private Object zombie;
	
	private List<CosmicAnimationEndV2> cosmicEndingTasks = new ArrayList<>();
	
	private Block block;
	
	private List<String> finalMessages;
	
	private String direction;
	/**
	 * Held only for subclasses; the shown methods read it through getGuaranteedRewardsCheck and
	 * never change it.
	 */
	private List<Reward> guaranteedRewardsCheck = new ArrayList<>();
	private int directionInteger = 0;
	
	private int minPrizeSize = 1;
	private int maxPrizeSize = 1;
	private Location chestLocation;
	/**
	 * Read once per instance from defaultConfig with a double cast. The key must therefore hold a
	 * decimal value.
	 */
	private double enderchestHeight = (double) MonthlyCrate.defaultConfig.get("Contraband_Height");
	private Object chestOpenPacket;
	
	private List<String> guaranteedRewardIndexes = new ArrayList<>();
	private List<String> dontRepeatRewardIndexes = new ArrayList<>();
	
	private Location middle;
	private double floatingItemsSpeed = (double) MonthlyCrate.defaultConfig.get("Contraband_Floating_Item_Animation_Speed");
	private boolean contrabandItemsFollowing = true;
	
	/**
	 * Tick counter for the CONTRABAND timings. processPlayer checks it against 36, 40, 477 and a
	 * computed end tick; counterIncrement raises it by one.
	 */
	private int counter = 0;
	
	/**
	 * Times and intervals are in seconds. processPlayer multiplies each by 20 to turn it into
	 * ticks for the CONTRABAND end tick.
	 */
	private double floatingTimeBeforeStartingToDisappear = (double) MonthlyCrate.defaultConfig.get("Contraband_Floating_Items_Time");
	private double floatingSpawningInterval = (double) MonthlyCrate.defaultConfig.get("Contraband_Floating_Item_Spawn_Interval");
	private double floatingDisappearingInterval = (double) MonthlyCrate.defaultConfig.get("Contraband_Floating_Item_Disappear_Interval");
	private double floatingTimeFinalRewards = (double) MonthlyCrate.defaultConfig.get("Contraband_Final_Items_Floating_Time");
	private double floatingTimeRewardsWonDisplayedToPlayer = (double) MonthlyCrate.defaultConfig.get("Contraband_Won_Items_Displayed_Time");
	/**
	 * Used by the CONTRABAND end-tick formula as (14 - size) disappear intervals.
	 */
	private int size;
	/**
	 * Its material is sent as a fake block at chestLocation for CONTRABAND from tick 36 on. It
	 * must be set before that tick arrives.
	 */
	private ItemStack helmet;
	
	
	private boolean skip = false;
	
	private PacketHologram flyingAxe;
	private List<Item> droppedItems = new ArrayList<>();
	private List<Object> droppedItemsSpawnPackets = new ArrayList<>();
	private List<Object> droppedItemsDestroyPackets = new ArrayList<>();
	private List<Object> entityItems = new ArrayList<>();
	
	/**
	 * While true, processPlayer sends droppedItemsDestroyPackets to every viewer of AIR_STRIKE,
	 * BREAKOUT and KNIGHT on each call.
	 */
	private boolean despawnItems = false;
	private boolean timeToSpawn = false;
	
	private PlayerData playerData;
	/**
	 * For AIR_STRIKE and BREAKOUT, while this is true viewers get the dropped-item spawn packets.
	 * sendPackets schedules a reset to false one tick later.
	 */
	private boolean spawnItems = false;
	private List<Location> flyingAxeLocations = new ArrayList<>();
	private List<Reward> rewards = new ArrayList<>();

	/**
	 * Defaults to true when the key is missing. Lava drops, by contrast, default to false, because
	 * that check uses && instead of the negated containsKey.
	 */
	boolean showWaterDrops = !MonthlyCrate.defaultConfig.containsKey("Display_Animation_Water_Drops") ||
			(boolean) MonthlyCrate.defaultConfig.get("Display_Animation_Water_Drops");
	boolean showLavaDrops = MonthlyCrate.defaultConfig.containsKey("Display_Animation_Lava_Drops") &&
			(boolean) MonthlyCrate.defaultConfig.get("Display_Animation_Lava_Drops");
	boolean showVillagerParticle = !MonthlyCrate.defaultConfig.containsKey("Display_Animation_Villager_Particle") ||
			(boolean) MonthlyCrate.defaultConfig.get("Display_Animation_Villager_Particle");
	/**
	 * Read with a double cast and no default. A missing key gives null, and unboxing null throws
	 * while the instance is being built.
	 */
	double itemChange = (double) MonthlyCrate.defaultConfig.get("Display_Animation_Item_Change");
	private int whichStandHasItem = 0;
    private List<PacketHologram> animationSmallStands = new CopyOnWriteArrayList<>();

	private Object chestClosePacket;
	
	/**
	 * KNIGHT flags. While either one is true, processPlayer sends the chest open or close packet
	 * to every viewer on each call.
	 */
	private boolean timeToOpen = false;
	private boolean timeToClose = false;

    /**
     * Fills the state that comes from the crate and the opener. targetLocation, block,
     * chestLocation and the packets are left unset, so they must be set before sendPackets,
     * getNearbyEntities or setupRewardStands runs.
     */
    public AnimationHandler(Crate crate, INMSHandler handler, Player player, RepeatingTaskHelper taskHelper) {
		this.crate = crate;
		this.handler = handler;
		individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
		all = crate.getVisibilityOption().equalsIgnoreCase("All");
		// Both distances are stored squared so they can be compared with distanceSquared without a
		// square root. For example, howFarShownPackets 30 gives 900.
		this.howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
		this.proximityDistance = crate.getProximity()*crate.getProximity();
		this.crateName = this.crateName;
		guaranteedRewards.addAll(crate.getGuaranteedRewards());
		this.player = player;
		prizeSize = crate.getSize();
		// The maps are copied, so changes to this handler's maps leave the crate's maps untouched.
		// The reward lists inside them are still the crate's own lists.
		blacklistedPermissions = new HashMap<List<String>, List<Reward>>(crate.getBlacklistedPermissions());
		blacklistedPermissionsHigh = new HashMap<List<String>, List<Reward>>(crate.getBlacklistedPermissionsHigh());
		rewardsDontRepeat = crate.getRewardsDontRepeat();
		
		this.taskHelper = taskHelper;
		this.contrabandItemsFollowing = crate.isContrabandRewardsFollowing();
		
		// For each blacklist entry, the first permission the opener holds adds that entry's
		// rewards once. The break then skips the rest of that entry's permissions.
		for(List<String> permissions : blacklistedPermissions.keySet()) {
			for(String perm : permissions) {
				if(this.player.hasPermission(perm)) {
					removeItems.addAll(blacklistedPermissions.get(permissions));
					break;
				}
			}
		}
		
		for(List<String> permissions : blacklistedPermissionsHigh.keySet()) {
			for(String perm : permissions) {
				if(this.player.hasPermission(perm)) {
					removeItemsHigh.addAll(blacklistedPermissionsHigh.get(permissions));
					break;
				}
			}
		}
		
		// Starts the exclusion list from the blacklist. No-repeat draws then leave out blacklisted
		// rewards as well as rewards already won.
		this.excludeRewards.clear();
		this.excludeRewards.addAll(removeItems);
		
	}
	
	/**
	 * Shares references with other, so both handlers append to the same packet list, viewer sets
	 * and reward lists. Fields from flyingAxe onward, and randomNumber, are not copied and keep
	 * their initial values. A null argument leaves only those initial values, with crate and
	 * handler null.
	 */
	public AnimationHandler(AnimationHandler other) {
		if(other == null) return;
		animationType = other.animationType;
		taskHelper = other.taskHelper;
		shownToPlayers = other.shownToPlayers;
		crateName = other.crateName;
		player = other.player;
		targetLocation = other.targetLocation;
		removeLoc = other.removeLoc;
		removeItems = other.removeItems;
		crate = other.crate;
		blacklistedPermissions = other.blacklistedPermissions;
		removeItemsHigh = other.removeItemsHigh;
		blacklistedPermissionsHigh = other.blacklistedPermissionsHigh;
		rewardsDontRepeat = other.rewardsDontRepeat;
		excludeRewards = other.excludeRewards;
		handler = other.handler;
		packets = other.packets;
		howFarShown = other.howFarShown;
		proximityDistance = other.proximityDistance;
		guaranteedRewards = other.guaranteedRewards;
		individual = other.individual;
		all = other.all;
		wonPrizes = other.wonPrizes;
		soundHearingDistance = other.soundHearingDistance;
		playPackets = other.playPackets;
		radPerSec = other.radPerSec;
		prizeSize = other.prizeSize;
		rewardStands = other.rewardStands;
		spawnLocations = other.spawnLocations;
		shownToPlayersAll = other.shownToPlayersAll;
		animationLength = other.animationLength;
		mainStand = other.mainStand;
		lightningPackets = other.lightningPackets;
		animationHolograms = other.animationHolograms;
		giantLivingEntity = other.giantLivingEntity;
		giantSpawnPackets = other.giantSpawnPackets;
		giantNoItemEquipPacket = other.giantNoItemEquipPacket;
		giantDestroyPacket = other.giantDestroyPacket;
		zombie = other.zombie;
		cosmicEndingTasks = other.cosmicEndingTasks;
		block = other.block;
		finalMessages = other.finalMessages;
		direction = other.direction;
		guaranteedRewardsCheck = other.guaranteedRewardsCheck;
		directionInteger = other.directionInteger;
		minPrizeSize = other.minPrizeSize;
		maxPrizeSize = other.maxPrizeSize;
		chestLocation = other.chestLocation;
		enderchestHeight = other.enderchestHeight;
		chestOpenPacket = other.chestOpenPacket;
		guaranteedRewardIndexes = other.guaranteedRewardIndexes;
		dontRepeatRewardIndexes = other.dontRepeatRewardIndexes;
		middle = other.middle;
		floatingItemsSpeed = other.floatingItemsSpeed;
		contrabandItemsFollowing = other.contrabandItemsFollowing;
		counter = other.counter;
		floatingTimeBeforeStartingToDisappear = other.floatingTimeBeforeStartingToDisappear;
		floatingSpawningInterval = other.floatingSpawningInterval;
		floatingDisappearingInterval = other.floatingDisappearingInterval;
		floatingTimeFinalRewards = other.floatingTimeFinalRewards;
		floatingTimeRewardsWonDisplayedToPlayer = other.floatingTimeRewardsWonDisplayedToPlayer;
		size = other.size;
		helmet = other.helmet;
	}
	
	public void setupRewardStands() {
		// Places the public hologram four blocks above targetLocation; empty hologram text gives
		// an empty list. All their packets go into the shared packet list, so every later
		// sendPackets call sends them to each viewer.
		rewardStands = (crate.getPublicHologramText().isEmpty()) ? new ArrayList<>() : MonthlyCrate.publicHologramCosmicPacket(targetLocation.clone().add(0, 4, 0), getPlayer(), crate.getPublicHologramText(), handler);
		rewardStands.forEach(hologram -> getPackets().addAll(hologram.getAllPackets(true)));
	}
	
	/**
	 * Walks the list in slices. For example, 23 players with a batch size of 10 give [0,10),
	 * [10,20) and [20,23). Every slice is handled at once on the calling thread, so the batching
	 * adds no delay.
	 */
	private void processPlayersInBatches(List<Player> allPlayers, int batchSize, Consumer<Player> sendPacketAction) {
		for (int i = 0; i < allPlayers.size(); i += batchSize) {
			int fromIndex = i;
			int toIndex = Math.min(i + batchSize, allPlayers.size());
			
			// Clonamos a sublista
			List<Player> currentBatch = new ArrayList<>(allPlayers.subList(fromIndex, toIndex));
			
			// Processar cada jogador no lote atual
			currentBatch.forEach(sendPacketAction);
		}
	}
	
	
	/**
	 * Order matters here: viewers are served first, then destroy packets are built and players who
	 * left are removed. Finally the one-shot lightning packets are cleared, so new viewers and old
	 * viewers see the same lightning exactly once.
	 */
	public void sendPackets() {
		// The nearby set is turned into a list, and the opener is added whatever their distance,
		// so the opener is served even for individual visibility.
		List<Player> allPlayers = new CopyOnWriteArrayList<>(getNearbyEntities());
		if (player != null && player.isOnline()) {
			allPlayers.add(player);
		}
		
		processPlayersInBatches(allPlayers, 10, this::processPlayer);
		
		if ((crate.getAnimationType() == AnimationType.AIR_STRIKE || crate.getAnimationType() == AnimationType.BREAKOUT) && isSpawnItems()) {
			// The flag is reset a tick later, so dropped-item spawn packets go out only while the
			// animation keeps setting it to true again.
			Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> setSpawnItems(false), 1);
		}
		
		// Built once per call from the current holograms, before any player is removed from the
		// shown set.
		List<Object> destroyPackets = getDestroyPackets();
		Set<OfflinePlayer> offlinePlayers = new HashSet<>();
		// Players shown earlier who are online but no longer in range get the destroy packets.
		// They are also collected in offlinePlayers.
		removeOfflinePlayers(shownToPlayers, allPlayers, destroyPackets, offlinePlayers);
		
		// Added before the removal below, so players who walked away stay listed for the delete
		// map that clear fills.
		shownToPlayersAll.addAll(shownToPlayers);
		
		shownToPlayers.removeAll(offlinePlayers);
		lightningPackets.clear();
		
		// Every entry was added from the Player set in removeOfflinePlayers, so the cast back to
		// Player holds.
		offlinePlayers.forEach(offlinePlayer -> unhidePublicHolograms((Player) offlinePlayer));
		
	}
	
	/**
	 * Serves one viewer. A player already shown gets only the current updates, while a new viewer
	 * gets the whole state: the crate block hidden, the giant, the main stand and all packets. The
	 * new viewer is then marked as shown. The parameter hides the opener field of the same name.
	 */
	private void processPlayer(Player player) {
		if (player == null || !player.isOnline()) return;
		
		// Snapshot of the shared packet list, so packets appended during this send are left for
		// the next call.
		List<Object> packets = new CopyOnWriteArrayList<>(this.packets);
		
		// CONTRABAND end tick, where the real chest block is shown again. For example, 5 s
		// floating, 0.5 s spawn interval, 0.5 s disappear interval, size 4 and 3 s final give 100
		// + 150 + 41 + 10×10 + 60 = 451.
		if (crate.getAnimationType() == AnimationType.CONTRABAND &&
				counter == floatingTimeBeforeStartingToDisappear * 20 + 15 * floatingSpawningInterval * 20 + 41 + (floatingDisappearingInterval * 20) * (14 - size) + (floatingTimeFinalRewards * 20)) {
			if (chestLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) {
				// A head block needs its texture sent by packet. Any other block is resent from
				// the world on the main thread.
				handler.sendPlayerHeadTexturePacket(player, chestLocation);
			} else {
				new BukkitRunnable() {
					public void run() {
						player.sendBlockChange(chestLocation, chestLocation.getBlock().getType(), (byte) chestLocation.getBlock().getData());
					}
				}.runTask(MonthlyCrate.getInstance());
			}
		}
		
		// Runs for shown and new viewers alike. It destroys any hologram flagged for removal on
		// each call while that flag stays set.
		getAllHolograms().forEach(hologram -> {
			if (hologram.isTimeToDestroy()) {
				handler.sendPacket(player, hologram.getDestroyPacket());
			}
		});
		
		if (shownToPlayers.contains(player)) {
			if ((crate.getAnimationType() == AnimationType.AIR_STRIKE || crate.getAnimationType() == AnimationType.BREAKOUT) && isSpawnItems()) {
				getDroppedItemsSpawnPackets().forEach(packet -> getHandler().sendPacket(player, packet));
			}
			if (crate.getAnimationType() == AnimationType.KNIGHT) {
				if (isTimeToOpen()) {
					handler.sendPacket(player, chestOpenPacket);
				}
				if (timeToClose) {
					handler.sendPacket(player, chestClosePacket);
				}
			}
			if (getCrate().getAnimationType() == AnimationType.CONTRABAND) {
				// At tick 36 the helmet material is shown as the chest block, using
				// directionInteger as the block data. The same change is sent again one tick
				// later.
				if (counter == 36) {
					new BukkitRunnable() {
						public void run() {
							player.sendBlockChange(chestLocation, helmet.getType(), (byte) directionInteger);
						}
					}.runTask(MonthlyCrate.getInstance());
					new BukkitRunnable() {
						public void run() {
							player.sendBlockChange(chestLocation, helmet.getType(), (byte) directionInteger);
						}
					}.runTaskLater(MonthlyCrate.getInstance(), 1);
				} else if (counter == 40) {
					// At tick 40 the chest open packet is sent, four ticks after the block
					// appeared.
					handler.sendPacket(player, chestOpenPacket);
				}
			}
			
			packets.forEach(packet -> handler.sendPacket(player, packet));
			
			if (mainStand != null) {
				// The main stand's spawn packet is sent only when the stand asks for it. New
				// viewers below always get it.
				mainStand.sendAllPackets(player, mainStand.isNeedToSpawn());
			}
			if (getFlyingAxe() != null) {
				getFlyingAxe().sendAllPackets(player);
			}
		} else {
			if ((crate.getAnimationType() == AnimationType.AIR_STRIKE || crate.getAnimationType() == AnimationType.BREAKOUT) && isSpawnItems()) {
				getDroppedItemsSpawnPackets().forEach(packet -> getHandler().sendPacket(player, packet));
			}
			if (crate.getAnimationType() == AnimationType.KNIGHT) {
				// While the real block is air, a new viewer sees a fake ender chest facing
				// directionInteger. It is resent one tick later.
				if (getBlock().getType() == Material.AIR) {
					player.sendBlockChange(getBlock().getLocation(), Material.ENDER_CHEST, (byte) directionInteger);
					new BukkitRunnable() {
						public void run() {
							player.sendBlockChange(getBlock().getLocation(), Material.ENDER_CHEST, (byte) directionInteger);
						}
					}.runTaskLater(MonthlyCrate.getInstance(), 1);
				}
				if (isTimeToOpen()) {
					getHandler().sendPacket(player, chestOpenPacket);
				}
				if (isTimeToClose()) {
					getHandler().sendPacket(player, chestClosePacket);
				}
			}
			
			if (getCrate().getAnimationType() == AnimationType.CONTRABAND) {
				// A late viewer between tick 36 and tick 476 gets the current chest block. From
				// tick 40 they also get the open packet, so they see the same state as the viewers
				// who were there from the start.
				if (counter >= 36 && counter < 477) {
					new BukkitRunnable() {
						public void run() {
							player.sendBlockChange(chestLocation, helmet.getType(), (byte) directionInteger);
						}
					}.runTask(MonthlyCrate.getInstance());
				}
				if (counter >= 40 && counter < 477) {
					handler.sendPacket(player, chestOpenPacket);
				}
			}
			
			// Hides the real crate block for this viewer before the animation's entities are
			// spawned over it.
			hidePublicHolograms(player);
			giantSpawnPackets.forEach(packet -> handler.sendPacket(player, packet));
			if (mainStand != null) {
				mainStand.sendAllPackets(player, true);
			}
			packets.forEach(packet -> handler.sendPacket(player, packet));
			
			// Marked only after everything has been sent, so this viewer takes the update-only
			// branch on the next call.
			shownToPlayers.add(player);
			
			// Reward stands are sent to new COSMIC viewers only during the early window. With
			// integer division, prizeSize 10 gives (2×3)×35+33 = 243 ticks, and prizeSize 3 gives
			// 33 ticks.
			if (crate.getAnimationType() == AnimationType.COSMIC && taskHelper.getCounter() < (prizeSize / 4 * 3) * 35 + 33 && rewardStands != null) {
				rewardStands.forEach(reward -> reward.sendAllPackets(player, true));
			}
		}
		
		if ((crate.getAnimationType() == AnimationType.AIR_STRIKE || crate.getAnimationType() == AnimationType.BREAKOUT || crate.getAnimationType() == AnimationType.KNIGHT) && isDespawnItems()) {
			getDroppedItemsDestroyPackets().forEach(packet -> getHandler().sendPacket(player, packet));
		}
		
		lightningPackets.forEach(packet -> getHandler().sendPacket(player, packet));
	}
	
	private void removeOfflinePlayers(Set<Player> shownToPlayers, List<Player> allPlayers, List<Object> destroyPackets, Set<OfflinePlayer> offlinePlayers) {
		// Only players who are still online are handled. A player already in the current viewer
		// list keeps their entities.
		shownToPlayers.stream()
				.filter(p -> !allPlayers.contains(p) && p != null && p.isOnline())
				.forEach(p -> {
					// For AIR_STRIKE, if the crate block is air or a barrier, the player sees the
					// real world block again. If an entity is mapped to the block's location
					// string, it is shown instead. The player's dropped items are destroyed in
					// either case.
					if (crate.getAnimationType() == AnimationType.AIR_STRIKE) {
						if (getBlock().getType() == Material.AIR || getBlock().getType() == XMaterial.BARRIER.parseMaterial()) {
							if (!getCrate().getItemsAdderEntityMap().containsKey(getBlock().getLocation().toString())) {
								p.sendBlockChange(getTargetLocation(), getTargetLocation().getBlock().getType(), getTargetLocation().getBlock().getData());
							} else {
								getCrate().getItemsAdderEntityMap().get(getBlock().getLocation().toString()).sendShowPacket(p);
							}
						}
						getDroppedItemsDestroyPackets().forEach(packet -> getHandler().sendPacket(p, packet));
					}
					destroyPackets.forEach(packet -> handler.sendPacket(p, packet));
					offlinePlayers.add(p);
				});
	}

	
	@SuppressWarnings("deprecation")
	private void clear() {
		handler.sendPacket(player, giantNoItemEquipPacket);
		try {
			if(giantLivingEntity != null && !giantLivingEntity.isDead()) {
				// The teleport packet goes into the shared list, so the replay below moves the
				// giant out of sight on every client before it is removed.
				giantLivingEntity.teleport(giantLivingEntity.getLocation().add(0, -300, 0));
				packets.add(handler.getTeleportPacket(giantLivingEntity));
				
				giantDestroyPacket = handler.getDestroyPacket(handler.getLivingEntity(zombie));
				handler.sendPacket(player, giantDestroyPacket);
			}
			
			// Entity removal is queued on the main thread, while this method may be running
			// elsewhere.
			new BukkitRunnable() {
				
				@Override
				public void run() {
					if(giantLivingEntity != null && !giantLivingEntity.isDead()) giantLivingEntity.remove();
				}
			}.runTask(MonthlyCrate.getInstance());		
			
			List<Object> packets = new ArrayList<>(this.packets);
			for(Player p : Bukkit.getOnlinePlayers()) {
				packets.forEach(packet -> {
					handler.sendPacket(p, packet);
				});
			}
			
			if(taskHelper != null) Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
		}
		catch (Exception e) {
			// On any failure the same teardown runs in one main-thread task. That task runs on a
			// later tick, after the end of this method has filled the delete map, so its puts
			// replace those lists with fresh ones.
			new BukkitRunnable() {

				@Override
				public void run() {
					if(giantLivingEntity != null && !giantLivingEntity.isDead()) {
						giantLivingEntity.teleport(giantLivingEntity.getLocation().add(0, -300, 0));
						packets.add(handler.getTeleportPacket(giantLivingEntity));
					}
					
					giantDestroyPacket = handler.getDestroyPacket(handler.getLivingEntity(zombie));
					handler.sendPacket(player, giantDestroyPacket);
					
					if(giantLivingEntity != null && !giantLivingEntity.isDead()) giantLivingEntity.remove();
					
					List<Object> packets = new ArrayList<>(AnimationHandler.this.packets);
					for(Player p : Bukkit.getOnlinePlayers()) {
						packets.forEach(packet -> {
							handler.sendPacket(p, packet);
						});
					}
					
					for(Player p : shownToPlayersAll) {
						crate.getDeletePacketForPlayer().put(p, getDestroyPackets());
					}
					
					if(taskHelper != null) Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
				}
				
			}.runTask(MonthlyCrate.getInstance());
		}
		// Sent to every online player, not only to viewers, so clients that are no longer tracked
		// still drop the holograms.
		getDestroyPackets().forEach(packetPlayOutEntityDestroy -> {
			Bukkit.getOnlinePlayers().forEach(p -> handler.sendPacket(p, packetPlayOutEntityDestroy));
		});
		
		// Adds to an existing delete list or creates one. giantDestroyPacket is added either way
		// and holds whatever value it last had.
		for(Player target : shownToPlayersAll) {
			if(crate.getDeletePacketForPlayer().containsKey(target)) {
				crate.getDeletePacketForPlayer().get(target).addAll(getDestroyPackets());
			}
			else {
				crate.getDeletePacketForPlayer().put(target, getDestroyPackets());
			}
			crate.getDeletePacketForPlayer().get(target).add(giantDestroyPacket);
		}
	}
	
	@SuppressWarnings("deprecation")
	public Set<Player> getNearbyEntities() {
		if (individual) return new HashSet<>();
		
		Set<Player> nearbyPlayers = new HashSet<>();
		
		for (Player p : Bukkit.getOnlinePlayers()) {
			// Players in other worlds are skipped before distanceSquared, which throws when its
			// two locations are in different worlds.
			if (p.getLocation().getWorld() != targetLocation.getWorld()) continue;
			double distanceSquared = targetLocation.distanceSquared(p.getLocation());
			
			if (distanceSquared < howFarShown && (distanceSquared > proximityDistance || all)) {
				nearbyPlayers.add(p);
			}
		}
		
		return nearbyPlayers;
	}

	/**
	 * Resolves a particle name in three steps. First it maps known older aliases, then tries the
	 * exact upper-cased name, then swaps hyphens for underscores. For example, "large-smoke" fails
	 * the first two steps and resolves as LARGE_SMOKE. Null input or no match gives null.
	 */
	private Particle resolveParticle(final String raw) {
		if (raw == null) return null;
		String key = raw.trim();
		// Locale.ROOT keeps upper-casing free of locale rules, so names such as "item_crack"
		// become the expected enum names.
		switch (key.toUpperCase(Locale.ROOT)) {
			case "INSTANT_SPELL":
			case "SPELL_INSTANT":
			case "INSTANT_EFFECT":
				return Particle.INSTANT_EFFECT;
			case "SMOKE_LARGE":
			case "LARGE_SMOKE":
				return Particle.LARGE_SMOKE;
			case "EXPLOSION_HUGE":
				return Particle.EXPLOSION_EMITTER;
			case "ITEM_CRACK":
				return Particle.ITEM;
			case "REDSTONE":
			case "DUST":
				return Particle.DUST;
		}
		
		try {
			return Particle.valueOf(key.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {}
		
		String normalized = key.replace('-', '_').toUpperCase(Locale.ROOT);
		try {
			return Particle.valueOf(normalized);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Checks for Particle's nested Spell type without initializing it. Any failure counts as
	 * absent.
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
	 * Builds a Spell particle data object through its (Color, float) constructor by reflection.
	 * Any failure gives null.
	 */
	private static Object newParticleSpell(final Color color, final float size) {
		try {
			Class<?> spellClazz = Class.forName("org.bukkit.Particle$Spell", true, Particle.class.getClassLoader());
			return spellClazz.getConstructor(Color.class, float.class).newInstance(color, size);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Default data for the particles that need it. INSTANT_EFFECT and EFFECT get a white Spell
	 * when that type exists, ENTITY_EFFECT gets green, and DUST gets white size-1 options. Every
	 * other particle gets null.
	 */
	private Object defaultDataFor(final Particle p) {
		if (p == null) return null;

		switch (p) {
			case INSTANT_EFFECT:
			case EFFECT:
				if (hasParticleSpellClass()) {
					Object o = newParticleSpell(Color.fromRGB(255, 255, 255), 1.0F);
					return (o != null) ? o : null;
				}
				return null; // fallback

			case ENTITY_EFFECT:
				return Color.fromRGB(0, 255, 0);

			case DUST:
				return new Particle.DustOptions(Color.fromRGB(255, 255, 255), 1.0F);

			default:
				return null;
		}
	}
	
	public void sendParticlesAndEffects(Location location, String instantSpell, String particle, int amount) {
		// "Instant_Spell" in any case is redirected by server version, and the given amount is
		// ignored. From MC1_20_R4 on it becomes 6 END_ROD particles; before that it becomes 2
		// INSTANT_SPELL effects through the effect path.
		if (particle != null && particle.equalsIgnoreCase("Instant_Spell")) {
			if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_20_R4)) {
				sendParticlesAndEffects(location, null, "END_ROD", 6);
			} else {
				sendParticlesAndEffects(location, "INSTANT_SPELL", null, 2);
			}
		} else {
			sendParticlesAndEffects(location, instantSpell, particle, amount, null);
		}
	}
	
	public void sendParticlesAndEffects(Location location, String instantSpell, String particle, int amount, ItemStack itemStack) {
		// The viewers are fixed when this is called, but the particles are spawned in a
		// main-thread task, so a viewer who leaves meanwhile is skipped by the online check.
		Set<Player> nearbyPlayers = getNearbyEntities();
		if (player != null && player.isOnline()) {
			nearbyPlayers.add(player);
		}
		
		Bukkit.getScheduler().runTask(MonthlyCrate.getInstance(), () -> {
			for (Player pl : nearbyPlayers) {
				if (pl == null || !pl.isOnline()) continue;
				
				try {
					// A non-null effect name wins over the particle name and is handed to
					// Utils.playEffect.
					if (instantSpell != null) {
						Utils.playEffect(pl, instantSpell, amount, location);
					} else {
						Particle p = resolveParticle(particle);
						if (p == null) {
							// An unknown particle name falls back to END_ROD. The amount is raised
							// to at least 1, so 0 or a negative count still shows a particle.
							pl.spawnParticle(Particle.END_ROD, location, Math.max(1, amount));
							continue;
						}
						
						if (p == Particle.DUST) {
							// DUST here is always red at size 1. defaultDataFor's white options
							// are not used on this path.
							Particle.DustOptions dustOptions = new Particle.DustOptions(Color.RED, 1.0F);
							pl.spawnParticle(
									Particle.DUST,
									location,
									amount,
									0.0D, 0.0D, 0.0D, 0.0D,
									dustOptions
							);
						} else if (p == Particle.ITEM) {
							// ITEM particles need an item; without one, a diamond is shown.
							ItemStack stackToUse = (itemStack != null) ? itemStack : new ItemStack(Material.DIAMOND);
							pl.spawnParticle(
									Particle.ITEM,
									location,
									amount,
									0.0D, 0.0D, 0.0D, 0.0D,
									stackToUse
							);
						} else if (p == Particle.INSTANT_EFFECT
								|| p == Particle.EFFECT
								|| p == Particle.ENTITY_EFFECT) {
							Object data = defaultDataFor(p);
							if (data != null) {
								pl.spawnParticle(
										p,
										location,
										amount,
										0.0D, 0.0D, 0.0D, 0.0D,
										data
								);
							} else {
								pl.spawnParticle(Particle.END_ROD, location, Math.max(1, amount));
							}
						} else {
							pl.spawnParticle(
									p,
									location,
									amount,
									0.0D, 0.0D, 0.0D, 0.0D
							);
						}
					}
				} catch (Throwable failed) {
					try {
						pl.spawnParticle(Particle.END_ROD, location, Math.max(1, amount));
					} catch (Throwable ignored) {}
				}
			}
		});
	}


	/**
	 * Unlike sendParticlesAndEffects, this spawns on the calling thread with the given colour and
	 * size. If building or sending the dust fails, it falls back to DRAGON_BREATH.
	 */
	public void sendColoredDust(Location location, Color color, float particleSize, int particleCount) {
		Set<Player> nearbyPlayers = getNearbyEntities();
		if (player != null && player.isOnline()) {
			nearbyPlayers.add(player);
		}
		
		nearbyPlayers.forEach(pl -> {
			if (pl == null || !pl.isOnline()) return;
			try {
				Particle.DustOptions dustOptions = new Particle.DustOptions(color, particleSize);
				pl.spawnParticle(
						Particle.DUST,
						location,
						particleCount,
						0.0D, 0.0D, 0.0D, 0.0D,
						dustOptions
				);
			} catch (Exception e) {
				pl.spawnParticle(Particle.DRAGON_BREATH, location, particleCount);
			}
		});
	}

	
	/**
	 * Records targetLocation in the crate's hidden map for this player. After that it hides the
	 * real crate block from them, or hides the entity mapped to it.
	 */
	public void hidePublicHolograms(final Player target) {
		// For CONTRABAND the crate block is blanked on the main thread on every call, before the
		// check below that may return early.
		if(getCrate().getAnimationType() == AnimationType.CONTRABAND) {
			new BukkitRunnable() {
				
				public void run() {
					if (!getCrate().getItemsAdderEntityMap().containsKey(getBlock().getLocation().toString())) {
						target.sendBlockChange(getBlock().getLocation(), Material.AIR, (byte) 0);
					} else {
						getCrate().getItemsAdderEntityMap().get(getBlock().getLocation().toString()).sendHidePacket(target);
					}
				}
			}.runTask(MonthlyCrate.getInstance());
		}
		if(crate.getHiddenHologramsLocations().containsKey(target.getUniqueId())) {
			// If this location is already recorded for the player, nothing more is sent, so the
			// block is hidden only once per location.
			if(crate.getHiddenHologramsLocations().get(target.getUniqueId()).contains(targetLocation)) return;
			crate.getHiddenHologramsLocations().get(target.getUniqueId()).add(targetLocation);
		}
		else {
			Set<Location> locations = new HashSet<>();
			locations.add(targetLocation);
			crate.getHiddenHologramsLocations().put(target.getUniqueId(), locations);
		}
		if (!crate.getItemsAdderEntityMap().containsKey(targetLocation.getBlock().getLocation().toString())) {
			// OCEAN keeps the real block visible. Every other type replaces it with air for this
			// player.
			if (getCrate().getAnimationType() != AnimationType.OCEAN)
				target.sendBlockChange(targetLocation, Material.AIR, (byte) 0);
		} else {
			crate.getItemsAdderEntityMap().get(targetLocation.getBlock().getLocation().toString()).sendHidePacket(target);
		}
	}
	
	/**
	 * Shows the real crate block to the player again and queues the target in the crate's unhide
	 * map. On servers before 1.13, player heads are detected by the legacy SKULL material.
	 */
	public void unhidePublicHolograms(final Player player) {
		// For CONTRABAND the block at getBlock is restored. The head check reads chestLocation,
		// but the texture packet is sent for the block's own location.
		if (getCrate().getAnimationType() == AnimationType.CONTRABAND) {
			if (chestLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) {
				handler.sendPlayerHeadTexturePacket(player, block.getLocation());
			} else {
				new BukkitRunnable() {
					public void run() {
						if (!getCrate().getItemsAdderEntityMap().containsKey(getBlock().getLocation().toString())) {
							player.sendBlockChange(getBlock().getLocation(), block.getType(), (byte) block.getData());
						} else {
							getCrate().getItemsAdderEntityMap().get(getBlock().getLocation().toString()).sendShowPacket(player);
						}
					}
				}.runTask(MonthlyCrate.getInstance());
			}
		}
		// Only locations recorded as hidden for this player are queued in the unhide map.
		if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId())) {
			if (crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(targetLocation)) {
				// Adds to the existing unhide set, or creates one holding only this target.
				if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
					crate.getUnhideHologramLocations().get(player.getUniqueId()).add(targetLocation);
				} else {
					crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(targetLocation)));
				}
			}
		}
		
		// The block is shown from the world's current state at targetLocation, so any change made
		// to it during the animation is what the player sees.
		if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)) {
			if (targetLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) {
				handler.sendPlayerHeadTexturePacket(player, targetLocation);
			} else if (!crate.getItemsAdderEntityMap().containsKey(targetLocation.getBlock().getLocation().toString())) {
				player.sendBlockChange(targetLocation, targetLocation.getBlock().getType(), targetLocation.getBlock().getData());
			} else {
				crate.getItemsAdderEntityMap().get(targetLocation.getBlock().getLocation().toString()).sendShowPacket(player);
			}
		} else {
			if (targetLocation.getBlock().getType() == Material.valueOf("SKULL")) {
				handler.sendPlayerHeadTexturePacket(player, targetLocation);
			} else if (!crate.getItemsAdderEntityMap().containsKey(targetLocation.getBlock().getLocation().toString())) {
				player.sendBlockChange(targetLocation, targetLocation.getBlock().getType(), targetLocation.getBlock().getData());
			} else {
				crate.getItemsAdderEntityMap().get(targetLocation.getBlock().getLocation().toString()).sendShowPacket(player);
			}
		}
	}
	
	/**
	 * Sound listeners are everyone within soundHearingDistance, with no proximity gap and without
	 * the opener. For example, 8 gives 64, so a player 7.5 blocks away (56.25) hears. Individual
	 * visibility gives an empty set.
	 */
	public Set<Player> getNearbyEntitiesSounds() {
		if(individual) return new HashSet<>();
		Set<Player> playersNearBy = new HashSet<>();
		for(Player p : Bukkit.getOnlinePlayers()) {
			if(p.getLocation().getWorld() != targetLocation.getWorld()) continue;
			double distanceSquared = targetLocation.distanceSquared(p.getLocation());
			if(distanceSquared < (double) soundHearingDistance * soundHearingDistance) {
				playersNearBy.add(p);
			}
		}
		
		return playersNearBy;
	}
	
	/**
	 * One destroy packet per non-null hologram from getAllHolograms. A fresh list is built on each
	 * call, so clear can store it and append to it in the crate's map.
	 */
	public List<Object> getDestroyPackets() {
		List<Object> destroyPackets = new ArrayList<>();
		getAllHolograms().forEach(hologram -> {
			if(hologram != null) {
				destroyPackets.add(hologram.getDestroyPacket());
			}
		});
		return destroyPackets;
	}
	
	/**
	 * Collects holograms in this order: main stand, flying axe, reward stands, animation
	 * holograms, those of the cosmic ending tasks, then the small stands. The small stands list is
	 * added without a null check.
	 */
	public List<PacketHologram> getAllHolograms() {
		List<PacketHologram> holograms = new ArrayList<>();
		if(mainStand != null) holograms.add(mainStand);
		if(flyingAxe != null) holograms.add(flyingAxe);
		if(rewardStands != null) holograms.addAll(rewardStands);
		if(!animationHolograms.isEmpty()) holograms.addAll(animationHolograms);
		if(!cosmicEndingTasks.isEmpty()) cosmicEndingTasks.forEach(task -> holograms.addAll(task.getAllHolograms()));
		holograms.addAll(animationSmallStands);
		return holograms;
	}
	
	/**
	 * Must run before clear, which sends giantNoItemEquipPacket. A null zombie leaves that packet
	 * unchanged.
	 */
	public void loadGiantInfo(Object zombie) {
		this.zombie = zombie;
		if(this.zombie != null) {
			this.giantNoItemEquipPacket = handler.getPacketEntityEquipmentHand(this.zombie, new ItemStack(Material.AIR));
		}
	}

	/**
	 * Empties the list shared with any copy made by the copy constructor.
	 */
	public void clearPackets() {
		getPackets().clear();
	}
	
	public void counterIncrement() {
		counter++;
	}

	/**
	 * Empty on purpose in this base class; subclasses supply the per-tick work.
	 */
	public void run() {}

	/** One step of an animation that a parent animation drives; subclasses write it. */
	public void executeTask() {}

	/** One step of an animation that drives sub-animations; subclasses write it. */
	public void executeTasks() {}

	/** Removes what the animation shows; subclasses write it. */
	public void clearRunnable() {}

	/**
	 * Stops the timer and runs clearRunnable once on the main thread, where the shared opening
	 * state lives.
	 */
	public void clearRunnableOnMainThread() {
		// The timer is cancelled first so no further run calls happen. clearRunnable then runs on
		// a later main-thread tick. BukkitRunnable.cancel throws if the task was never scheduled.
		cancel();
		Bukkit.getScheduler().runTask(MonthlyCrate.getInstance(), this::clearRunnable);
	}

	/** Queues the drawn rewards for the opener; the plug-in's give-out task hands them out on the main thread. */
	public void queueRewards() {
		// Keyed by the opening's unique id, so a second call for the same opening replaces the
		// first entry. The timestamp is taken when the task runs.
		Bukkit.getScheduler().runTask(MonthlyCrate.getInstance(), () -> crate.getRewardsGiveQueue().put(taskHelper.getUniqueOpeningID(),
				new GiveOutRewards(taskHelper.getUniqueOpeningID(), player, rewards, System.currentTimeMillis(), crate)));
	}

	/**
	 * Ends an opening at a crate location as DragonAnimationV2 does: the rewards go to the crate's
	 * give queue and the player may open again.
	 */
	public void endLocationOpening() {
		// Queues the rewards first, then clears the player's opening entries in the static maps
		// and in their PlayerData. The crate is closed for the player unless rerolls are enabled.
		queueRewards();
		MonthlyCrate.PlayersOpeningCrate.remove(player);
		MonthlyCrate.CratesLocationsWithoutPackets.remove(getTargetLocation());
		PlayerData pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(player.getUniqueId().toString());
		pd.setOpeningCrate(false, getTargetLocation());
		crate.removePlayerOpeningCrate(player, getTargetLocation());
		if (!crate.isRerollEnabled()) pd.closeCrate();
	}

	/** Gives back what placing the crate took: the player's opening count, the crate's spot and the global count. */
	public void releaseOpening() {
		// Decrements the player's count without going below 0, so 1 becomes 0 and the entry stays.
		// A missing entry is left alone.
		MonthlyCrate.PlayersPlacedCrates.computeIfPresent(player.getUniqueId(), (id, n) -> Math.max(0, n - 1));
		// The key is the block location shifted by (-0.2, 0, 0.7); it must match the key used when
		// the crate was stored.
		MonthlyCrate.CratesLocations.remove(block.getLocation().add(-0.2, 0, 0.7));
		MonthlyCrate.PlayersOpeningCrate.remove(player);
		// Not clamped, unlike the per-player count above.
		MonthlyCrate.GlobalCratesOpening--;
	}

	/**
	 * A guaranteed reward is picked at random and removed, so each guaranteed reward is handed out
	 * once. After that, low rewards are drawn excluding either everything already drawn or only
	 * the blacklist.
	 */
	public Reward getRandomReward() {
		Reward reward;
		if (!guaranteedRewards.isEmpty()) {
			reward = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
			guaranteedRewards.remove(reward);
		} else {
			// The blacklist is copied for each call, so the draw cannot change removeItems.
			reward = getCrate().getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
		}
		// Guaranteed rewards are recorded too, so a later low draw cannot repeat them.
		if(rewardsDontRepeat) excludeRewards.add(reward);
		return reward;
	}

	/**
	 * Draws count rewards with the same rules as getRandomReward, but may turn off no-repeat
	 * tracking partway through when the crate runs short of low rewards.
	 */
	public List<Reward> getRandomRewards(int count) {
        List<Reward> rewards = new ArrayList<>();
        Reward reward;
        for(int i = 0; i < count; i++) {
        	if (rewardsDontRepeat) {
                // Not enough low rewards left to keep them unique: stop the no-repeat tracking
                if (getCrate().getLowRewards().size() <= getCrate().getSize()) {
                    if (i >= getCrate().getLowRewards().size()) {
                        rewardsDontRepeat = false;
                    }
                }
            }
			
			if (!guaranteedRewards.isEmpty()) {
				reward = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
				guaranteedRewards.remove(reward);
			} else {
				reward = getCrate().getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
			}
        	rewards.add(reward);
        	if(rewardsDontRepeat) excludeRewards.add(reward);
        }
        return rewards;
    }
	
    public RepeatingTaskHelper getTaskHelper() {
		return taskHelper;
	}

	public void setTaskHelper(RepeatingTaskHelper taskHelper) {
		this.taskHelper = taskHelper;
	}

	/**
	 * Live set, so callers that change it change who counts as already shown.
	 */
	public Set<Player> getShownToPlayers() {
		return shownToPlayers;
	}

	public String getCrateName() {
		return crateName;
	}

	public void setCrateName(String crateName) {
		this.crateName = crateName;
	}

	public Player getPlayer() {
		return player;
	}

	public Location getTargetLocation() {
		return targetLocation;
	}

	public void setTargetLocation(Location targetLocation) {
		this.targetLocation = targetLocation;
	}

	public Location getRemoveLoc() {
		return removeLoc;
	}

	public void setRemoveLoc(Location removeLoc) {
		this.removeLoc = removeLoc;
	}

	public Set<Reward> getRemoveItems() {
		return removeItems;
	}

	public Crate getCrate() {
		return crate;
	}

	public void setCrate(Crate crate) {
		this.crate = crate;
	}

	public HashMap<List<String>, List<Reward>> getBlacklistedPermissions() {
		return blacklistedPermissions;
	}

	public List<Reward> getRemoveItemsHigh() {
		return removeItemsHigh;
	}

	public HashMap<List<String>, List<Reward>> getBlacklistedPermissionsHigh() {
		return blacklistedPermissionsHigh;
	}

	public boolean isRewardsDontRepeat() {
		return rewardsDontRepeat;
	}

	public void setRewardsDontRepeat(boolean rewardsDontRepeat) {
		this.rewardsDontRepeat = rewardsDontRepeat;
	}

	/**
	 * Live list; entries added here are left out of later no-repeat draws.
	 */
	public List<Reward> getExcludeRewards() {
		return excludeRewards;
	}

	public INMSHandler getHandler() {
		return handler;
	}

	/**
	 * Live list sent to every viewer on each sendPackets call, and shared with copies.
	 */
	public List<Object> getPackets() {
		return packets;
	}

	public int getHowFarShown() {
		return howFarShown;
	}

	/**
	 * Expects a squared distance, because getNearbyEntities compares it with distanceSquared.
	 */
	public void setHowFarShown(int howFarShown) {
		this.howFarShown = howFarShown;
	}

	public int getProximityDistance() {
		return proximityDistance;
	}

	/**
	 * Also squared. A value of 0 lets everyone inside the display radius through.
	 */
	public void setProximityDistance(int proximityDistance) {
		this.proximityDistance = proximityDistance;
	}

	public List<Reward> getGuaranteedRewards() {
		return guaranteedRewards;
	}

	public boolean isIndividual() {
		return individual;
	}

	public void setIndividual(boolean individual) {
		this.individual = individual;
	}

	public boolean isAll() {
		return all;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	public List<Reward> getWonPrizes() {
		return wonPrizes;
	}

	public int getSoundHearingDistance() {
		return soundHearingDistance;
	}

	/**
	 * Given in blocks and squared when used.
	 */
	public void setSoundHearingDistance(int soundHearingDistance) {
		this.soundHearingDistance = soundHearingDistance;
	}

	public boolean isPlayPackets() {
		return playPackets;
	}

	public void setPlayPackets(boolean playPackets) {
		this.playPackets = playPackets;
	}

	public float getRadPerSec() {
		return radPerSec;
	}

	public void setRadPerSec(float radPerSec) {
		this.radPerSec = radPerSec;
	}

	public int getPrizeSize() {
		return prizeSize;
	}

	/**
	 * Also sets the length of the COSMIC reward-stand window in processPlayer.
	 */
	public void setPrizeSize(int prizeSize) {
		this.prizeSize = prizeSize;
	}

	public List<PacketHologram> getRewardStands() {
		return rewardStands;
	}

	/**
	 * Null is allowed; getAllHolograms and processPlayer check for it.
	 */
	public void setRewardStands(List<PacketHologram> rewardStands) {
		this.rewardStands = rewardStands;
	}

	public List<Location> getSpawnLocations() {
		return spawnLocations;
	}

	public Set<Player> getShownToPlayersAll() {
		return shownToPlayersAll;
	}

	public double getAnimationLength() {
		return animationLength;
	}

	public void setAnimationLength(double animationLength) {
		this.animationLength = animationLength;
	}

	public PacketHologram getMainStand() {
		return mainStand;
	}

	public void setMainStand(PacketHologram mainStand) {
		this.mainStand = mainStand;
	}

	public List<Object> getLightningPackets() {
		return lightningPackets;
	}

	public List<PacketHologram> getAnimationHolograms() {
		return animationHolograms;
	}

	public double getRandomNumber() {
		return randomNumber;
	}

	public void setRandomNumber(double randomNumber) {
		this.randomNumber = randomNumber;
	}

	public HashMap<Reward, Double> getRandomNumberValues() {
		return randomNumberValues;
	}

	public void setRandomNumberValues(HashMap<Reward, Double> randomNumberValues) {
		this.randomNumberValues = randomNumberValues;
	}

	public LivingEntity getGiantLivingEntity() {
		return giantLivingEntity;
	}

	public void setGiantLivingEntity(LivingEntity giantLivingEntity) {
		this.giantLivingEntity = giantLivingEntity;
	}

	public List<Object> getGiantSpawnPackets() {
		return giantSpawnPackets;
	}

	public Object getGiantNoItemEquipPacket() {
		return giantNoItemEquipPacket;
	}

	public void setGiantNoItemEquipPacket(Object giantNoItemEquipPacket) {
		this.giantNoItemEquipPacket = giantNoItemEquipPacket;
	}

	public Object getGiantDestroyPacket() {
		return giantDestroyPacket;
	}

	public void setGiantDestroyPacket(Object giantDestroyPacket) {
		this.giantDestroyPacket = giantDestroyPacket;
	}

	public Object getZombie() {
		return zombie;
	}

	public void setZombie(Object zombie) {
		this.zombie = zombie;
	}

	public List<CosmicAnimationEndV2> getCosmicEndingTasks() {
		return cosmicEndingTasks;
	}

	public Block getBlock() {
		return block;
	}

	public void setBlock(Block block) {
		this.block = block;
	}

	public List<String> getFinalMessages() {
		return finalMessages;
	}

	public void setFinalMessages(List<String> finalMessages) {
		this.finalMessages = finalMessages;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public List<Reward> getGuaranteedRewardsCheck() {
		return guaranteedRewardsCheck;
	}

	public void setGuaranteedRewardsCheck(List<Reward> guaranteedRewardsCheck) {
		this.guaranteedRewardsCheck = guaranteedRewardsCheck;
	}

	public int getDirectionInteger() {
		return directionInteger;
	}

	public void setDirectionInteger(int directionInteger) {
		this.directionInteger = directionInteger;
	}

	public int getMinPrizeSize() {
		return minPrizeSize;
	}

	public void setMinPrizeSize(int minPrizeSize) {
		this.minPrizeSize = minPrizeSize;
	}

	public int getMaxPrizeSize() {
		return maxPrizeSize;
	}

	public void setMaxPrizeSize(int maxPrizeSize) {
		this.maxPrizeSize = maxPrizeSize;
	}

	public Location getChestLocation() {
		return chestLocation;
	}

	public void setChestLocation(Location chestLocation) {
		this.chestLocation = chestLocation;
	}

	public double getEnderchestHeight() {
		return enderchestHeight;
	}

	public void setEnderchestHeight(double enderchestHeight) {
		this.enderchestHeight = enderchestHeight;
	}

	public Object getChestOpenPacket() {
		return chestOpenPacket;
	}

	public void setChestOpenPacket(Object chestOpenPacket) {
		this.chestOpenPacket = chestOpenPacket;
	}

	public List<String> getGuaranteedRewardIndexes() {
		return guaranteedRewardIndexes;
	}

	public void setGuaranteedRewardIndexes(List<String> guaranteedRewardIndexes) {
		this.guaranteedRewardIndexes = guaranteedRewardIndexes;
	}

	public List<String> getDontRepeatRewardIndexes() {
		return dontRepeatRewardIndexes;
	}

	public void setDontRepeatRewardIndexes(List<String> dontRepeatRewardIndexes) {
		this.dontRepeatRewardIndexes = dontRepeatRewardIndexes;
	}

	public Location getMiddle() {
		return middle;
	}

	public void setMiddle(Location middle) {
		this.middle = middle;
	}

	public double getFloatingItemsSpeed() {
		return floatingItemsSpeed;
	}

	public void setFloatingItemsSpeed(double floatingItemsSpeed) {
		this.floatingItemsSpeed = floatingItemsSpeed;
	}

	public boolean isContrabandItemsFollowing() {
		return contrabandItemsFollowing;
	}

	public void setContrabandItemsFollowing(boolean contrabandItemsFollowing) {
		this.contrabandItemsFollowing = contrabandItemsFollowing;
	}

	public int getCounter() {
		return counter;
	}

	/**
	 * Setting the counter jumps the CONTRABAND timings, which compare it against fixed ticks.
	 */
	public void setCounter(int counter) {
		this.counter = counter;
	}

	public double getFloatingTimeBeforeStartingToDisappear() {
		return floatingTimeBeforeStartingToDisappear;
	}

	public void setFloatingTimeBeforeStartingToDisappear(double floatingTimeBeforeStartingToDisappear) {
		this.floatingTimeBeforeStartingToDisappear = floatingTimeBeforeStartingToDisappear;
	}

	public double getFloatingSpawningInterval() {
		return floatingSpawningInterval;
	}

	public void setFloatingSpawningInterval(double floatingSpawningInterval) {
		this.floatingSpawningInterval = floatingSpawningInterval;
	}

	public double getFloatingDisappearingInterval() {
		return floatingDisappearingInterval;
	}

	public void setFloatingDisappearingInterval(double floatingDisappearingInterval) {
		this.floatingDisappearingInterval = floatingDisappearingInterval;
	}

	public double getFloatingTimeFinalRewards() {
		return floatingTimeFinalRewards;
	}

	public void setFloatingTimeFinalRewards(double floatingTimeFinalRewards) {
		this.floatingTimeFinalRewards = floatingTimeFinalRewards;
	}

	public double getFloatingTimeRewardsWonDisplayedToPlayer() {
		return floatingTimeRewardsWonDisplayedToPlayer;
	}

	public void setFloatingTimeRewardsWonDisplayedToPlayer(double floatingTimeRewardsWonDisplayedToPlayer) {
		this.floatingTimeRewardsWonDisplayedToPlayer = floatingTimeRewardsWonDisplayedToPlayer;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Used by the CONTRABAND end tick; each step changes that tick by one disappear interval.
	 */
	public void setSize(int size) {
		this.size = size;
	}

	public ItemStack getHelmet() {
		return helmet;
	}

	/**
	 * Its material is the block type sent at chestLocation for CONTRABAND.
	 */
	public void setHelmet(ItemStack helmet) {
		this.helmet = helmet;
	}
	public PacketHologram getFlyingAxe() {
		return flyingAxe;
	}

	public void setFlyingAxe(PacketHologram flyingAxe) {
		this.flyingAxe = flyingAxe;
	}

	public List<Item> getDroppedItems() {
		return droppedItems;
	}

	public void setDroppedItems(List<Item> droppedItems) {
		this.droppedItems = droppedItems;
	}

	public List<Object> getDroppedItemsSpawnPackets() {
		return droppedItemsSpawnPackets;
	}

	public void setDroppedItemsSpawnPackets(List<Object> droppedItemsSpawnPackets) {
		this.droppedItemsSpawnPackets = droppedItemsSpawnPackets;
	}

	public List<Object> getDroppedItemsDestroyPackets() {
		return droppedItemsDestroyPackets;
	}

	public void setDroppedItemsDestroyPackets(List<Object> droppedItemsDestroyPackets) {
		this.droppedItemsDestroyPackets = droppedItemsDestroyPackets;
	}

	public List<Object> getEntityItems() {
		return entityItems;
	}

	public void setEntityItems(List<Object> entityItems) {
		this.entityItems = entityItems;
	}

	public boolean isDespawnItems() { return despawnItems; }
	public void setDespawnItems(boolean despawnItems) { this.despawnItems = despawnItems; }
	public boolean isTimeToSpawn() { return timeToSpawn; }
	public void setTimeToSpawn(boolean timeToSpawn) { this.timeToSpawn = timeToSpawn; }
	public PlayerData getPlayerData() {
		return playerData;
	}
	public void setPlayerData(PlayerData playerData) {
		this.playerData = playerData;
	}
	public boolean isSpawnItems() {
		return spawnItems;
	}
	/**
	 * For AIR_STRIKE and BREAKOUT, sendPackets resets this to false a tick after any call that
	 * finds it true.
	 */
	public void setSpawnItems(boolean spawnItems) {
		this.spawnItems = spawnItems;
	}
	public List<Location> getFlyingAxeLocations() {
		return flyingAxeLocations;
	}
	public void setFlyingAxeLocations(List<Location> flyingAxeLocations) {
		this.flyingAxeLocations = flyingAxeLocations;
	}

	public List<Reward> getRewards() {
		return rewards;
	}

	/**
	 * The list handed to GiveOutRewards by queueRewards.
	 */
	public void setRewards(List<Reward> rewards) {
		this.rewards = rewards;
	}

	public boolean isShowWaterDrops() {
		return showWaterDrops;
	}

	public void setShowWaterDrops(boolean showWaterDrops) {
		this.showWaterDrops = showWaterDrops;
	}
	public boolean isShowLavaDrops() {
		return showLavaDrops;
	}
	public void setShowLavaDrops(boolean showLavaDrops) {
		this.showLavaDrops = showLavaDrops;
	}
	public boolean isShowVillagerParticle() {
		return showVillagerParticle;
	}
	public void setShowVillagerParticle(boolean showVillagerParticle) {
		this.showVillagerParticle = showVillagerParticle;
	}
	public double getItemChange() {
		return itemChange;
	}
	public void setItemChange(double itemChange) {
		this.itemChange = itemChange;
	}
	public int getWhichStandHasItem() {
		return whichStandHasItem;
	}
	public void setWhichStandHasItem(int whichStandHasItem) {
		this.whichStandHasItem = whichStandHasItem;
	}
	public List<PacketHologram> getAnimationSmallStands() {
		return animationSmallStands;
	}
	/**
	 * Must not be null, because getAllHolograms adds this list without checking.
	 */
	public void setAnimationSmallStands(List<PacketHologram> animationSmallStands) {
		this.animationSmallStands = animationSmallStands;
	}
	public Object getChestClosePacket() {
		return chestClosePacket;
	}
	public void setChestClosePacket(Object chestClosePacket) {
		this.chestClosePacket = chestClosePacket;
	}

	public boolean isTimeToOpen() {
		return timeToOpen;
	}

	/**
	 * processPlayer sends the open packet on every call while this is true, so the caller turns it
	 * off after one send.
	 */
	public void setTimeToOpen(boolean timeToOpen) {
		this.timeToOpen = timeToOpen;
	}

	public boolean isTimeToClose() {
		return timeToClose;
	}

	/**
	 * Same rule as timeToOpen, for the close packet.
	 */
	public void setTimeToClose(boolean timeToClose) {
		this.timeToClose = timeToClose;
	}
}
