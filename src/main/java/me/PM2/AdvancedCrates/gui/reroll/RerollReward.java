/*
 * Shows a player a three-button choice after opening a crate: collect the won rewards, preview
 * them, or reroll. When the menu opens, it works out whether rerolling is allowed by comparing the
 * highest reroll permission the player holds with the count kept in PlayerData. A click on collect
 * or reroll sets the decided flag. A delayed task started in the constructor gives the rewards
 * anyway if the player is still in the claim menu and has made no choice. PlayerData is shared
 * with the preview menu and the crate-opening code through flags such as the claim-menu state, the
 * latest crate location and the reroll count.
 */
package me.PM2.AdvancedCrates.gui.reroll;

import com.cryptomorin.xseries.advancedcrates.XMaterial;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.Menu;
import me.PM2.AdvancedCrates.inventory.InventoryBuilder;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.CompressedRerollPermission;
import me.PM2.AdvancedCrates.rewards.ItemBuilder;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class RerollReward extends Menu {

    Crate crate;
    List<Reward> rewards;
    Player pl;
    List<ItemStack> prizes;
    PlayerData pData;
    /**
     * Set by openMenu and read by manageClick, so the reroll slot does nothing until the menu has
     * been opened at least once.
     */
    boolean canReroll = false;
    /**
     * Set by a collect or reroll click so the timeout in checkIfDecided does not give the rewards
     * a second time.
     */
    boolean decided = false;
    public RerollReward(Player player, Menu parentMenu, String menuTitle, Crate crate, List<Reward> rewards, List<ItemStack> prizes) {
        super(MonthlyCrate.getInstance(), player, parentMenu, "&a&lCollect prize?");
        this.pData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(player.getUniqueId().toString());
        this.rewards = rewards;
        this.pl = player;
        this.prizes = prizes;
        pData.setOpenMenu(this);
        pData.setInCratesClaimMenu(true);
        this.crate = crate;
        pData.setCratesClaimRewardList(rewards);
        // 90L * 20L is 1800 ticks, which is 90 seconds at the normal 20 ticks per second, before
        // an undecided player is forced to collect.
        new BukkitRunnable() {
            @Override
            public void run() {
                checkIfDecided();
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 90L * 20L);
    }

    @Override
    public void openMenu() {
        InventoryBuilder inventory = createDefault(9);
        ItemStack collectItem = new ItemBuilder(XMaterial.GREEN_STAINED_GLASS_PANE)
                .setName(Common.colorize("&aCollect prize"))
                .setLore("&7Click to collect prize")
                .setGlow(true)
                .toItemStack();
        ItemStack previewItem = new ItemBuilder(XMaterial.ENDER_CHEST)
                .setName(Common.colorize("&aPreview won prizes"))
                .setLore("&7Click to preview all won rewards")
                .setGlow(true)
                .toItemStack();
        ItemBuilder rerollBuilder = new ItemBuilder(XMaterial.RED_STAINED_GLASS_PANE)
                .setName(Common.colorize("&cReroll prize"))
                .setLore("&7Click to roll again for a")
                .addLoreLine("&7chance of a different prize");
        // Keeps the held permission with the largest amount; ties keep the first one found, and
        // max stays 0 if no reroll permission is held.
        int max = 0;
        CompressedRerollPermission maxRerollPerm = null;
        for (CompressedRerollPermission perm : crate.getRerollPermissions()){
            if(pl.hasPermission(perm.getPermission())){
                if(perm.getAmount() > max){
                    max = perm.getAmount();
                    maxRerollPerm = perm;
                }
            }
        }
        final int allowed = max;
        // Example: holding tiers 1 and 3 gives allowed = 3, so after three rerolls the player is
        // blocked here.
        if(allowed <= pData.getRerolledAmount()){
            //Player cant reroll.
            CompressedRerollPermission nextstage = crate.getRerollPermissions().stream().filter(p -> p.getAmount() > allowed).findFirst().orElse(maxRerollPerm);
            // Narrows nextstage to the smallest tier strictly above allowed; with tiers 1, 3 and 5
            // and allowed = 3 it ends on 5.
            for (CompressedRerollPermission perm : crate.getRerollPermissions()){
                if(perm.getAmount() > allowed && perm.getAmount() < nextstage.getAmount()){
                    nextstage = perm;
                }
            }
            // nextstage only equals allowed when no tier exceeds it and the fallback maxRerollPerm
            // was used, so no higher permission can unlock more rerolls.
            if(nextstage.getAmount() == allowed){
                //Player can't reroll anymore
                rerollBuilder
                        .addLoreLine("")
                        .addLoreLine("&7Not available");
            } else {
                // Shows the next tier's extra message, wrapped by addAutomaticLore at width 50,
                // only when that message is not empty.
                if(!nextstage.getAdditionalNoPermMessage().equals("")){
                    rerollBuilder.addLoreLine("")
                            .addAutomaticLore("&7", 50, nextstage.getAdditionalNoPermMessage());
                }
            }
            canReroll = false;
        } else {
            //Player can reroll
            rerollBuilder
                    .setGlow(true);
            canReroll = true;
        }
        ItemStack rerollItem = rerollBuilder.toItemStack();
        // Slots 2, 4 and 6 must match the indices tested in manageClick.
        inventory.setItem(2, collectItem);
        inventory.setItem(4, previewItem);
        inventory.setItem(6, rerollItem);

        inventory.open();
        putInMenu();
        // Set after putInMenu so the timeout still sees the player as deciding, including after a
        // return from the preview list.
        pData.setInCratesClaimMenu(true);
        pData.setInCratesClaimMenuRewardList(false);
    }

    @Override
    public void manageClick(int i) {
        // Collect: gives every reward, frees the crate location, closes the crate and resets the
        // reroll count to 0 for the next opening.
        if(i == 2){
            for (Reward reward : rewards) {
                reward.giveReward(pl, crate, 0.0);
            }
            Utils.sendFinalMessages(crate, rewards, pl);
            MonthlyCrate.CratesLocationsWithoutPackets.remove(pData.getLatestOpenCrateLocation());
            pData.setOpeningCrate(false, pData.getLatestOpenCrateLocation());
            pData.setInCratesClaimMenu(false);
            pData.closeCrate();
            pl.closeInventory();
            pData.setRerolledAmount(0);
            decided = true;
        } else if(i == 4){
            // Cleared before the list opens; RerollRewardList sets both claim flags again when it
            // shows.
            pData.setInCratesClaimMenu(false);
            new RerollRewardList(pl, this, "&f&lWon Rewards Preview", crate, rewards, pData).openMenu();
        } else if(i == 6){
            // When canReroll is false, a click on slot 6 has no effect.
            if(canReroll){
                // Hides this crate's hologram for this player only, by adding the location to a
                // per-player set that is created on first use.
                if(crate.getPlacedLocations().contains(pData.getLatestOpenCrateLocation())){
                    if(crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId())){
                        crate.getHiddenHologramsLocations().get(pl.getUniqueId()).add(pData.getLatestOpenCrateLocation());
                    } else {
                        Set<Location> hologramHide = new HashSet<>();
                        hologramHide.add(pData.getLatestOpenCrateLocation());
                        crate.getHiddenHologramsLocations().put(pl.getUniqueId(), hologramHide);
                    }
                    // Runs one tick later to send hologram destroy packets, and to show air at the
                    // crate block when it is air or the animation is Display.
                    new BukkitRunnable(){
                        @Override
                        public void run() {
                            //first instant remove holo
                            crate.getHolograms(pl.getUniqueId(), pData.getLatestOpenCrateLocation())
                                    .forEach(hologram -> crate.getHandler()
                                            .sendPacket(pl, hologram.getDestroyPacket()));
                            if(pData.getLatestOpenCrateLocation().getBlock().getType() == Material.AIR || crate.getAnimation().equalsIgnoreCase("Display")){
                                pl.sendBlockChange(pData.getLatestOpenCrateLocation(), Material.AIR, (byte) 0);
                            }

                        }
                    }.runTaskLater(MonthlyCrate.getInstance(), 1L);
                }
                // Marks the crate as opening again at the same location before openCrate is
                // called, and restores the open crate if PlayerData has lost it.
                try {
                    final Location loc = pData.getLatestOpenCrateLocation();
                    if (loc != null) {
                        MonthlyCrate.CratesLocationsWithoutPackets.remove(loc);
                        if (pData.getOpenCrate() == null) {
                            pData.setOpenCrate(crate);
                        }
                        pData.setOpeningCrate(true, loc);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pData.setInCratesClaimMenu(false);
                pl.closeInventory();

                MonthlyCrate.openCrate(pData.getLatestOpenCrateLocation(), pl, crate.getName());
                // Incremented after openCrate, so the next RerollReward sees the raised count when
                // it checks against the allowed amount.
                pData.setRerolledAmount(pData.getRerolledAmount() + 1);
                decided = true;
            }
        }
    }

    @Override
    public void handleClick(int i) {

    }

    @Override
    public boolean handleInput(String i, String i2) {
        return false;
    }

    public void checkIfDecided(){
        if(!decided){
            // If the claim-menu flag has already been cleared, nothing is given here and decided
            // stays false.
            if(pData.isInCratesClaimMenu()){
                //Force give rewards
                for (Reward reward : rewards) {
                    reward.giveReward(pl, crate, 0.0);
                }
                Utils.sendFinalMessages(crate, rewards, pl);
                // The timeout message is sent only when the configured message exists and is not
                // empty.
                if(MonthlyCrate.getInstance().getMessages().get("Took_Too_Long_To_Reroll") != null && !MonthlyCrate.getInstance().getMessages().get("Took_Too_Long_To_Reroll").equals("")){
                    Common.tell(pl, MonthlyCrate.getInstance().getMessages().get("Took_Too_Long_To_Reroll"));
                }
                MonthlyCrate.CratesLocationsWithoutPackets.remove(pData.getLatestOpenCrateLocation());
                pData.setOpeningCrate(false, pData.getLatestOpenCrateLocation());
                pData.setInCratesClaimMenu(false);
                pData.closeCrate();
                pl.closeInventory();
                pData.setRerolledAmount(0);
                decided = true;
            }
            return;
        }
    }
}
