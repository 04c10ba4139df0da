/*
 * Models one configured crate reward: the item loaded from a config section, a preview copy tagged
 * for display, console commands, linked rewards and the range a random number is drawn from. The
 * four-argument constructor reads the item, number bounds, messages and linked-reward paths from
 * config. The justReward constructor may skip loading the item and leaves the preview and messages
 * unset. giveReward hands over the item at once, queues commands on the main thread, sends crate
 * messages and broadcasts, then gives each linked reward.
 */
package me.PM2.AdvancedCrates.rewards;

import de.tr7zw.advancedcrates.nbtapi.NBT;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class Reward implements Comparable<Reward> {
	private final MonthlyCrate amc;
	/**
	 * Defaults to 1 until setChance is called; compareTo orders rewards by this value.
	 */
	private double chance = 1;
	/**
	 * A copy of the builder's item taken at construction; it only changes through
	 * updateRewardFromBuilder.
	 */
	private ItemStack reward;
	private ItemBuilder displayBuilder;
	private final SaveableItemBuilder builder;
	private List<Reward> linkedRewards = new ArrayList<>();
	/**
	 * Holds the paths read from the LinkedRewards key; the Reward objects in linkedRewards are
	 * filled separately through addLinkedReward or setLinkedRewards.
	 */
	private List<String> linkedRewardsPaths = new ArrayList<String>();
	private String rewardPreviewName = "";
	private List<String> rewardPreviewLores = new ArrayList<String>();
	private boolean giveConfiguratedItem = false;
	private List<String> commands = new ArrayList<String>();
	private final String path;
	private final SimpleConfig config;
	private final String pathWithoutCrate;
	private final ItemBuilder itemBuilder;
	private boolean guaranteedReward = false;
	/**
	 * Inclusive bounds for the number drawn in giveReward; when the max is 0 or equals the min,
	 * the min is used unchanged.
	 */
	private double randomNumberMin = 0;
	private double randomNumberMax = 0;
	private double randomNumberValue = 0;
	/**
	 * True draws a decimal number and false a whole number; it also decides how the number is
	 * printed into commands.
	 */
	private boolean randomNumberDoubleValue = false;
	/**
	 * Stays null unless the config has a MessagesToPlayer entry.
	 */
	private List<String> messagesToPlayer;

	public Reward(MonthlyCrate amc, SimpleConfig config, String rewardPath) {
		this.amc = amc;
		// The builder starts from a stone item, which loadItem then replaces with the item
		// described at this config path.
		this.builder = new SaveableItemBuilder(new ItemStack(Material.STONE));
		builder.loadItem(config, rewardPath);

		if (config.isSet(rewardPath + ".RandomNumberMin"))
			randomNumberMin = config.getDouble(rewardPath + ".RandomNumberMin");
		if (config.isSet(rewardPath + ".RandomNumberMax"))
			randomNumberMax = config.getDouble(rewardPath + ".RandomNumberMax");
		if (config.isSet(rewardPath + ".RandomNumberDecimals"))
			randomNumberDoubleValue = config.getBoolean(rewardPath + ".RandomNumberDecimals");

		this.itemBuilder = builder.getItemBuilder();
		this.reward = builder.getItemStack();

		this.path = rewardPath;
		this.config = config;
		// Drops the first path segment, so "Crate1.Rewards.3" becomes "Rewards.3"; a path without
		// a dot is kept whole.
		this.pathWithoutCrate = rewardPath.substring(!rewardPath.contains(".") ? 0 : rewardPath.indexOf(".") + 1);

		if (config.isSet(rewardPath + ".MessagesToPlayer"))
			messagesToPlayer = config.getStringList(rewardPath + ".MessagesToPlayer");

		// The preview is built on a clone, so its NBT tag AMC=Preview and its preview name stay
		// off the item that is given out.
		displayBuilder = itemBuilder.clone();
		ItemStack newItemStack = displayBuilder.getItem();

		NBT.modify(newItemStack, nbt -> {
			nbt.setString("AMC", "Preview");
		});

		displayBuilder.setItem(newItemStack);

		if (rewardPreviewName != null && !rewardPreviewName.isEmpty()) {
			displayBuilder.setName(getRewardPreviewName());
		}

		if (rewardPreviewLores != null && !rewardPreviewLores.isEmpty()) {
			displayBuilder.setLore(rewardPreviewLores);
		}

		if (config.contains(getPath() + ".LinkedRewards"))
			setLinkedRewardsPaths(config.getStringList(getPath() + ".LinkedRewards"));
	}

	/**
	 * With justReward true nothing is loaded and the item stays the stone placeholder. In either
	 * case this constructor leaves displayBuilder and messagesToPlayer null and the number bounds
	 * at 0.
	 */
	public Reward(MonthlyCrate monthlyCrate, SimpleConfig cfg, String path, boolean justReward) {
		this.amc = monthlyCrate;
		this.builder = new SaveableItemBuilder(new ItemStack(Material.STONE));
		if (!justReward)
			builder.loadItem(cfg, path);
		this.itemBuilder = builder.getItemBuilder();
		this.reward = builder.getItemStack();
		this.path = path;
		this.config = cfg;
		this.pathWithoutCrate = path.substring(!path.contains(".") ? 0 : path.indexOf(".") + 1);
	}

	public MonthlyCrate getAmc() {
		return amc;
	}

	public double getChance() {
		return chance;
	}

	public void setChance(double chance) {
		this.chance = chance;
	}

	public ItemStack getReward() {
		return reward;
	}

	/**
	 * Call this after editing the builder so that getReward returns the edited item.
	 */
	public void updateRewardFromBuilder() {
		this.reward = builder.getItemStack();
	}

	public SaveableItemBuilder getSaveableItemBuilder() {
		return builder;
	}

	/**
	 * Does nothing when displayBuilder is null, as after the justReward constructor. The preview
	 * name takes priority over the item's own name, with placeholder text as the last fallback.
	 * Preview lore takes priority over item lore, and when neither exists the current lore is left
	 * alone.
	 */
	public void loadDisplayBuilderData() {
		if (displayBuilder != null) {
			if (getRewardPreviewName() != null && !getRewardPreviewName().isEmpty()) {
				displayBuilder.setName(Common.colorize(getRewardPreviewName()));
			} else displayBuilder.setName(getItemBuilder().getDisplayName() != null ? getItemBuilder().getDisplayName() : "Set a custom name for this reward");

			if (getRewardPreviewLores() != null && !getRewardPreviewLores().isEmpty()) {
				displayBuilder.setLore(Common.colorizeList(getRewardPreviewLores()));
			} else if (getItemBuilder().getLores() != null && !getItemBuilder().getLores().isEmpty()) {
				displayBuilder.setLore(Common.colorizeList(getItemBuilder().getLores()));
			}
		}
	}

	public String getRewardPreviewName() {
		return rewardPreviewName;
	}

	public void setRewardPreviewName(String rewardPreviewName) {
		this.rewardPreviewName = rewardPreviewName;
	}

	public List<String> getRewardPreviewLores() {
		return rewardPreviewLores;
	}

	public void setRewardPreviewLores(List<String> rewardPreviewLores) {
		this.rewardPreviewLores = rewardPreviewLores;
	}

	public boolean isGiveConfiguratedItem() {
		return giveConfiguratedItem;
	}

	public void setGiveConfiguratedItem(boolean giveConfiguratedItem) {
		this.giveConfiguratedItem = giveConfiguratedItem;
	}

	public ItemBuilder getDisplayBuilder() {
		return displayBuilder;
	}

	public void setDisplayBuilder(ItemBuilder displayBuilder) {
		this.displayBuilder = displayBuilder;
	}

	public List<String> getCommands() {
		return commands;
	}

	public List<String> getMessagesToPlayer() {
		return messagesToPlayer;
	}

	public void setCommands(List<String> commands) {
		this.commands = commands;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Saves the item first, then writes four more keys under the same path beside it.
	 */
	public void writeToFile() {
		getSaveableItemBuilder().saveItem(config, getPath(), false);

		config.set(getPath() + ".GiveConfiguratedItem", isGiveConfiguratedItem());
		config.set(getPath() + ".LinkedRewards", getLinkedRewardsPaths());
		config.set(getPath() + ".Commands", getCommands());
		config.set(getPath() + ".Chance", getChance());
	}

	/**
	 * Searches only each crate's low rewards. On a match it clears this reward's path in that
	 * crate's config, saves the config and removes the reward from the list. Always returns an
	 * empty string.
	 */
	public String delete(boolean force) {
		for (final Crate crate : MonthlyCrate.getCratesHandler().getCratesSet()) {
			for (final Reward reward : crate.getLowRewards()) {
				if (reward.equals(this)) {
					crate.getConfig().set(path, null);
					crate.getConfig().saveConfig();
					crate.getLowRewards().remove(reward);
					// Leaving the loop straight after remove stops iteration over a list that was
					// just changed, which for standard lists would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
		return "";
	}

	public String getPathWithoutCrate() {
		return pathWithoutCrate;
	}

	public ItemBuilder getItemBuilder() {
		return itemBuilder;
	}

	public ItemStack giveConfiguratedItem() {
		return itemBuilder.getGiveConfiguratedItemReward();
	}

	public ItemStack getConfiguratedItem() {
		return itemBuilder.getGiveConfiguratedItemReward();
	}

	public boolean isGuaranteedReward() {
		return guaranteedReward;
	}

	public void setGuaranteedReward(boolean guaranteedReward) {
		this.guaranteedReward = guaranteedReward;
	}

	public double getRandomNumberMin() {
		return randomNumberMin;
	}

	public void setRandomNumberMin(double randomNumberMin) {
		this.randomNumberMin = randomNumberMin;
	}

	public double getRandomNumberMax() {
		return randomNumberMax;
	}

	public void setRandomNumberMax(double randomNumberMax) {
		this.randomNumberMax = randomNumberMax;
	}

	public boolean isRandomNumberDoubleValue() {
		return randomNumberDoubleValue;
	}

	public void setRandomNumberDoubleValue(boolean randomNumberDoubleValue) {
		this.randomNumberDoubleValue = randomNumberDoubleValue;
	}

	public List<Reward> getLinkedRewards() {
		return linkedRewards;
	}

	public void addLinkedReward(Reward linkedreward) {
		this.linkedRewards.add(linkedreward);
	}

	public void setLinkedRewards(List<Reward> linkedRewards) {
		this.linkedRewards = linkedRewards;
	}

	public List<String> getLinkedRewardsPaths() {
		return linkedRewardsPaths;
	}

	public void setLinkedRewardsPaths(List<String> linkedRewardsPaths) {
		this.linkedRewardsPaths = linkedRewardsPaths;
	}

	/**
	 * randNumber is the number already chosen for this reward, or 0 to have one drawn here; linked
	 * rewards always receive 0.
	 */
	public void giveReward(Player pl, final Crate crate, double randNumber) {
		// Logs the opening to the console only when Console_Opened_Crate_Rewards exists and is
		// true, and the item has a display name.
		if (MonthlyCrate.defaultConfig.containsKey("Console_Opened_Crate_Rewards")) {
			if ((boolean) MonthlyCrate.defaultConfig.get("Console_Opened_Crate_Rewards") && itemBuilder != null) {
				if (itemBuilder.hasDisplayName()) Utils.log("[AdvancedCrates] " + pl + " opened a " + itemBuilder.getDisplayName() + ". Reward path - " + getPath());
			}
		}
		final String path = getPath();
		final List<String> commands = getCommands();

		// The item is handed over right away, before any command runs.
		if (isGiveConfiguratedItem()) {
			// Checks if you have empty slot in your inventory. If you don't, the item is dropped on the ground.
			if (pl.getInventory().firstEmpty() == -1) {
				pl.getWorld().dropItem(pl.getLocation(), getConfiguratedItem());
			} else {
				Utils.addItemAndDropRest(pl, getConfiguratedItem(), true);
			}
		}

		// runTask runs the commands on the main thread on the next server tick, so the messages,
		// broadcasts and linked rewards below are handled before any command is dispatched.
		new BukkitRunnable() {
			@Override
			public void run() {
				// number carries over from one command to the next: once drawn it is reused,
				// unless a later command asks for a new number.
				double number = randNumber;
				for (String command : commands) {
					if (command.contains("%amount")) {
						// Handles %amountX-Y%. Each piece after "%amount" is scanned up to the
						// next "%". Characters that Utils.isInt accepts go to first before a "-"
						// and to second after it. With "%amount2-5%", first is 2 and second is 5,
						// so nextInt(3)+2 gives 2, 3 or 4; the upper value is excluded.
						String test[] = command.split("%amount");
						for (int g = 1; g < test.length; g++) {
							int positive = 1;
							StringBuilder first = new StringBuilder();
							StringBuilder second = new StringBuilder();
							for (String s : test[g].split("")) {
								if (s.equalsIgnoreCase("-")) {
									positive = 0;
								} else if (s.equalsIgnoreCase("%")) {
									break;
								} else if (Utils.isInt(s)) {
									if (positive != 0) {
										first.append(s);
									} else {
										second.append(s);
									}
								}
							}
							// If either side has no number, parseInt throws; the catch prints the
							// format message and the placeholder stays in the command.
							try {
								int firstInt = Integer.parseInt(first.toString());
								int secondInt = Integer.parseInt(second.toString());
								// Equal bounds such as 3-3 raise the upper bound to 4, so
								// nextInt(1) gives 3. Reversed bounds such as 5-2 are swapped for
								// the draw, but the replace pattern still uses the text as
								// written.
								if (secondInt - firstInt == 0) {
									secondInt++;
								} else if (secondInt - firstInt < 0) {
									int s = secondInt;
									secondInt = firstInt;
									firstInt = s;
								}
								int random = ThreadLocalRandom.current().nextInt(secondInt - firstInt) + firstInt;
								command = command.replaceAll("%amount" + first + "-" + second + "%", random + "");
							} catch (Exception e) {
								System.out.println("The %amountX-X% placeholder is improperly formatted. Please use %amountX-Y where X is the starting value and Y is the ending (X is LESS THAN Y)");
							}
						}
					}

					// A fresh number is drawn when the command asks for one, or when none was
					// passed in and number is still 0.
					if (command.contains("%new_random_number%") || command.contains("{new_random_number}") || number == 0) {
						double randomValue = Reward.this.getRandomNumberMin();
						if (Reward.this.getRandomNumberMax() < randomValue) {
							MonthlyCrate.Errors.add("A Reward which path is ''" + Reward.this.getPath() + "'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");
						}
						// Whole-number mode calls nextLong with min and max+1, so min 1 and max 3
						// give 1, 2 or 3. Decimal mode uses max+0.01 as the exclusive bound. With
						// min 5 and max 3, nextLong throws, the catch swallows it and 5 is kept.
						if (Reward.this.getRandomNumberMax() > 0 && Reward.this.getRandomNumberMax() != randomValue) {
							try {
								if (Reward.this.isRandomNumberDoubleValue()) {
									randomValue = ThreadLocalRandom.current().nextDouble(randomValue, Reward.this.getRandomNumberMax() + .01);
								} else {
									randomValue = ThreadLocalRandom.current().nextLong((long) randomValue, (long) Reward.this.getRandomNumberMax() + 1);
								}
							} catch (Exception e) {
								if (MonthlyCrate.debug) System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
								if (MonthlyCrate.debug) System.out.println(e);
							}
						}
						number = randomValue;
					}

					double newNumber = number;

					// The permission is looked up by this reward's path in the crate. With no
					// crate, or no permission set, the command runs without any check.
					String permission = crate != null ? crate.getPathPermissions().get(path) : "";

					if (permission != null && !permission.isEmpty()) {
						// Without the permission the command is silently skipped.
						if (pl.hasPermission(permission))
							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command
									.replace("%player_name%", pl.getName())
									.replace("%player%", pl.getName())
									.replaceAll("\\{player_name\\}", pl.getName())
									.replaceAll("\\{new_random_number\\}", Reward.this.isRandomNumberDoubleValue() ?
											Double.toString(newNumber) : Long.toString((long) newNumber))
									.replaceAll("%new_random_number%", Reward.this.isRandomNumberDoubleValue() ?
											Double.toString(newNumber) : Long.toString((long) newNumber))
									.replaceAll("\\{random_number\\}", Reward.this.isRandomNumberDoubleValue() ?
											Double.toString(randNumber != 0 ? randNumber : newNumber) : Long.toString((long) (((long) randNumber) != 0L ? randNumber : newNumber))));
					} else {
						// The player name is filled in for three spellings. {new_random_number}
						// and %new_random_number% get the number just used. {random_number} gets
						// the number passed in, or the number used if 0 was passed in. In
						// whole-number mode values are truncated to long, so 3.7 prints as 3.
						Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command
								.replace("%player_name%", pl.getName())
								.replace("%player%", pl.getName())
								.replaceAll("\\{player_name\\}", pl.getName())
								.replaceAll("\\{new_random_number\\}", Reward.this.isRandomNumberDoubleValue() ?
										Double.toString(newNumber) : Long.toString((long) newNumber))
								.replaceAll("%new_random_number%", Reward.this.isRandomNumberDoubleValue() ?
										Double.toString(newNumber) : Long.toString((long) newNumber))
								.replaceAll("\\{random_number\\}", Reward.this.isRandomNumberDoubleValue() ?
										Double.toString(randNumber != 0 ? randNumber : newNumber) : Long.toString((long) (((long) randNumber) != 0L ? randNumber : newNumber))));
					}

				}
			}
		}.runTask(MonthlyCrate.getInstance());

		// Messages and broadcasts are sent only when a crate is given and it has entries under
		// this reward's path. The player placeholders always name the opener, even in broadcasts
		// sent to every online player.
		if (crate != null) {
			final List<String> messages = (List<String>) crate.getPathMessagesToPlayer().get(path);
			if (messages != null) {
				for (String message : messages) {
					Common.tell(pl, message
					                .replace("%player_name%", pl.getName())
					                .replace("%player%", pl.getName())
					                .replaceAll("\\{player_name\\}", pl.getName()
					                )
					);
				}
			}

			final List<String> broadcastMessages = (List<String>) crate.getPathBroadcastMessagesToPlayers().get(path);
			if (broadcastMessages != null) {
				for (final Player player : Bukkit.getOnlinePlayers()) {
					for (String message : broadcastMessages) {
						Common.tell(player, message
						                .replace("%player_name%", pl.getName())
						                .replace("%player%", pl.getName())
						                .replaceAll("\\{player_name\\}", pl.getName()
						                )
						);
					}
				}
			}
		}

		// Each linked reward is given in full with number 0, so it draws its own number and runs
		// its own commands, messages and linked rewards.
		if (!getLinkedRewards().isEmpty()) {
			getLinkedRewards().forEach(rewardm -> rewardm.giveReward(pl, crate, 0));
		}
	}

	@Override
	public int compareTo(Reward o) {
		// Orders rewards by chance, lowest first, after scaling by 10000 and truncating to int.
		// For example, 0.5 against 0.25 gives 2500, while chances less than 0.0001 apart compare
		// as equal.
		return (int) ((this.getChance() * 10000) - (o.getChance() * 10000));
	}

	public double getRandomNumberValue() {
		return randomNumberValue;
	}

	public void setRandomNumberValue(double randomNumber) {
		this.randomNumberValue = randomNumber;
	}
}
