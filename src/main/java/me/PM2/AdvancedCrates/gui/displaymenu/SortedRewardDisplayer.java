/*
 * Builds a single-page reward preview in which the crate's rewards follow Reward's natural order,
 * reversed when lowToHigh is false, and opens it for a player while flagging them as being in a
 * reward menu. The reward menu flag is what makes InventoryActionListener cancel clicks and drags
 * in the preview. load only sets the title through loadDefaults, so it has to run before
 * createInventory for getInvName to hold a title.
 */
package me.PM2.AdvancedCrates.gui.displaymenu;

import java.util.Collections;
import java.util.List;

import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.inventory.InventoryBuilder;
import me.PM2.AdvancedCrates.rewards.Reward;

import org.bukkit.entity.Player;

/**
 * Like SimpleRewardDisplayer, but the rewards are sorted by chance, lowest first when lowToHigh
 * is set and highest first otherwise.
 */
public class SortedRewardDisplayer extends RewardDisplayer {
    private final boolean lowToHigh;

    public SortedRewardDisplayer(Crate crate, boolean lowToHigh) {
        super(crate);
        this.lowToHigh = lowToHigh;
    }

    @Override
    public void open(Player p) {
        p.openInventory(createInventory(p).getInv());
        // The flag is set after openInventory because opening a new inventory closes the current
        // one, and InventoryActionListener.onClose resets the flag to false on that close.
        getCrate().getInstance().getPlayerDataManager().getPlayerData(p.getUniqueId()
                .toString()).setInRewardMenu(true);
    }

    @Override
    public InventoryBuilder createInventory(Player player) {
        List<Reward> rewards = getCrate().getAllRewards();
        // Sorts in place whatever list getAllRewards returns.
        Collections.sort(rewards);
        if (!lowToHigh)
            Collections.reverse(rewards);
        // A preview size of 0 or below sizes the menu to the reward count. For example, 12 rewards
        // give invSize 12, which InventoryBuilder rounds up to 18 slots. A set size of 27 with 40
        // rewards shows only the first 27.
        int invSize = getCrate().getPreviewSize() <= 0 ? rewards.size() : getCrate().getPreviewSize();
        final InventoryBuilder builder = new InventoryBuilder(player, invSize, getInvName());
        int slot = 0;
        for (final Reward reward : rewards) {
            // 54 is the largest chest inventory, so no slot index past it is ever used.
            if (slot >= 54 || slot >= invSize)
                break;
            var rewardItem = reward.getDisplayBuilder();
            var lores = (reward.getRewardPreviewLores().isEmpty() ? rewardItem.getLores() : reward.getRewardPreviewLores());
            rewardItem.clearLore();
            lores.forEach(x -> rewardItem.addLore(x.replace("%percentage%",
                            Double.toString(getCrate().getRewardPercentage(reward))).
                    replace("%chance%", Double.toString(reward.getChance()))));
            builder.setItem(slot, rewardItem);
            slot++;
        }
        return builder;
    }

    @Override
    public void load() {
        loadDefaults();
    }
}
