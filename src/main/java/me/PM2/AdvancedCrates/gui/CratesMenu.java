/*
 * Shows a paged chest menu listing every registered crate by name, and creates new crates from
 * typed-in names. openMenu sorts the names alphabetically and places up to 30 per page in a block
 * five slots wide, columns 2 to 6. It puts the exit, create and page-arrow items in the fixed
 * slots 0, 8, 9 and 18. handleClick maps those fixed slots to actions and maps any other chest
 * item to the editor for the crate of that name. A create click opens an InputMenu that reports
 * back through handleInput under the key "crate name"; handleInput then builds, saves and
 * registers the crate before reopening page 1.
 */
package me.PM2.AdvancedCrates.gui;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.NBT;
import de.tr7zw.advancedcrates.nbtapi.NBTItem;
import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Collections;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.files.FileHandler;
import me.PM2.AdvancedCrates.inventory.InventoryBuilder;
import me.PM2.AdvancedCrates.rewards.ItemBuilder;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CratesMenu extends Menu {

    /**
     * Page number starting at 1; page n skips the first (n-1)*30 sorted names.
     */
    int page;

    public CratesMenu(MonthlyCrate aMC, Player p, Menu lastMenu) {
        this(aMC, p, lastMenu, 1);
    }

    /**
     * The page number is also shown in the inventory title.
     */
    public CratesMenu(MonthlyCrate aMC, Player p, Menu lastMenu, int page) {
        super(aMC, p, lastMenu, "&7&l> &6&lCrates PG " + page);
        this.page = page;
    }

    public CratesMenu(MonthlyCrate aMC, Player p, Menu lastMenu, String inventoryName, Crate crate) {
        super(aMC, p, lastMenu, inventoryName);
    }

    @Override
    public void openMenu() {
        // Names are collected and sorted, so the same crate lands on the same page and slot each
        // time the menu is built.
        ArrayList<String> cratesList = new ArrayList<>();
        for (Crate crate : MonthlyCrate.getCratesHandler().getCratesSet()) {
            cratesList.add(crate.getName());
        }
        Collections.sort(cratesList);
        // Count of crates from this page's first one onward; for 45 crates on page 2 it is 15, so
        // the previous arrow is shown and the next arrow is not.
        int next = cratesList.size() - (page - 1) * 30;
        InventoryBuilder ibc = new InventoryBuilder(pl, getRowsFor(4, cratesList.size(), page), inventoryName, 18);

        ItemStack toLobby = new ItemBuilder(XMaterial.PLAYER_HEAD).setName("&cExit").setLore("&4&oNOTE: THIS DOES NOT SAVE CHANGES").addLoreLine("").addLoreLine("&7Exit or return to the previous menu.").toItemStack();
        toLobby.setItemMeta(SkullUtils.applySkin(toLobby.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMWQxYTNjOTY1NjIzNDg1MjdkNTc5OGYyOTE2MDkyODFmNzJlMTZkNjExZjFhNzZjMGZhN2FiZTA0MzY2NSJ9fX0="));
        ibc.setItem(0, toLobby);

        ibc.setItem(8, new ItemBuilder(XMaterial.PAPER).setName("&aCreate a new crate").setLore("&7Please set the crate and").addLoreLine("&7key once you are done configuring").addLoreLine("&7for it to save properly."));

        ItemBuilder nextPage = new ItemBuilder(XMaterial.ARROW);
        nextPage.setName("&aNext Page");
        nextPage.addLoreLine("").addAutomaticLore("&7", 30, "Click to go to the next page of crates.");

        ItemBuilder previouspage = new ItemBuilder(XMaterial.ARROW);
        previouspage.setName("&aPrevious Page");
        previouspage.addLoreLine("").addAutomaticLore("&7", 30, "Click to go to the previous page of crates.");

        if (page != 1) {
            ibc.setItem(9, previouspage);
        }
        if (next > 30) {
            ibc.setItem(18, nextPage);
        }
        // Slots start at column 2 of the top row; with the row jump below, the used slots are 2-6,
        // 11-15, 20-24, 29-33, 38-42 and 47-51, thirty in all.
        int place = 2;
        int minusnum = (page - 1) * 30;
        int minuscount = 0;
        for (String sec : cratesList) {
            // skip the last two columns of this row and the first two of the next
            if (place % 9 == 7) {
                place = place + 4;
            }
            // After slot 51 the jump gives 56, so the loop stops once a page holds 30 crates.
            if (place > 54) {
                break;
            }
            // Names that belong to earlier pages are consumed without advancing the slot.
            if (minuscount < minusnum) {
                minuscount++;
                continue;
            }
            ibc.setItem(place, new ItemBuilder(XMaterial.CHEST).setName("&a" + sec));
            place++;
        }

        // The built inventory is stored before opening, because handleClick reads the items back
        // through getIb().
        ib = ibc;
        getIb().open();

        putInMenu();
    }

    @Override
    public void handleClick(int rawSlot) {
        if (rawSlot == 0) {
            up();
        } else if (rawSlot == 8) {
            // This menu is passed as the callback, so the typed name comes back to handleInput
            // with the key "crate name".
            new InputMenu(getAMC(), getP(), "crate name", "null", "Name the crate whatever you want.", String.class, this, true);
        } else if (rawSlot == 9) {
            new CratesMenu(getAMC(), getP(), this.getLastMenu(), page - 1).open();
        } else if (rawSlot == 18) {
            new CratesMenu(getAMC(), getP(), this.getLastMenu(), page + 1).open();
        } else if (getIb().getInv().getItem(rawSlot) != null && XMaterial.CHEST.isSimilar(getIb().getInv().getItem(rawSlot))) {
            // The crate is looked up by the chest's display name with colour codes removed; this
            // matches because openMenu names each chest "&a" plus the exact crate name.
            String cratename = Utils.removeColor(getIb().getInv().getItem(rawSlot).getItemMeta().getDisplayName());

            new CratesEditMenu(getAMC(), getP(), this, MonthlyCrate.getCratesHandler().getCrate(cratename)).open();
        }

    }

    @Override
    public boolean handleInput(String number, String str) {
        if (number.equalsIgnoreCase("crate name")) {
            // A name that matches an existing crate, ignoring case, only gets an error message and
            // the menu is not reopened; a name with a space gets an error and the menu reopens
            // below.
            if (!MonthlyCrate.existsNotCaseSensitive(str)) {
                if (!str.contains(" ")) {
                    // A new <name>.yml file is made under /Crates and reloaded before a
                    // SimpleConfig is opened on the same path for the Crate to write into.
                    FileHandler fh = new FileHandler(amc, str + ".yml", "/Crates", true, true, true);
                    fh.reload();
                    SimpleConfig c = new SimpleConfig("Crates/" + fh.getName(), false, false);
                    // New crates start with the Round animation, size 8 and an ender chest item
                    // named after the crate.
                    Crate crate = new Crate(str, c, getAMC(), true);
                    crate.setAnimation("Round");
                    crate.setSize(8);
                    ItemBuilder ib = new ItemBuilder(XMaterial.ENDER_CHEST);
                    ib.setName(str);
                    // tag the crate item, using NBTItem on older versions and NBT.modify on newer ones
                    if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
                        NBTItem nbti = new NBTItem(ib.toItemStack());
                        nbti.setString("AdvancedMonthlyCrates", "MonthlyCrate");
                        nbti.setString("AmcCrateName", str);
                        ib.setItem(nbti.getItem());
                    } else {
                        NBT.modify(ib.toItemStack(), nbt -> {
                            nbt.setString("AdvancedMonthlyCrates", "MonthlyCrate");
                            nbt.setString("AmcCrateName", str);
                        });
                    }
                    // The crate is saved to its file before it is registered with the handler and
                    // the plugin is reloaded.
                    crate.setCrateItem(ib);
                    crate.SaveAllToFile();
                    Common.tell(getP(), "&aCreated a new crate with the name " + str);
                    MonthlyCrate.getCratesHandler().addCrate(crate);
                    amc.reload();
                    if (pl instanceof Player) {
                        // The reload message is sent only when it is configured and not empty.
                        if (getAMC().getMessages().get("Reload_Message") != null && !getAMC().getMessages().get("Reload_Message").equals("")) {
                            Common.tell(pl, (String) getAMC().getMessages().get("Reload_Message"));
                        }
                    }
                } else {
                    Common.tell(getP(), "&cCrate names cannot have spaces in their names.");
                }
                new CratesMenu(getAMC(), getP(), this.getLastMenu()).open();
            } else {
                Common.tell(getP(), "&cThis crate name already exists!");
            }
        }
        // Returns false whatever the outcome.
        return false;
    }

}
