/*
 * Shows the crate's current settings in a 27-slot inventory and maps slot clicks to edits. Toggles
 * flip a field and reopen the menu to refresh its lore. Numeric and animation fields go through a
 * chat prompt that calls back into handleInput, and the key and rewards come from the player's
 * items. Every change is made on the in-memory Crate, and only the save slot writes it to file.
 */
package me.PM2.AdvancedCrates.gui;

import com.cryptomorin.xseries.advancedcrates.XMaterial;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationType;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.inventory.InventoryBuilder;
import me.PM2.AdvancedCrates.rewards.ItemBuilder;
import me.PM2.AdvancedCrates.rewards.SaveableItemBuilder;
import me.PM2.AdvancedCrates.utils.Common;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Edits one crate: animation, size, prize size, only placeable, rewards don't repeat, the key
 * (taken from the main hand) and new rewards through DragAndDrop. Slot 8 writes the crate file.
 */
public class CratesEditMenu extends Menu {

    /**
     * The crate being edited; changes land on this object directly.
     */
    Crate crate;

    public CratesEditMenu(MonthlyCrate aMC, Player p, Menu lastMenu, Crate crate) {
        super(aMC, p, lastMenu, "&7&l> &6&l" + crate.getName());
        this.crate = crate;
    }

    @Override
    public void openMenu() {
        InventoryBuilder ibc = createDefault(27);
        ibc.setItem(0, new ItemBuilder(XMaterial.BARRIER).setName("&cExit").setLore("&4&oNOTE: THIS DOES NOT SAVE CHANGES"));
        ibc.setItem(8, new ItemBuilder(XMaterial.BOOK).setName("&fSave crate").setLore("&7Note: reload to see", "&7the changes in game."));
        ibc.setItem(10, new ItemBuilder(XMaterial.ENDER_EYE).setName("&aAnimation").setLore(cVal + crate.getAnimation()));
        ibc.setItem(11, new ItemBuilder(XMaterial.CHEST).setName("&aSize").setLore(cVal + crate.getSize()));
        ibc.setItem(12, new ItemBuilder(XMaterial.GOLD_INGOT).setName("&aPrize Size").setLore(cVal + crate.getPrizeSize()));
        ibc.setItem(13, new ItemBuilder(XMaterial.PAPER).setName("&aOnly Placeable").setLore(cVal + crate.getOnlyPlaceable(), "&7Click to toggle."));
        ibc.setItem(14, new ItemBuilder(XMaterial.PAPER).setName("&aRewards Don't Repeat").setLore(cVal + crate.getRewardsDontRepeat(), "&7Click to toggle."));
        ibc.setItem(15, new ItemBuilder(XMaterial.TRIPWIRE_HOOK).setName("&aKey").setLore("&7Click to use the item in", "&7your main hand as the key."));
        ibc.setItem(16, new ItemBuilder(XMaterial.DIAMOND).setName("&aAdd Rewards").setLore("&7Drop items in to add them", "&7as rewards."));
        ibc.open();
        putInMenu();
    }

    @Override
    public void handleClick(int rawSlot) {
        if (rawSlot == 0) {
            // Nothing is written here; edits stay in memory on the crate until slot 8 is used.
            up();
        } else if (rawSlot == 8) {
            crate.SaveAllToFile();
            Common.tell(getP(), "&aSaved " + crate.getName() + ". Reload the plugin to see changes in game!");
        } else if (rawSlot == 10) {
            // With reopen set, InputMenu reopens this menu after the answer; the typed name is
            // checked in handleInput.
            new InputMenu(getAMC(), getP(), "animation", crate.getAnimation(), "The animation name, e.g. Round, Display or Cosmic.", String.class, this, true);
        } else if (rawSlot == 11) {
            // Integer.class makes InputMenu reject anything that is not a whole number, so
            // handleInput can parse the answer without catching.
            new InputMenu(getAMC(), getP(), "size", "" + crate.getSize(), "How many rewards the animation shows.", Integer.class, this, true);
        } else if (rawSlot == 12) {
            new InputMenu(getAMC(), getP(), "prize size", "" + crate.getPrizeSize(), "How many prizes are given.", Integer.class, this, true);
        } else if (rawSlot == 13) {
            crate.setOnlyPlaceable(!crate.getOnlyPlaceable());
            // Reopening redraws the lore with the flipped value.
            open();
        } else if (rawSlot == 14) {
            crate.setRewardsDontRepeat(!crate.getRewardsDontRepeat());
            open();
        } else if (rawSlot == 15) {
            ItemStack hand = getP().getInventory().getItemInMainHand();
            // An empty hand is refused before anything changes, so the old key stays.
            if (hand == null || hand.getType() == Material.AIR) {
                Common.tell(getP(), "&cHold the key item in your main hand.");
                return;
            }
            // A copy of the stack is stored, so later changes to the item in hand do not alter the
            // key.
            crate.setKeyBuilder(new SaveableItemBuilder(hand.clone()));
            Common.tell(getP(), "&aThe key of " + crate.getName() + " is now the item in your hand.");
        } else if (rawSlot == 16) {
            // DragAndDrop gets this menu as its parent and the crate to add rewards to.
            new DragAndDrop(getAMC(), getP(), this, crate).open();
        }
    }

    @Override
    public boolean handleInput(String type, String s) {
        if (type.equals("animation")) {
            // An unknown name leaves the crate's animation unchanged.
            if (AnimationType.getAnimationType(s) == null) {
                Common.tell(getP(), "&cUnknown animation: " + s);
                return false;
            }
            crate.setAnimation(s);
        } else if (type.equals("size")) {
            // InputMenu has already checked and trimmed the text, so parseInt does not throw here.
            // Zero and negative values are stored as typed, since there is no range check.
            crate.setSize(Integer.parseInt(s));
        } else if (type.equals("prize size")) {
            crate.setPrizeSize(Integer.parseInt(s));
        }
        // Any other type is ignored and still reports success.
        return true;
    }
}
