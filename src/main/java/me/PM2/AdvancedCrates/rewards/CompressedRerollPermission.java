package me.PM2.AdvancedCrates.rewards;

/**
 * One reroll tier of a crate (RerollSettings.Rerolls.<entry>): the permission that grants it, how
 * many rerolls it allows, and the lore shown to players who do not have it yet ("" for none).
 */
public class CompressedRerollPermission {
	private final String permission;
	/**
	 * Stored as given with no range check, so 0 or a negative amount passes through.
	 */
	private final int amount;
	/**
	 * An empty string is the no-lore value. A null is kept as null.
	 */
	private final String additionalNoPermMessage;

	public CompressedRerollPermission(String permission, int amount, String additionalNoPermMessage) {
		this.permission = permission;
		this.amount = amount;
		this.additionalNoPermMessage = additionalNoPermMessage;
	}

	public String getPermission() {
		return permission;
	}

	public int getAmount() {
		return amount;
	}

	public String getAdditionalNoPermMessage() {
		return additionalNoPermMessage;
	}
}
