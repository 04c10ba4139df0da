/*
 * Opens a crate for a player with no animation. Everything runs in the constructor: it draws the
 * crate's rewards, leaving out any reward blocked by a permission the player holds. Without
 * reroll, each reward is granted at once through executePrize, which records the granted item in
 * prizes. A task three ticks later then sends the final messages, filling reward placeholders from
 * prizes. With reroll enabled, nothing is granted and the drawn list goes to a reroll menu
 * instead. The crate-open sounds play last in either case. The fields hold state shared between
 * the constructor, executePrize and the scheduled tasks.
 */
package me.PM2.AdvancedCrates.animations.noAnimation;

import com.cryptomorin.xseries.advancedcrates.XSound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.reroll.RerollReward;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class NoAnimation {

	/**
	 * Does nothing when the crate or player is null. Guaranteed rewards fill the first slots, and
	 * the remaining slots are drawn from the crate's regular pool.
	 */
	public NoAnimation(final Crate c, final Player p) {

		if (c == null || p == null)
			return;
	
		pl = p;
		crate = c;

		// Get guaranteed rewards
		guaranteedRewards.addAll(crate.getGuaranteedRewards());

		// Get best prize if exist
		if (crate.hasBestPrizes()) {

			// A key is a list of permissions; if the player has any one of them, that key's
			// rewards are excluded from the best-prize draw.
			blacklistedPermissionsHigh = new HashMap<>(crate.getBlacklistedPermissionsHigh());

			for (final List<String> list : blacklistedPermissionsHigh.keySet()) {

				for (final String perm : list) {

					if (p.hasPermission(perm)) {

						removeItemsHigh.addAll(blacklistedPermissionsHigh.get(list));
						// Stops at the first held permission, so a key's rewards are added once
						// even when several of its permissions match.
						break;
					}
				}
			}

			// Get actual best reward
			bestReward = crate.getRandomRewardHigh(removeItemsHigh);
		}

		// Same permission filtering as for best prizes, but for the regular pool, collected into
		// the removeItems set.
		blacklistedPermissions = new HashMap<>(crate.getBlacklistedPermissions());
		rewardsDontRepeat = crate.getRewardsDontRepeat();
		size = crate.getSize();

		for (final List<String> list : blacklistedPermissions.keySet()) {

			for (final String perm : list) {

				if (p.hasPermission(perm)) {

					removeItems.addAll(blacklistedPermissions.get(list));
					break;
				}
			}
		}

		// Starts from the permission-blocked rewards. With rewardsDontRepeat, each pick is
		// appended so later draws skip it; otherwise every draw gets a fresh copy of removeItems
		// and repeats are allowed.
		excludeRewards.clear();
		excludeRewards.addAll(removeItems);
		Reward selectedReward;

		// Generate random rewards and execute them unless reroll is enabled
		for (int i = 0; i < size; i++) {

			// If guaranteed rewards remain
			if (!guaranteedRewards.isEmpty()) {

				// Get a random guaranteed reward and remove it so it isn't picked twice
				selectedReward = guaranteedRewards
						.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
				// Removing the pick stops it from being chosen twice. Example: size 3 with two
				// guaranteed rewards gives both in random order in slots 1 and 2, then slot 3
				// comes from the regular pool.
				guaranteedRewards.remove(selectedReward);
			} else

				// excludeReward if rewardsDontRepeat is enabled
				selectedReward = crate
						.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));

			// Add winner to exceptions if rewardsDontRepeat is enabled.
			if (rewardsDontRepeat)
				excludeRewards.add(selectedReward);

			// Every pick is kept in draw order whether or not reroll is on; the reroll menu
			// receives this list.
			rewards.add(selectedReward);

			// With reroll enabled, nothing is granted here; the rewards wait for the reroll menu.
			if (!crate.isRerollEnabled()) {

				executePrize(selectedReward);
			}
		}

		// Execute best reward
		if (crate.hasBestPrizes()) {

			if (!crate.isRerollEnabled()) {
				executePrize(bestReward);
			}

			// The best reward is appended after the regular picks, so it sits at index size.
			rewards.add(bestReward);
		}

		final PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager()
				.getPlayerData(p.getUniqueId().toString());
		// Marks the player as no longer opening a crate before any message is sent or menu opened.
		playerData.setOpeningCrate(false, null);

		if (!crate.isRerollEnabled()) {

			// Execute broadcast message and close crate
			playerData.closeCrate();

			// Runs three ticks later and reads prizes, which executePrize has filled by then.
			new BukkitRunnable() {
				@Override
				public void run() {

					// Broadcast message
					final List<String> finalMessages = new ArrayList<>(crate.getFinalMessages());

					if (finalMessages != null) {
						for (int i = 0; i < finalMessages.size(); i++) {

							try {
								// Three spellings of the player-name placeholder are accepted.
								String temp = finalMessages.get(i).replaceAll("%player%", p.getName())
										.replaceAll("%player_name%", p.getName()).replaceAll("\\{player_name\\}",
												p.getName());

								for (int z = 0; z < prizes.size(); z++) {

									// Uses the item's display name, or the default item name when
									// it has none.
									final String n = !prizes.get(z).getItemMeta().hasDisplayName()
											? Utils.getDefaultItemName(prizes.get(z))
											: prizes.get(z).getItemMeta().getDisplayName();

									// {Reward:N} gets the name with colours stripped and
									// {ColoredReward:N} the coloured name, where N is the 1-based
									// index into prizes. Example: a second prize named Diamond
									// fills {Reward:2}. Names containing $ take the literal
									// replace path instead of regex replaceAll.
									if (n.contains("$")) {

										temp = temp.replace("{Reward:" + (z + 1) + "}",
												Common.removeColors(Common.colorize(
														Matcher.quoteReplacement(n.equals("") ? Utils.getDefaultItemName(prizes.get(z))
																: n).replace("\\", ""))))
                                                .replace("{ColoredReward:" + (z + 1) + "}", Common.colorize(Matcher.quoteReplacement(n)
														.replace("\\", "")));
									} else {
										temp = temp
												.replaceAll("\\{Reward:" + (z + 1) + "\\}",
														Common.removeColors(Common.colorize(Matcher.quoteReplacement(n)
																.replace("\\", ""))))
												.replaceAll("\\{ColoredReward:" + (z + 1) + "\\}",
														Common.colorize(Matcher.quoteReplacement(n).replace("\\", "")));
									}
								}

								// Fills {Reward:best} and {ColoredReward:best} from the best
								// reward's item.
								if (crate.hasBestPrizes()) {

									final String n = !bestReward.getReward().getItemMeta().hasDisplayName()
											? Utils.getDefaultItemName(bestReward.getReward())
											: bestReward.getReward().getItemMeta().getDisplayName();

									if (n.contains("$")) {

										temp = temp.replace("{Reward:best}", Common.removeColors(Common
												.colorize(Matcher.quoteReplacement(n).replace("\\", ""))))
                                                .replace("{ColoredReward:best}", Common.colorize(Matcher.quoteReplacement(n)
														.replace("\\", "")));
									} else {
										temp = temp
												.replaceAll("\\{Reward:best\\}",
														Common.removeColors(Common.colorize(Matcher.quoteReplacement(n)
																.replace("\\", ""))))
												.replaceAll("\\{ColoredReward:best\\}",
														Common.colorize(Matcher.quoteReplacement(n).replace("\\", "")));
									}
								}

								// Broadcasts to every online player. This loop variable shadows
								// the pl field.
								for (final Player pl : Bukkit.getOnlinePlayers()) {

									Common.tell(pl, temp);
								}

							} catch (final Exception e) {
								// A failing line is skipped, and printed only in debug mode, so
								// the remaining lines are still sent.
								if (MonthlyCrate.debug)
									System.out.println(e);
							}
						}
					}

					// Message to opener
					final List<String> finalMessagesToOpener = new ArrayList<>(crate.getFinalMessagesToOpener());

					if (finalMessagesToOpener != null) {
						for (int i = 0; i < finalMessagesToOpener.size(); i++) {

							try {
								String op = finalMessagesToOpener.get(i).replaceAll("%player%", p.getName())
										.replaceAll("%player_name%", p.getName()).replaceAll("\\{player_name\\}",
												p.getName());

								// The best prize, when present, is the last element of prizes, so
								// it is left out of the numbered slots. Example: size 3 plus a
								// best prize gives four items, numbered 1 to 3, with index 3 used
								// as best.
								for (int z = 0; z < (crate.hasBestPrizes() ? (prizes.size() - 1) : prizes.size()); z++) {

									final String n = !prizes.get(z).getItemMeta().hasDisplayName()
											? Utils.getDefaultItemName(prizes.get(z))
											: prizes.get(z).getItemMeta().getDisplayName();

									if (n.contains("$")) {

										op = op.replace("{Reward:" + (z + 1) + "}",
												Common.removeColors(Common.colorize(
														Matcher.quoteReplacement(n).replace("\\", ""))))
                                                .replace("{ColoredReward:" + (z + 1) + "}", Common.colorize(Matcher.quoteReplacement(n)
														.replace("\\", "")));
									} else {

										op = op.replaceAll("\\{Reward:" + (z + 1) + "\\}",
												Common.removeColors(Common.colorize(
														Matcher.quoteReplacement(n).replace("\\", ""))))
                                                .replaceAll("\\{ColoredReward:" + (z + 1) + "\\}", Common.colorize(Matcher.quoteReplacement(n)
														.replace("\\", "")));
									}
								}

								if (crate.hasBestPrizes()) {

									final String n = !prizes.get(prizes.size() - 1).getItemMeta().hasDisplayName()
											? Utils.getDefaultItemName(prizes.get(prizes.size() - 1))
											: prizes.get(prizes.size() - 1).getItemMeta().getDisplayName();

									if (n.contains("$")) {

										op = op.replace("{Reward:best}", Common.removeColors(Common
												.colorize(Matcher.quoteReplacement(n).replace("\\", ""))))
                                                .replace("{ColoredReward:best}", Common.colorize(Matcher.quoteReplacement(n)
														.replace("\\", "")));
									} else {
										op = op
												.replaceAll("\\{Reward:best\\}",
														Common.removeColors(Common.colorize(Matcher.quoteReplacement(n)
																.replace("\\", ""))))
												.replaceAll("\\{ColoredReward:best\\}",
														Common.colorize(Matcher.quoteReplacement(n).replace("\\", "")));
									}
								}

								// These lines go only to the opener.
								Common.tell(p, op);

							} catch (final Exception e) {
								if (MonthlyCrate.debug)
									System.out.println(e);
							}
						}
					}
			
				}
			}.runTaskLater(MonthlyCrate.getInstance(), 3L);
			
		} else if (crate.isRerollEnabled()) {

			new BukkitRunnable() {
				@Override
				public void run() {

					// Opens on the next tick with both the drawn rewards and the prizes list.
					RerollReward gui = new RerollReward(p, null, "&eWon Rewards Reroll", c, rewards, prizes);
					gui.openMenu();
				}
			}.runTask(MonthlyCrate.getInstance());
		}

		// Plays each sound configured for crate opening and skips blank entries.
		for (final String sound : MonthlyCrate.sounds.get("No_Animation_Sounds.On_Crate_Open")) {

			if (sound == null || sound.isEmpty())
				continue;

			// Volume and pitch are truncated to int.
			final SoundData soundData = new SoundData(XSound.matchXSound(sound).get(),
					MonthlyCrate.soundsVolumes.get("No_Animation_Sounds.On_Crate_Open_Volume").intValue(),
					MonthlyCrate.soundsVolumes.get("No_Animation_Sounds.On_Crate_Open_Pitch").intValue());

			// Skips playing when the player has gone offline.
			if (p == null || !p.isOnline())
				continue;

			soundData.playTo(p, p.getLocation());
		}
	}

	List<Reward> excludeRewards = new ArrayList<>();
	List<ItemStack> prizes = new ArrayList<>();
	/**
	 * Rewards blocked for the regular pool by the player's permissions.
	 */
	final Set<Reward> removeItems = new HashSet<>();
	HashMap<List<String>, List<Reward>> blacklistedPermissions;
	Player pl;
	boolean rewardsDontRepeat = false;
	int size = 0;
	Crate crate;
	/**
	 * Rewards blocked for the best-prize draw.
	 */
	final List<Reward> removeItemsHigh = new ArrayList<>();
	HashMap<List<String>, List<Reward>> blacklistedPermissionsHigh = null;
	Reward bestReward = null;
	/**
	 * Consumed as picks are made, so it ends up holding only unused guaranteed rewards.
	 */
	List<Reward> guaranteedRewards = new ArrayList<>();
	/**
	 * Every drawn reward in order, with the best reward last when present.
	 */
	List<Reward> rewards = new ArrayList<>();

	/**
	 * Picks the reward's random number and stores it on the reward, puts it into the item's
	 * display name, grants the reward and records the item in prizes.
	 */
	@SuppressWarnings({ "deprecation" })
	private void executePrize(final Reward reward) {

		double min = 1;
		double max = 1;
		double ran = 1;

		// When both bounds are zero, no range is set and ran stays 1.
		if (reward.getRandomNumberMax() != 0 || reward.getRandomNumberMin() != 0) {

			max = reward.getRandomNumberMax();
			min = reward.getRandomNumberMin();
			ran = min;

			// When min exceeds max, the draw below throws and is caught, so ran keeps min.
			if (max < min)
				MonthlyCrate.Errors.add("A Reward which path is ''" + reward.getPath()
                        + "'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");

			// Draws only for a positive max that differs from min; equal bounds give min.
			if (max > 0 && max != min) {
				if (reward.isRandomNumberDoubleValue()) {
					try {
						// The upper bound is exclusive, so 0.01 is added to let values up to max
						// come out. Example: 1 to 5 draws from 1 up to 5.01.
						ran = ThreadLocalRandom.current().nextDouble(min, max + 0.01);
					} catch (final Exception e) {
						if (MonthlyCrate.debug)
							System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
						if (MonthlyCrate.debug)
							System.out.println(e);
					}
				} else {
					if (reward.isRandomNumberDoubleValue()) {
						try {
							ran = ThreadLocalRandom.current().nextDouble(min, max + 0.01);
						} catch (final Exception e) {
							if (MonthlyCrate.debug)
								System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
							if (MonthlyCrate.debug)
								System.out.println(e);
						}
					} else {
						try {
							// Adding 1 makes max inclusive. Example: 1 to 5 yields a whole number
							// from 1 to 5.
							ran = ThreadLocalRandom.current().nextLong((long) min, (long) max + 1);
						} catch (final Exception e) {
							if (MonthlyCrate.debug)
								System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
							if (MonthlyCrate.debug)
								System.out.println(e);
						}
					}
				}
			}
		}

		// Rounded with a precision of 2 before being stored and shown.
		ran = Utils.round(ran, 2);

		final ItemStack prize = reward.getReward();

		// Stored on the reward so that other code can read the drawn value.
		reward.setRandomNumberValue(ran);

		final ItemMeta meta = prize.getItemMeta();

		// Add random number to display name
		if (meta.hasDisplayName()) {

			// {random_number} becomes the double text, or the value truncated to a long. Example:
			// 3.0 on a non-double reward shows as 3. Items with no display name get the default
			// name.
			meta.setDisplayName(Common.colorize(prize.getItemMeta().getDisplayName().replaceAll("\\{random_number\\}",
					(reward.isRandomNumberDoubleValue() ? Double.toString(ran) : Long.toString((long) ran)))));

		} else
			meta.setDisplayName(Utils.getDefaultItemName(prize));

		// Writes the meta back so the recorded prize carries the substituted name.
		prize.setItemMeta(meta);

		meta.setDisplayName(Common.colorize(prize.getItemMeta().getDisplayName().replaceAll("\\{random_number\\}",
				(reward.isRandomNumberDoubleValue() ? Double.toString(ran) : Long.toString((long) ran)))));

		// Execute the reward
		reward.giveReward(pl, crate, ran);

		// Appended in grant order, so index z matches the {Reward:z+1} placeholder, with the best
		// prize last.
		prizes.add(prize);
	}
}
