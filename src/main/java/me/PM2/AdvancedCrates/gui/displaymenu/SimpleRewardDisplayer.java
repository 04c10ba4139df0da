/*
 * Shows a crate's rewards in a single chest inventory, one reward per slot in the crate's reward
 * order. Once the inventory is open, the player is marked as being in the reward menu.
 */
package me.PM2.AdvancedCrates.gui.displaymenu;

import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.inventory.InventoryBuilder;
import me.PM2.AdvancedCrates.rewards.Reward;

import org.bukkit.entity.Player;

public class SimpleRewardDisplayer extends RewardDisplayer {
    public SimpleRewardDisplayer(Crate crate) {
        super(crate);
    }

    @Override
    public void open(Player p) {
        p.openInventory(createInventory(p).getInv());
        // The flag is set only after the inventory is opened, in the player data looked up by the
        // UUID string.
        getCrate().getInstance().getPlayerDataManager().getPlayerData(p.getUniqueId()
                .toString()).setInRewardMenu(true);
    }

    @Override
    public InventoryBuilder createInventory(Player player) {
        // A preview size of zero or less falls back to the number of rewards.
        int invSize = getCrate().getPreviewSize() <= 0 ? getCrate().getAllRewards().size() : getCrate().getPreviewSize();
        // Rounds up to whole rows of nine: 20 slots give 3 rows (27 slots), and 0 gives 0 rows,
        // which the builder call below raises to 1.
        int slots = invSize % 9 == 0 ? invSize / 9 : (invSize / 9) + 1;
        final Reward[] rewards = getCrate().getAllRewards().toArray(new Reward[0]);
        final InventoryBuilder builder = new InventoryBuilder(player, (slots == 0 ? 1 : slots) * 9, getInvName());
        int slot = 0;
        for (final Reward reward : rewards) {
            // Only as many rewards are shown as the inventory holds, at most 54 for a single chest inventory.
            if (slot >= 54 || slot >= slots * 9)
                break;
            var rewardItem = reward.getDisplayBuilder();
            // The reward's preview lores, if it has any, replace the display item's own lore
            // before the placeholders are filled in.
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
