/*
 * Shows the rewards won from a crate as display-only items in a 27-slot menu, with a return head
 * in the last slot that goes back to the parent RerollReward menu. Each reward's item is cloned,
 * renamed with its preview name and lore, and tagged through NBT as a preview item. While the list
 * is open, PlayerData's claim-menu flags are both set.
 */
package me.PM2.AdvancedCrates.gui.reroll;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.NBT;
import de.tr7zw.advancedcrates.nbtapi.NBTItem;
import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.List;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.Menu;
import me.PM2.AdvancedCrates.inventory.InventoryBuilder;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.ItemBuilder;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class RerollRewardList extends Menu {

    Crate crate;
    List<Reward> rewards;
    Player pl;
    PlayerData pData;
    public RerollRewardList(Player player, Menu parentMenu, String menuTitle, Crate crate, List<Reward> rewards, PlayerData pData) {
        super(MonthlyCrate.getInstance(), player, parentMenu, menuTitle);
        this.rewards = rewards;
        this.pl = player;
        this.crate = crate;
        this.pData = pData;
    }

    @Override
    public void openMenu() {
        InventoryBuilder content = createDefault(27, (rewards.size() + 2));
        ItemStack arrowItem = new ItemBuilder(XMaterial.PLAYER_HEAD).setName("&cReturn").setLore("").addLoreLine("&7Return to the previous menu.").toItemStack();
        // Gives the return item a fixed base64 skin texture.
        arrowItem.setItemMeta(SkullUtils.applySkin(arrowItem.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWQxYTNjOTY1NjIzNDg1MjdkNTc5OGYyOTE2MDkyODFmNzJlMTZkNjExZjFhNzZjMGZhN2FiZTA0MzY2NSJ9fX0="));
        content.setItem(26, arrowItem);
        int cur = 0;
        for (Reward reward : rewards){
            // Null rewards are skipped without advancing cur, so the items that remain are packed
            // into consecutive slots.
            if(reward == null){
                continue;
            }
            ItemStack item = reward.getSaveableItemBuilder().getItem().clone();
            ItemMeta meta = item.getItemMeta();
            // Uses the preview name when one is set, otherwise the reward item's own display name.
            meta.setDisplayName(Common.colorize((reward.getRewardPreviewName() != null) ? reward.getRewardPreviewName() : reward.getItemBuilder().getDisplayName()));
            // The lore is replaced only when preview lores are present; otherwise the cloned item
            // keeps its existing lore.
            if(!reward.getRewardPreviewLores().isEmpty()){
                meta.setLore(Common.colorizeList((reward.getRewardPreviewLores() != null) ? reward.getRewardPreviewLores() : reward.getItemBuilder().getLores()));
            }
            item.setItemMeta(meta);
            //This item should be a non interactable item
            if(MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)){
                NBTItem nbti = new NBTItem(item);
                nbti.setString("AMC", "Preview");
                item = nbti.getItem();
            } else {
                NBT.modify(item, (nbti) -> {
                    nbti.setString("AMC", "Preview");
                });
            }

            // Only slots 0 to 26 exist, so any reward past the 27th is not placed.
            if(cur < 27){
                content.setItem(cur, item);
            }
            cur++;
        }
        content.open();
        putInMenu();
        // Both flags are set so the menu state records that the player is in the claim flow and
        // viewing the list.
        pData.setInCratesClaimMenu(true);
        pData.setInCratesClaimMenuRewardList(true);
    }

    @Override
    public void manageClick(int i) {
        // Clears the claim-menu flag before up() returns to the parent, whose openMenu sets it
        // again.
        if(i == 26){
            pData.setInCratesClaimMenu(false);
            up();
        }
    }

    @Override
    public void handleClick(int i) {

    }

    @Override
    public boolean handleInput(String i, String i2) {
        return false;
    }

}
