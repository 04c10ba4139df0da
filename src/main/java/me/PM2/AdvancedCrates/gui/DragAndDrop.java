/*
 * Turns items a player places into a 54-slot menu into rewards for one crate. Slots 0 to 51 take
 * the placed items, slot 52 holds the save head and slot 53 the exit head. On exit, every
 * non-empty item in slots 0 to 51 goes back to the player. On save, each of those items becomes a
 * new reward, written to the crate's config under Prizes and added to its low-rewards list. Both
 * actions then return to the previous menu through up().
 */
package me.PM2.AdvancedCrates.gui;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;

import java.util.ArrayList;
import java.util.List;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.inventory.InventoryBuilder;
import me.PM2.AdvancedCrates.rewards.ItemBuilder;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DragAndDrop extends Menu
{

    /**
     * Crate whose config and low-rewards list receive the saved rewards.
     */
    Crate crate;

    public DragAndDrop(MonthlyCrate aMC, Player p, Menu lastMenu, Crate crate)
    {
        super(aMC, p, lastMenu, "&4&lDrag and Drop");
        this.crate = crate;
    }

    @Override
    public void openMenu()
    {
        InventoryBuilder ibc = this.createDefault(54);

        ItemStack ok = new ItemBuilder(XMaterial.PLAYER_HEAD).setLore("&7Note: click reload to").addLoreLine("&7see the changes.").setName("&fSave all settings").toItemStack();
        ok.setItemMeta(SkullUtils.applySkin(ok.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZWUyOGJlYTlkMzkzNzNkMzZlZThmYTQwZWM4M2Y5YzNmY2RkOTMxNzUyMjc3NDNmOWRkMWY3ZTc4ODZiN2VlNSJ9fX0="));
        
        ItemStack toLobby = new ItemBuilder(XMaterial.PLAYER_HEAD).setName("&cExit").setLore("&4&oNOTE: THIS DOES NOT SAVE CHANGES").addLoreLine("").addLoreLine("&7Exit or return to the previous menu.").toItemStack();
        toLobby.setItemMeta(SkullUtils.applySkin(toLobby.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWQxYTNjOTY1NjIzNDg1MjdkNTc5OGYyOTE2MDkyODFmNzJlMTZkNjExZjFhNzZjMGZhN2FiZTA0MzY2NSJ9fX0="));
        // The two heads sit in the last two slots, which is why both loops in handleClick stop at
        // the size minus 2.
        ibc.setItem(53, toLobby);
        ibc.setItem(52, ok);

        setIb(ibc);
        getIb().open();
        putInMenu();
    }

    @Override
    public void handleClick(int rawSlot)
    {
        if (rawSlot == 53)
        {
            // Exiting hands every placed item back through Utils.addItemAndDropRest and saves
            // nothing.
            for (int i = 0; i < getIb().getInv().getSize() - 2; i++)
            {
                ItemStack get = getIb().getInv().getItem(i);
                if (get == null || get.getType().equals(Material.AIR))
                {
                    continue;
                }
                Utils.addItemAndDropRest(getP(), get);
            }
            Common.tell(getP(), "&aAdded all items back to your inventory.");
            this.up();
        } else if (rawSlot == 52)
        {
            // saveAllConfigs runs before any reward is built.
            saveAllConfigs();
            for (int i = 0; i < getIb().getInv().getSize() - 2; i++)
            {
                ItemStack get = getIb().getInv().getItem(i);
                if (get == null || get.getType().equals(Material.AIR))
                {
                    continue;
                }
                // Each item's config key comes from Utils.getNameFor for this crate, and the
                // reward is created at Prizes.<key> in the crate's config.
                String configName = Utils.getNameFor(get, crate);
                Reward r = new Reward(getAMC(), crate.getConfig(), "Prizes." + configName, true);
                // Defaults are chance 10, no commands and the configured item itself given as the
                // prize; the builder is filled from the placed stack before the reward is
                // refreshed from it, and the display data is loaded before writing to file.
                r.setChance(10);
                List<String> list = new ArrayList<>();
                r.setCommands(list);
                r.getSaveableItemBuilder().updateFromItem(get);
                r.updateRewardFromBuilder();
                r.setGiveConfiguratedItem(true);
                r.loadDisplayBuilderData();
                r.writeToFile();
                // Rewards added here go into the low-rewards list only.
                crate.getLowRewards().add(r);  
            }
            Common.tell(getP(), "&aAdded! Remember to update the commands and chance's for all the rewards");
            Common.tell(getP(), "&aReload the plugin to see changes in game!");
            this.up();
        }
    }

    @Override
    public boolean handleInput(String number, String str)
    {
        // This menu takes no typed input, so it always reports false.
        return false;
    }
}
