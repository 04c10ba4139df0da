/*
 * Base for chest-style GUI screens, each tied to one player. Subclasses build their inventory
 * through createDefault and react to slot clicks and typed input through the abstract hooks, which
 * open and manageClick call. putInMenu records this menu as the player's open menu in player data,
 * so later clicks and input can be routed back to it. lastMenu links menus into a chain that up
 * walks back along, and a non-null inputMenu marks a pending text prompt.
 */
package me.PM2.AdvancedCrates.gui;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.inventory.InventoryBuilder;

import org.bukkit.entity.Player;

public abstract class Menu {
    /**
     * Smallest inventory size createDefault allows, one row of nine slots.
     */
    static int GLOBAL_MIN = 9;
    MonthlyCrate amc;
    Player pl;
    String inventoryName;
    String cVal = "&7Current Value: &f";
    InventoryBuilder ib;
    /**
     * Parent screen that up reopens; up throws NullPointerException when this is null.
     */
    Menu lastMenu;
    InputMenu inputMenu;

    public Menu(MonthlyCrate amc, Player pl, Menu lastMenu, String name) {
        this.amc = amc;
        this.pl = pl;
        // Keep the title short enough for an inventory title
        this.inventoryName = name.length() >= 32 ? name.substring(0, 31) : name;
        this.lastMenu = lastMenu;
    }

    public abstract void openMenu();

    public abstract void handleClick(int clicked);

    public abstract boolean handleInput(String type, String s);

    public void open() {
        this.openMenu();
    }

    public void manageClick(int slot) {
        this.handleClick(slot);
    }

    public void putInMenu() {
        this.amc.getPlayerDataManager().getPlayerData(this.pl.getUniqueId().toString()).setOpenMenu(this);
    }

    /**
     * Clamps the size to 9..54 before building, so 5 becomes 9 and 60 becomes 54; the new builder
     * replaces any earlier ib.
     */
    public InventoryBuilder createDefault(int i) {
        if (i < Menu.GLOBAL_MIN)
            i = Menu.GLOBAL_MIN;

        this.ib = new InventoryBuilder(this.pl, i > 54 ? 54 : i, this.inventoryName);

        return this.ib;
    }

    public InventoryBuilder createDefault(int i, int page) {
        if (i < Menu.GLOBAL_MIN)
            i = Menu.GLOBAL_MIN;
        if (i > 54)
            i = 54;
        this.ib = new InventoryBuilder(this.pl, i, this.inventoryName, page);

        return this.ib;
    }

    public void up() {
        this.lastMenu.open();
    }

    public void reload() {
        // The inventory is closed before the plugin reloads.
        this.getP().closeInventory();
        this.getAMC().reload();
    }

    public void saveAllConfigs() {

        // Message maps are copied into the Messages config before it is saved; list entries are
        // written second, so they overwrite a single message with the same key.
        for (String key : amc.getMessages().keySet()) {
            MonthlyCrate.Messages.set(key, amc.getMessages().get(key));
        }
        for (String key : amc.getMessagesList().keySet()) {
            MonthlyCrate.Messages.set(key, amc.getMessagesList().get(key));
        }
        MonthlyCrate.Messages.save();
        MonthlyCrate.MysteryItems.save();
        MonthlyCrate.SoundConfig.save();
        MonthlyCrate.getInstance().saveConfig();

        for (Crate c : MonthlyCrate.getCratesHandler().getCratesSet())
            c.SaveAllToFile();

    }

    public MonthlyCrate getAMC() {
        return amc;
    }

    public void setAMC(MonthlyCrate amc) {
        this.amc = amc;
    }

    public Player getP() {
        return pl;
    }

    public void setP(Player pl) {
        this.pl = pl;
    }

    public String getInventoryName() {
        return inventoryName;
    }

    public void setInventoryName(String inventoryName) {
        this.inventoryName = inventoryName;
    }

    public InventoryBuilder getIb() {
        return ib;
    }

    public void setIb(InventoryBuilder ib) {
        this.ib = ib;
    }

    public InputMenu getInputMenu() {
        return inputMenu;
    }

    public void setInputMenu(InputMenu inputMenu) {
        this.inputMenu = inputMenu;
    }

    public boolean isInInputMenu() {
        return this.inputMenu != null;
    }

    public Menu getLastMenu() {
        return lastMenu;
    }

    public void setLastMenu(Menu lastMenu) {
        this.lastMenu = lastMenu;
    }

    public String getcVal() {
        return cVal;
    }

    public void setcVal(String cVal) {
        this.cVal = cVal;
    }

    // Slots needed for the given page when each row reserves spaceReserved slots (six rows per page)
    public static int getRowsFor(int spaceReserved, int size, int page) {
        // Usable slots per row, which must not be zero: spaceReserved 9 divides by zero below.
        int negated = 9 - spaceReserved;
        // For spaceReserved 2, size 50, page 2: 7 usable slots per row, difference 50-42=8, 8/7=1
        // plus one leftover row, giving 18.
        int difference = size - negated * 6 * (page - 1);
        int leftOverExtras = (difference % negated == 0) ? 0 : 1;

        return 9 * (difference / negated + leftOverExtras);
    }
}
