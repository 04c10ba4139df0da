/*
 * Runs a crate-opening animation entirely with packet holograms: a helmeted stand rises and spins
 * above the crate block, then up to fourteen reward stands loop around it, most of them vanish,
 * and the survivors become the won rewards. The constructor draws fifteen prizes, builds one
 * hologram and one looping path per slot, and starts an asynchronous timer. Each tick, run() moves
 * through time phases chosen purely by the counter value, creating reward tasks, removing them,
 * turning the rest into final tasks, and finally handing out or rerolling rewards and tearing
 * everything down. The reward task lists are shared state that these phases rebuild in a set
 * order.
 */
package me.PM2.AdvancedCrates.animations.contraband;

import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.reroll.RerollReward;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.ItemsAdderEntity;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class ContrabandAnimationV2 extends AnimationHandler {

	
	/**
	 * Current spin of the rising main stand in degrees, seeded from the facing-based hologram yaw
	 * and advanced by teleportStand().
	 */
	float Yaw = 0;
	ItemStack Helmet;
	/**
	 * Looping path for each prize slot, keyed by slot index 0 to 14 and filled by
	 * setupLocations().
	 */
	Map<Integer, List<Location>> locs = new HashMap<>();
	List<Reward> prizes = new ArrayList<>();
	List<Reward> wonPrizes = new ArrayList<>();
	/**
	 * One-based count of the next reward slot to spawn; slot repeatingTaskCounter - 1 is created
	 * at its tick.
	 */
	int repeatingTaskCounter = 1;
	/**
	 * Which removal step comes next in the disappearing phase, starting at 1.
	 */
	int toRemoveStandsAmount = 1;
	/**
	 * Guards the won-rewards step so it runs once even if the counter check matched again.
	 */
	boolean rewardsSet = false;
	
	/**
	 * Reward tasks still floating; stepped every second tick and reduced during the disappearing
	 * phase.
	 */
	private List<ContrabandAnimationRewardV2> taskList = new ArrayList<>();
	private List<ContrabandAnimationRewardFinalV2> finalTaskList = new ArrayList<>();
	
	/**
	 * Tasks for guaranteed slots, kept out of the random removal.
	 */
	private List<ContrabandAnimationRewardV2> guaranteedTaskList = new ArrayList<>();
	/**
	 * Tasks for no-repeat slots, removed only after every unprotected task is gone.
	 */
	private List<ContrabandAnimationRewardV2> taskListDontRepeat = new ArrayList<>();
	private List<PacketHologram> hologramList = new ArrayList<>();
	private Location chestLocation;
	/**
	 * Flips each tick so the reward and final tasks step on every other tick.
	 */
	private boolean everySecond = true;

	
	/**
	 * Builds the full animation up front: settings copied from the crate, the middle item, facing,
	 * prize count, fifteen prizes with their holograms and paths, then starts the tick timer.
	 */
	public ContrabandAnimationV2(
          RepeatingTaskHelper taskhelper,
          INMSHandler nms, 
          Block block,
          Crate c,
          Player p) {
            super(c, nms, p, taskhelper);
            taskhelper.setAnimationHandler(this);
            this.setBlock(block);
            this.setCrateName(getCrate().getName());
            this.setMiddle(block.getLocation());
            // Uses the configured height before it is divided below, so the chest point sits the
            // full height above the block centre.
            this.chestLocation = new Location(this.getBlock().getWorld(), this.getBlock().getLocation().getX() + 0.5,
          this.getBlock().getLocation().getY() + this.getEnderchestHeight(), this.getBlock().getLocation().getZ() + 0.5);
            this.setIndividual(this.getCrate().getVisibilityOption().equalsIgnoreCase("Individual")
          || this.getCrate().getVisibilityOption().equalsIgnoreCase("Opener"));
            this.setAll(this.getCrate().getVisibilityOption().equalsIgnoreCase("All"));
            this.setRewardsDontRepeat(this.getCrate().getRewardsDontRepeat());
            // Both distances are stored squared.
            this.setHowFarShown(MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets);
            this.setProximityDistance(this.getCrate().getProximity() * this.getCrate().getProximity());
            this.setSize(this.getCrate().getSize());
            // Turns the height into a per-tick rise: teleportStand() adds it once per tick over
            // the thirty rising ticks, so a height of 1.5 becomes 0.05 per tick and the stand ends
            // 1.5 above its start.
            this.setEnderchestHeight(this.getEnderchestHeight() / 30.0);
            // Keeps the path step divisor 71 - speed * 28 positive; at 2.2 it is 9.4, while speeds
            // near 2.54 would reach zero.
            if (this.getFloatingItemsSpeed() >= 2.3) {
                  this.setFloatingItemsSpeed(2.2);
            }
            MonthlyCrate.getInstance().getContrabandBlockProtection().add(taskhelper);
            this.getBlacklistedPermissions().putAll(this.getCrate().getBlacklistedPermissions());
            this.setTargetLocation(new Location(this.getBlock().getWorld(), block.getLocation().getX() + 1.0,
          block.getLocation().getY() + 1.2, block.getLocation().getZ()));
            this.setFinalMessages(new ArrayList<String>(this.getCrate().getFinalMessages()));
            ItemStack headItem;
            if (this.getCrate().getMiddleAnimationItem() != null && !this.getCrate().getMiddleAnimationItem().isEmpty()) {
                  headItem = (ItemStack)XMaterial.matchXMaterial(this.getCrate().getMiddleAnimationItem()).get().parseItem();
                  // Custom model data goes into the item meta from 1.13 on; on 1.11 and 1.12 the
                  // value is used as durability on an unbreakable item instead.
                  if (c.getMiddleAnimationItemCustomModelData() != 0) {
                        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)) {
                              ItemMeta meta = headItem.getItemMeta();
                              meta.setCustomModelData(c.getMiddleAnimationItemCustomModelData());
                              headItem.setItemMeta(meta);
                        } else if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_11_R1)) {
                              headItem.setDurability((short)c.getMiddleAnimationItemCustomModelData());
                              ItemMeta meta = headItem.getItemMeta();
                              meta.setUnbreakable(true);
                              headItem.setItemMeta(meta);
                        }
                  }
            } else {
                  headItem = new ItemStack(Material.ENDER_CHEST);
            }
            if (headItem == null) {
                  headItem = XMaterial.ENDER_CHEST.parseItem();
            }
            this.Helmet = headItem;
            this.setHelmet(this.Helmet);
            Location holoLocation = block.getLocation().clone().add(0.5, -1.25, 0.5);
            // Looks up saved settings for the target location by a world and coordinate key;
            // without them the opener's facing decides the direction.
            LocationConfigInfo info = MonthlyCrate.getLocationHandler().getLocationInfo("world=" + this.getTargetLocation().getWorld().getName() + ",x=" + this.getTargetLocation().getX() + ",y=" + this.getTargetLocation().getY() + ",z=" + this.getTargetLocation().getZ());
            if (info == null) {
                  this.setDirection(MonthlyCrate.getPlayerDirection(this.getPlayer()));
            } else {
                  this.setDirection(info.getDirection());
            }
            this.getGuaranteedRewards().addAll(this.getCrate().getGuaranteedRewards());
            this.getGuaranteedRewardsCheck().addAll(this.getCrate().getGuaranteedRewards());
            // Maps the direction to the hologram yaw and a direction number; any other direction
            // leaves both unset.
            if (this.getDirection().equalsIgnoreCase("South")) {
                  holoLocation.setYaw(180.0f);
                  this.setDirectionInteger(2);
            } else if (this.getDirection().equalsIgnoreCase("East")) {
                  holoLocation.setYaw(90.0f);
                  this.setDirectionInteger(4);
            } else if (this.getDirection().equalsIgnoreCase("North")) {
                  holoLocation.setYaw(0.0f);
                  this.setDirectionInteger(3);
            } else if (this.getDirection().equalsIgnoreCase("West")) {
                  holoLocation.setYaw(-90.0f);
                  this.setDirectionInteger(5);
            }
            this.setMainStand(new PacketHologram("", holoLocation, holoLocation.getY(), nms));
            this.getMainStand().createEquipmentPacketHelmet(this.Helmet);
            this.Yaw = holoLocation.getYaw();
            if (this.getSize() > 15) {
                  this.getCrate().setSize(15);
            }
            // Raises the prize count so every guaranteed reward can fit.
            if (this.getGuaranteedRewards().size() > this.getSize()) {
                  this.setSize(this.getGuaranteedRewards().size());
            }
        this.setMinPrizeSize(this.getCrate().getMinPrizeSize());
        this.setMaxPrizeSize(this.getCrate().getMaxPrizeSize());
        // Equal or inverted bounds use the maximum unless it is 1, which leaves the earlier size;
        // otherwise the count is drawn inclusively, e.g. min 3 and max 5 give 3, 4 or 5.
        if (this.getMaxPrizeSize() <= this.getMinPrizeSize()) {
            if (this.getMaxPrizeSize() != 1) {
                this.setSize(this.getMaxPrizeSize());
            }
        } else {
            this.setSize(ThreadLocalRandom.current().nextInt(this.getMinPrizeSize(), this.getMaxPrizeSize() + 1));
        }
        // Clamped to 1..14 because run() only spawns slots 0 to 13.
        if (this.getSize() < 1) {
            this.setSize(1);
        } else if (this.getSize() > 14) {
            this.setSize(14);
        }
        this.setChestLocation(new Location(this.getBlock().getWorld(), this.getBlock().getLocation().getX(),
          this.getBlock().getLocation().getY() + this.getEnderchestHeight() * 30.0, this.getBlock().getLocation().getZ()));
            this.setChestOpenPacket(nms.getOpenEnderChestPacket(this.getChestLocation()));
            // Draws fifteen prizes, one per slot; guaranteed rewards take the first slots in
            // random order, e.g. three guaranteed fill slots 0, 1 and 2.
            for (int i = 0; i < 15; ++i) {
                  Reward prize;
                  // When no-repeat is on and the low reward pool has fewer than 15 entries,
                  // no-repeat is turned off once the index reaches the pool size. Prizes
                  // may then repeat, so the 15 draws do not run out of rewards to pick from.
                  if (this.isRewardsDontRepeat() && this.getCrate().getLowRewards().size() < 15 && i >= this.getCrate().getLowRewards().size()) {
                        this.setRewardsDontRepeat(false);
                  }
                  if (!this.getGuaranteedRewards().isEmpty()) {
                        prize = this.getGuaranteedRewards().get(ThreadLocalRandom.current().nextInt(0, this.getGuaranteedRewards().size()));
                        this.getGuaranteedRewards().remove(prize);
                        // Slot numbers are stored as strings and later checked by newTaskhelper().
                        this.getGuaranteedRewardIndexes().add(Integer.toString(i));
                  } else {
                        // With no-repeat on, earlier picks are excluded; otherwise only a copy of
                        // the removed-items list is passed.
                        prize = this.getCrate().getRandomRewardLow(this.isRewardsDontRepeat() ? this.getExcludeRewards() : new ArrayList(this.getRemoveItems()));
                  }
                  this.prizes.add(prize);
                  if (this.isRewardsDontRepeat()) {
                        this.getExcludeRewards().add(prize);
                        if (!this.getGuaranteedRewardIndexes().contains(Integer.toString(i))) {
                              this.getDontRepeatRewardIndexes().add(Integer.toString(i));
                        }
                  }
            }
            // Corner of the chest block at the chest height; every reward stand starts here.
            Location baseLocation = this.chestLocation.clone().add(-0.5, 0.0, -0.5);
            for (int i = 0; i < 15; ++i) {
                  PacketHologram armorStand = null;
                  // The pose depends on the reward type: tools, items, and other rewards each get
                  // their own arm or leg angles, matched by the vertical offsets in
                  // getLocations().
                  if (Utils.checkIfContainsTools(this.prizes.get(i).getReward().getType())) {
                        armorStand = new PacketHologram("", baseLocation, baseLocation.getY(), nms, 260.0f, 315.0f, 0.0f);
                        armorStand.setRightArmPose(260.0f, 315.0f, 0.0f);
                  } else if (Utils.checkIfContainsItems(this.prizes.get(i).getReward().getType())) {
                        armorStand = new PacketHologram("", baseLocation, baseLocation.getY(), nms, 275.0f, 320.0f, 0.0f);
                        armorStand.setRightLegPose(275.0f, 320.0f, 0.0f);
                  } else if (this.prizes.get(i).getReward() != null) {
                        armorStand = new PacketHologram("", baseLocation, baseLocation.getY(), nms, 350.0f, 325.0f, 345.0f);
                        armorStand.setRightArmPose(350.0f, 325.0f, 345.0f);
                  } else {
                        armorStand = new PacketHologram("", baseLocation, baseLocation.getY(), nms, 275.0f, 320.0f, 0.0f);
                        armorStand.setRightArmPose(275.0f, 320.0f, 0.0f);
                  }
                  this.hologramList.add(armorStand);
            }
            this.setupLocations();
            AnimationSound.CONTRABAND_PLACE_CRATE.playSounds(this.getNearbyEntitiesSounds(), this.getPlayer(), this.getTargetLocation());
            // Ticks every server tick off the main thread, so Bukkit calls later in run() are
            // scheduled back with runTask().
            this.runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0L, 1L);
            this.getTaskHelper().setTaskID(super.getTaskId());
            // Sends whatever packets setup queued, then empties the queue.
            this.sendPackets();
            this.clearPackets();
      }
	
	
	/**
	 * Advances one tick; the phase is picked from the counter with spawning interval S, wait T,
	 * disappearing interval D, final time F and display time W, all in seconds. With S=1, T=3,
	 * D=1, size 5, F=2, W=3: rising ends at 31, spawns run 41 to 301, removals at 421 to 581, won
	 * rewards at 621, teardown at 681.
	 */
	public void run() {
            // Reward and final tasks step on alternate ticks, including the idle first ticks.
            if(everySecond) {
            	for(ContrabandAnimationRewardV2 task : this.taskList) {
            		task.executeTask();
            	}
            	
            	for(ContrabandAnimationRewardFinalV2 finaltask : this.finalTaskList) {
            		finaltask.executeTask();
            	}
            	everySecond = false;
            } else {
            	everySecond = true;
            }
		if(this.getCounter() <= 1) {
			this.counterIncrement();
			return;
		}
		
		//The main stand rises and spins above the Ender Chest.
		if(this.getCounter() < 15d * 2d + 2d) {
			this.teleportStand();
		//Destroy the main stand and spawn a new floating reward every spawning interval
		} else if(this.getCounter() <= (double)this.getFloatingTimeBeforeStartingToDisappear() * 20d + 15d * (double)this.getFloatingSpawningInterval() * 20d + 15d * 2d + 11d) {
			// Removed four ticks after rising stops.
			if(this.getCounter() == 3d * 12d) {
				this.getMainStand().setTimeToDestroy(true);
				this.getMainStand().createDestroyPacket();
				this.getPackets().add(this.getMainStand().getDestroyPacket());
			}
			if(repeatingTaskCounter < 15) {
				// Slot k - 1 spawns at 41 + 20S(k - 1); with S=1 slot 0 at 41 and slot 13 at 301,
				// so slot 14 is not spawned here.
				if(this.getCounter() == 15d * 2d + 11d + (double)this.getFloatingSpawningInterval() * 20d * (double)repeatingTaskCounter - (double)this.getFloatingSpawningInterval() * 20d) {
					this.newTaskhelper(repeatingTaskCounter - 1);
					repeatingTaskCounter += 1;
				}
				if(repeatingTaskCounter >= 15) {
				}
			}
		//Remove a random non-guaranteed reward every disappearing interval until only the won rewards are left
		} else if(this.getCounter() >= (double)this.getFloatingTimeBeforeStartingToDisappear() * 20d + 15d * (double)this.getFloatingSpawningInterval() * 20d + 15d * 2d + 11d && this.getCounter() <= (double)this.getFloatingTimeBeforeStartingToDisappear() * 20d + 15d * (double)this.getFloatingSpawningInterval() * 20d + 15d * 2d + 11d + (double)this.getFloatingDisappearingInterval() * 20d * (14d - (double)this.getSize())) {
			// One removal every D seconds: k = 1..14-size, leaving exactly size tasks from
			// fourteen.
			if(this.getCounter() == (double)this.getFloatingTimeBeforeStartingToDisappear() * 20d + 15d * (double)this.getFloatingSpawningInterval() * 20d + 15d * 2d + 11d + (double)this.getFloatingDisappearingInterval() * 20d * (double)this.toRemoveStandsAmount) {
				// Guaranteed and no-repeat tasks are taken out so the random pick only hits
				// unprotected ones.
				this.taskList.removeAll(this.guaranteedTaskList);
				this.taskList.removeAll(this.taskListDontRepeat);
				boolean refilledList = false;
				// Once only protected tasks remain, the no-repeat tasks are put back as
				// candidates; guaranteed tasks still stay out.
				if(taskList.isEmpty()) {
					refilledList = true;
					taskList.addAll(this.taskListDontRepeat);
				}
				if(!taskList.isEmpty()) {
					ContrabandAnimationRewardV2 task = taskList.get(ThreadLocalRandom.current().nextInt(0, taskList.size()));
					task.clearRunnable();
					taskList.remove(task);
					if(refilledList) {
						// A removed no-repeat task is also dropped from its list so it is not
						// added back later.
						taskListDontRepeat.remove(task);
					}
				}
				// Protected tasks return at the end, so after each removal the order is
				// unprotected, guaranteed, then no-repeat; this order sets the final indexes.
				taskList.addAll(this.guaranteedTaskList);
				if(!refilledList) {
					taskList.addAll(this.taskListDontRepeat);
				}
				this.toRemoveStandsAmount += 1;
			}
		//The remaining rewards are shown as the won rewards
		} else if(this.getCounter() == (double)this.getFloatingTimeBeforeStartingToDisappear() * 20d + 15d * (double)this.getFloatingSpawningInterval() * 20 + 15d * 2 + 11d + (double)this.getFloatingDisappearingInterval() * 20d * (14d - (double)this.getSize()) + (double)this.getFloatingTimeFinalRewards() * 20 && !this.rewardsSet) {
			this.rewardsSet = true;
			MonthlyCrate.getInstance().getContrabandBlockProtection().remove(this.getTaskHelper());
			// Each remaining task becomes a final task given its position and the total count; its
			// prize joins the won list.
			for(ContrabandAnimationRewardV2 task : taskList) {
				PacketHologram hologram = task.getHolo();
				Reward prize = task.getPrize();
				int index = taskList.indexOf(task);
				this.wonPrizes.add(prize);
				this.finalTaskList.add(new ContrabandAnimationRewardFinalV2(this, hologram, prize, taskList.size(), index, this.getBlock().getLocation()));
			}
			// With reroll on, messages are skipped here and the reroll menu opens at teardown
			// instead.
			if(getCrate().isRerollEnabled() == false) {
				Utils.sendFinalMessages(getCrate(), wonPrizes, getPlayer());
			}
		//Once the won rewards have been displayed, clean up and hand out the rewards
		} else if(this.getCounter() == (double)this.getFloatingTimeBeforeStartingToDisappear() * 20d + 15d * (double)this.getFloatingSpawningInterval() * 20 + 15d * 2 + 11d + (double)this.getFloatingDisappearingInterval() * 20d * (14d - (double)this.getSize()) + (double)this.getFloatingTimeFinalRewards() * 20 + (double)this.getFloatingTimeRewardsWonDisplayedToPlayer() * 20) {
			for(ContrabandAnimationRewardFinalV2 task : finalTaskList) {
				task.clearRunnable();
			}
			
			int amount = MonthlyCrate.CratesLocations.size();
			// The crate location is stored offset by -0.2, 0, 0.7 from the block.
			MonthlyCrate.CratesLocations.remove(this.getBlock().getLocation().clone().add(-0.2, 0.0, 0.7));
			
			// An unchanged size means exact equality missed, so the first entry in the same world
			// within 0.01 blocks is removed; checking the world first avoids Location.distance()
			// throwing across worlds.
			if(amount == MonthlyCrate.CratesLocations.size()) {
				for(int counter = 0; counter < MonthlyCrate.CratesLocations.size(); counter++) {
					if(MonthlyCrate.CratesLocations.get(counter).getWorld().getName().equalsIgnoreCase(this.getBlock().getLocation().getWorld().getName()) &&
							MonthlyCrate.CratesLocations.get(counter).distance(this.getBlock().getLocation().clone().add(-0.2, 0.0, 0.7)) < 0.01) {
						MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(counter));
						break;
						
					}
				}
			}
			
			// If the opener had this crate's hologram hidden, the block is queued to be shown
			// again for that player.
			if(this.getCrate().getHiddenHologramsLocations().containsKey(this.getPlayer().getUniqueId()) && 
					this.getCrate().getHiddenHologramsLocations().get(this.getPlayer().getUniqueId()).contains(this.getBlock().getLocation())) {   
				
				if(this.getCrate().getUnhideHologramLocations().containsKey(this.getPlayer().getUniqueId())) {     
					this.getCrate().getUnhideHologramLocations().get(this.getPlayer().getUniqueId()).add(this.getBlock().getLocation());
				} else {
					this.getCrate().getUnhideHologramLocations().put(this.getPlayer().getUniqueId(), new HashSet<Location>(Arrays.asList(this.getBlock().getLocation())));
				}
				
			}

			this.getShownToPlayers().forEach((player) -> unhidePublicHolograms(player));

			
			if(MonthlyCrate.PlayersOpeningCrate.contains(this.getPlayer())) {
				MonthlyCrate.PlayersOpeningCrate.remove(this.getPlayer());
			}
			MonthlyCrate.CratesLocationsWithoutPackets.remove(this.getBlock().getLocation());
			MonthlyCrate.GlobalCratesOpening -= 1;
			
			if(!this.getCrate().getDisplayType().isEmpty() && (this.getCrate().getDisplayType().equalsIgnoreCase("NPC") || this.getCrate().getDisplayType().equalsIgnoreCase("MOB"))){
				this.getCrate().getDynamicCratePlaceholder().place(this.getBlock().getLocation());
			} 
			
			// Decrements the opener's placed-crate count, skipping a zero count.
			if(MonthlyCrate.PlayersPlacedCrates.containsKey(this.getPlayer().getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(this.getPlayer().getUniqueId()) != 0) {
				MonthlyCrate.PlayersPlacedCrates.put(this.getPlayer().getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(this.getPlayer().getUniqueId()) - 1);
			}
			
			PlayerData data = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(this.getPlayer().getUniqueId().toString());
			data.setOpeningCrate(false, this.getBlock().getLocation());
			this.getCrate().removePlayerOpeningCrate(this.getPlayer(), this.getBlock().getLocation());
			if(this.getCrate().isRerollEnabled()) {
				ArrayList<ItemStack> rerollItems = new ArrayList<>();
				this.wonPrizes.forEach((REWARD) -> rerollItems.add(REWARD.getReward()));
				// The menu is opened on the main thread because this code runs in the asynchronous
				// timer.
				new BukkitRunnable() {
					public void run() {
						new RerollReward(getPlayer(), null, "&eWon Rewards Reroll", getCrate(), wonPrizes, rerollItems).openMenu();
					}
				}.runTask(MonthlyCrate.getInstance());
			} else {
				data.closeCrate();
				// Rewards are queued under this opening's ID.
				this.getCrate().getRewardsGiveQueue().put(this.getTaskHelper().getUniqueOpeningID(), new GiveOutRewards(this.getTaskHelper().getUniqueOpeningID(), this.getPlayer(), this.wonPrizes, System.currentTimeMillis(), this.getCrate()));
		
			}
			
			// A player-head block gets its texture packet resent; otherwise the real block or its
			// ItemsAdder entity, looked up by location string, is shown again on the main thread.
			if(this.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) {
				this.getHandler().sendPlayerHeadTexturePacket(this.getPlayer(), this.getBlock().getLocation());
			} else {
			new BukkitRunnable() {
				public void run() {
					if(!getCrate().getItemsAdderEntityMap().containsKey(getBlock().getLocation().toString())) {
					  getPlayer().sendBlockChange(getBlock().getLocation(), getBlock().getType(), getBlock().getData());
					} else {
					  ItemsAdderEntity entity = getCrate().getItemsAdderEntityMap().get(getBlock().getLocation().toString());
					  entity.sendShowPacket(getPlayer());
					}
				}
			}.runTask(MonthlyCrate.getInstance());
			}
			//Everything is destroyed and the task is cancelled
			AnimationSound.CONTRABAND_CRATE_DISAPPEAR.playSounds(this.getNearbyEntitiesSounds(), this.getPlayer(), this.getBlock().getLocation());
			// Returns without incrementing or sending, since the task is cancelled.
			this.clear();
			return;
		}
		this.counterIncrement();
		// Every tick ends by queueing all hologram packets, sending them and emptying the queue.
		this.getAllHolograms().forEach((HOLOGRAM) -> this.getPackets().addAll(HOLOGRAM.getAllPackets(false)));
		this.sendPackets();
		this.clearPackets();
	}
	
	/**
	 * Sends each destroy packet to every online player, not just viewers, then cancels the timer.
	 */
	public void clear() {
		this.getDestroyPackets().forEach((PACKET) -> {
			Bukkit.getOnlinePlayers().forEach((PLAYER) -> {
				this.getHandler().sendPacket(PLAYER, PACKET);		
			});
		});		
		super.cancel();
	}
	
    /**
     * Creates the floating task for a slot from its hologram, path and prize; the slot records
     * from the constructor switch the flags on, so false arguments fall back to them.
     */
    public void newTaskhelper(int index, boolean guaranteed, boolean dontRepeat) {
    	if(this.getGuaranteedRewardIndexes().contains(Integer.toString(index))) {
    		guaranteed = true;
    	}
    	if(this.getDontRepeatRewardIndexes().contains(Integer.toString(index))) {
    		dontRepeat = true;
    	}
    	ContrabandAnimationRewardV2 task = new ContrabandAnimationRewardV2(this, this.hologramList.get(index), this.locs.get(index), this.getBlock().getLocation(), this.prizes.get(index));
    	if(guaranteed) {
    		this.guaranteedTaskList.add(task);
    	}
    	if(dontRepeat) {
	    	// A no-repeat task is protected only while slots left after guaranteed ones exceed the
	    	// recorded no-repeat count; otherwise the slot is dropped from that record.
	    	if((double)this.getSize() - this.getGuaranteedRewardIndexes().size() > this.getDontRepeatRewardIndexes().size()) {
	    		this.getDontRepeatRewardIndexes().add(Integer.toString(index));
		    	this.taskListDontRepeat.add(task);
	    	} else {
	    		this.getDontRepeatRewardIndexes().remove(Integer.toString(index));
	    	}
    	}
    	// Every task joins the active list whatever its flags.
    	this.taskList.add(task);
    }

    public void newTaskhelper(int index) {
        this.newTaskhelper(index, false, false);
    }
	
	/**
	 * Raises the main stand by one height step, applies the current yaw, and queues a teleport
	 * packet.
	 */
	public void teleportStand() {
		Location location = this.getMainStand().getLocation().clone();
		location.add(0, this.getEnderchestHeight(), 0);
		location.setYaw(this.Yaw);
		this.getMainStand().teleport(location);
		this.getMainStand().createTeleportPacket();
		// Yaw goes up 12 per tick; exactly 360 resets to 0 and above 360 wraps, e.g. 354 -> 366 ->
		// 6 -> 18.
		if(this.Yaw == 360f) {
			this.Yaw = 0f;
		} else if(this.Yaw > 360f) {
			this.Yaw = this.Yaw - 360f;
		} else {
			this.Yaw = this.Yaw + 12f;
		}
		
	}
	
    /**
     * Builds one closed vertical loop around the chest: the first half runs from the top out along
     * (radiusx, radiusz) down to the bottom, the second back up along the opposite side.
     */
    List<Location> getLocations(double radiusx, double radiusz, int counter) {
    	List<Location> locations = new ArrayList<Location>();
    	for (int i = 0; i < 2; i++) {
	        // Step is pi / (71 - 28 * speed): speed 1 gives pi/43, about 44 points per half; speed
	        // 2.2 gives pi/9.4, about 10.
	        for(double theta = 0; theta <= Math.PI; theta += Math.PI / (71d - this.getFloatingItemsSpeed() * 14d * 2d)) {
	        	double x = Math.sin(theta);
	        	double y = Math.cos(theta);
	        	
	        	double tempX = x * radiusx;
	            double tempZ = x * radiusz;
	            
	            double Y = 0;
	            // Drops the loop by 1.5, 0.9 or 0.7 depending on reward type, matching the stand
	            // poses chosen in the constructor.
	            if(Utils.checkIfContainsTools(this.prizes.get(counter).getReward().getType())) {
	        		Y = -1.5;
	            } else if(Utils.checkIfContainsItems(this.prizes.get(counter).getReward().getType())){
	        		Y = -0.9;
	            } else {
	            	Y = -0.7;
	            }
	            
	        	if(i == 0) {
	            	// Relative to the chest centre, height runs from 1.8 at theta 0 to -1.2 at pi,
	            	// widest out at 1.3 times the radius.
	            	locations.add(this.chestLocation.clone().add(-0.5, Y, -0.5).add(tempX * 1.3 + 0.5, y * 1.5 + 0.3, tempZ * 1.3 + 0.5));       		
	        	} else {
	            	// Subtracting mirrors the first half: height runs from -1.2 back up to 1.8 on
	            	// the negative radius side.
	            	locations.add(this.chestLocation.clone().add(-0.5, Y, -0.5).subtract(tempX * 1.3 - 0.5, y * 1.5 - 0.3, tempZ * 1.3 - 0.5));
	        	}
	        }
    	}
    	return locations;
    	
    }
    
    /**
     * Gives each of the fifteen slots its own loop direction; adjacent slot numbers get directions
     * far apart, e.g. 0 (1, 1), 1 (0, 1), 2 (1, -1).
     */
    void setupLocations() {
        this.locs.put(0, this.getLocations(1d, 1d, 0));
        this.locs.put(7, this.getLocations(1d, 0.5d, 7));
        this.locs.put(14, this.getLocations(1d, 0d, 14));
        this.locs.put(2, this.getLocations(1d, -1d, 2));
        this.locs.put(12, this.getLocations(1d, -0.5d, 12));
        this.locs.put(8, this.getLocations(0.5d, 1d, 8));
        this.locs.put(1, this.getLocations(0d, 1d, 1));
        // (-1, 1) traces the same plane as slot 2's (1, -1) in the reverse direction, and slot
        // 10's (-0.5, -0.5) mirrors slot 4's (0.5, 0.5).
        this.locs.put(13, this.getLocations(-1d, 1d, 13));
        this.locs.put(9, this.getLocations(-0.5d, 1d, 9));
        this.locs.put(5, this.getLocations(0.25d, 0.75d, 5));
        this.locs.put(11, this.getLocations(0.75d, 0.25d, 11));
        this.locs.put(3, this.getLocations(-0.25d, -0.75d, 3));
        this.locs.put(6, this.getLocations(-0.75d, -0.25d, 6));
        this.locs.put(10, this.getLocations(-0.5d, -0.5d, 10));
        this.locs.put(4, this.getLocations(0.5d, 0.5d, 4));
    }
	
}
