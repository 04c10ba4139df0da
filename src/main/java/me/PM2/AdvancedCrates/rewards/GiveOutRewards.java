/*
 * Holds what is needed to hand one pending crate or pouch opening to a player: the opening ID, the
 * player, the rewards or commands, and the time the reward was set. Each constructor fills a
 * different subset: a list of rewards, a list with per-reward random values, a single reward with
 * its random number, or pouch commands. Fields a constructor leaves unset keep their defaults,
 * meaning empty lists, a null reward, pouch or crate, and the number 0. wasGivenOut is only stored
 * here, for callers to set and read once delivery has happened.
 */
package me.PM2.AdvancedCrates.rewards;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.cratesHandler.Pouch;

import org.bukkit.entity.Player;

public class GiveOutRewards {
	private String crateOpeningID;
	private Player player;
	private List<Reward> rewards = new ArrayList<>();
	private Long timeRewardWasSet;
	private boolean wasGivenOut = false;
	private Crate crate;
	private List<Long> randomNumbers = new ArrayList<>();
	private Reward reward;
	/**
	 * Zero is also the value that Reward.giveReward treats as a request to draw a fresh number.
	 */
	private double randomNumber = 0;
	private Pouch pouch = null;
	private List<String> commands = new ArrayList<>();
	private HashMap<Reward, Double> randomNumberValues = new HashMap<>();

	public GiveOutRewards(final String crateOpeningID, final Player player, final List<Reward>
			rewards, final Long timeRewardWasSet, final Crate crate) {
		this.crateOpeningID = crateOpeningID;
		this.player = player;
		this.rewards = rewards;
		this.timeRewardWasSet = timeRewardWasSet;
		this.crate = crate;
	}

	public GiveOutRewards(final String crateOpeningID, final Player player, final List<Reward>
			rewards, final HashMap<Reward, Double> randomNumberValues, final Long timeRewardWasSet, final Crate crate) {
		this.crateOpeningID = crateOpeningID;
		this.player = player;
		this.rewards = rewards;
		this.timeRewardWasSet = timeRewardWasSet;
		this.crate = crate;
		this.randomNumberValues = randomNumberValues;
	}

	/**
	 * Gives out 1 reward
	 */
	public GiveOutRewards(final String crateOpeningID, final Player player, final Reward reward, double
			randomNumber, final Long timeRewardWasSet, final Crate crate) {
		// The rewards list stays empty here; getRewards adds this single reward to its result.
		this.crateOpeningID = crateOpeningID;
		this.player = player;
		this.reward = reward;
		this.randomNumber = randomNumber;
		this.timeRewardWasSet = timeRewardWasSet;
		this.crate = crate;
	}

	public GiveOutRewards(String crateOpeningID, Player player, List<String> commands, final Long timeRewardWasSet, Pouch pouch) {
		// Passes "0" as the number, so a pouch opening starts with no chosen number.
		this(crateOpeningID, player, commands, "0", timeRewardWasSet, pouch);
	}

	public GiveOutRewards(String crateOpeningID, Player player, List<String> commands, String randomNumber, final Long timeRewardWasSet
	                      , Pouch pouch) {
		this.crateOpeningID = crateOpeningID;
		this.player = player;
		this.commands = commands;
		this.timeRewardWasSet = timeRewardWasSet;
		this.pouch = pouch;
		// The text is parsed as a whole long and then widened to double, so "12" gives 12.0. Text
		// such as "1.5" or "" throws NumberFormatException out of the constructor.
		this.randomNumber = Long.parseLong(randomNumber);
	}

	public String getCrateOpeningID() {
		return crateOpeningID;
	}

	public void setCrateOpeningID(String crateOpeningID) {
		this.crateOpeningID = crateOpeningID;
	}

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	public List<Reward> getRewards() {
		// Returns a new list each time: a copy of the reward list with the single reward, if any,
		// added last. For example, rewards [A, B] with reward C give [A, B, C]. Changing the
		// result does not change this object.
		final List<Reward> rewards = new ArrayList<>(this.rewards);
		if (this.reward != null) rewards.addAll(Arrays.asList(this.reward));
		return rewards;
	}

	public void setRewards(List<Reward> rewards) {
		this.rewards = rewards;
	}

	public Long getTimeRewardWasSet() {
		return timeRewardWasSet;
	}

	public void setTimeRewardWasSet(final Long time) {
		this.timeRewardWasSet = time;
	}

	public boolean wasGivenOut() {
		return wasGivenOut;
	}

	public void setWasGivenOut(final boolean given) {
		this.wasGivenOut = given;
	}

	public Crate getCrate() {
		return crate;
	}

	public List<Long> getRandomNumbers() {
		return randomNumbers;
	}

	public double getRandomNumber() {
		return randomNumber;
	}

	public Reward getReward() {
		return reward;
	}

	public Pouch getPouch() {
		return pouch;
	}

	public List<String> getCommands() {
		return commands;
	}

	/**
	 * Returns the stored map itself, so changes made by the caller show up here.
	 */
	public HashMap<Reward, Double> getRandomNumberValues() {
		return randomNumberValues;
	}

	public void setRandomNumberValues(HashMap<Reward, Double> randomNumberValues) {
		this.randomNumberValues = randomNumberValues;
	}
}
