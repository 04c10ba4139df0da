/*
 * Keeps one player's mutable state: virtual key counts per crate, plus references and flags for
 * the crate being opened, the open menu, the claim menus, rerolls and the message toggle. Key
 * counts live in a concurrent map and are overwritten, never summed, by setKeyAmount; getKeyAmount
 * reads them with a default of zero. The crate reference is written by openCrate, closeCrate and
 * setOpenCrate alike. The latest opening location is written only when an opening starts, so it
 * outlives the opening flag.
 */
package me.PM2.AdvancedCrates.playerHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.Menu;
import me.PM2.AdvancedCrates.rewards.Reward;
import org.bukkit.Location;

/**
 * What the plug-in keeps about one player, keyed by the UUID string: virtual keys, the crate
 * being opened, open menus, rerolls and the message toggle.
 */
public class PlayerData {

    private final String id;
    /**
     * ConcurrentHashMap rejects null keys and values, so getKeyAmount or setKeyAmount with a null
     * crate name throws instead of reading or storing anything.
     */
    private final Map<String, Integer> keyData = new ConcurrentHashMap<>();
    /**
     * Unlike keyData, these are plain fields, neither volatile nor synchronized.
     */
    private boolean openingCrate = false;
    private Crate openCrate;
    /**
     * Not cleared when the opening ends, because setOpeningCrate(false, ...) leaves it alone.
     */
    private Location latestOpenCrateLocation;
    private Menu openMenu;
    private boolean inRewardMenu = false;
    private boolean inCratesClaimMenu = false;
    private boolean inCratesClaimMenuRewardList = false;
    private List<Reward> cratesClaimRewardList;
    /**
     * Starts at zero and only changes through setRerolledAmount; nothing here counts rerolls up or
     * resets them.
     */
    private int rerolledAmount = 0;
    private boolean disabledMessages = false;

    public PlayerData(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Virtual key amounts by crate name.
     */
    public Map<String, Integer> getKeyData() {
        return keyData;
    }

    public int getKeyAmount(String crate) {
        // An unknown crate reads as 0, e.g. a player who never held keys for "vote" gets 0, not
        // null.
        return keyData.getOrDefault(crate, 0);
    }

    public void setKeyAmount(String crate, int amount) {
        // Replaces the count rather than adding to it; storing 0 keeps an entry, so hasKeysToSave
        // stays true.
        keyData.put(crate, amount);
    }

    /**
     * True when the player has key entries to write to virtualKeys.yml.
     */
    public boolean hasKeysToSave() {
        // True even when every stored amount is 0, since only the presence of entries is checked.
        return !keyData.isEmpty();
    }

    public boolean isOpeningCrate() {
        return openingCrate;
    }

    /**
     * Marks the player as opening a crate at location, or as done with it.
     */
    public void setOpeningCrate(boolean openingCrate, Location location) {
        this.openingCrate = openingCrate;
        // The location is ignored when finishing: setOpeningCrate(true, A) then
        // setOpeningCrate(false, null) leaves A as the latest location.
        if (openingCrate) latestOpenCrateLocation = location;
    }

    public void openCrate(Crate crate) {
        // Same field as setOpenCrate and closeCrate; the opening flag and location are untouched.
        openCrate = crate;
    }

    public void closeCrate() {
        openCrate = null;
    }

    public Crate getOpenCrate() {
        return openCrate;
    }

    public void setOpenCrate(Crate openCrate) {
        this.openCrate = openCrate;
    }

    public Location getLatestOpenCrateLocation() {
        return latestOpenCrateLocation;
    }

    public void setLatestOpenCrateLocation(Location latestOpenCrateLocation) {
        this.latestOpenCrateLocation = latestOpenCrateLocation;
    }

    public Menu getOpenMenu() {
        return openMenu;
    }

    public void setOpenMenu(Menu openMenu) {
        this.openMenu = openMenu;
    }

    public boolean isInOpenMenu() {
        // Derived from openMenu with no flag of its own, so setOpenMenu(null) is what marks the
        // player as out of any menu.
        return openMenu != null;
    }

    public boolean isInRewardMenu() {
        return inRewardMenu;
    }

    public void setInRewardMenu(boolean inRewardMenu) {
        this.inRewardMenu = inRewardMenu;
    }

    public boolean isInCratesClaimMenu() {
        return inCratesClaimMenu;
    }

    public void setInCratesClaimMenu(boolean inCratesClaimMenu) {
        this.inCratesClaimMenu = inCratesClaimMenu;
    }

    public boolean isInCratesClaimMenuRewardList() {
        return inCratesClaimMenuRewardList;
    }

    public void setInCratesClaimMenuRewardList(boolean inCratesClaimMenuRewardList) {
        this.inCratesClaimMenuRewardList = inCratesClaimMenuRewardList;
    }

    public void setCratesClaimRewardList(List<Reward> cratesClaimRewardList) {
        this.cratesClaimRewardList = cratesClaimRewardList;
    }

    public int getRerolledAmount() {
        return rerolledAmount;
    }

    public void setRerolledAmount(int rerolledAmount) {
        this.rerolledAmount = rerolledAmount;
    }

    public boolean isDisabledMessages() {
        return disabledMessages;
    }

    public void setDisabledMessages(boolean disabledMessages) {
        this.disabledMessages = disabledMessages;
    }
}
