// Stand-in for CraftBukkit's container block states (chests, barrels, shulker boxes): a placed one shows the world's live inventory of the block.
package org.bukkit.craftbukkit.v1_21_R7.block;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CraftContainer extends CraftBlockState implements Container {
    private final Inventory inventory;

    public CraftContainer(CraftBlock block) {
        super(block);
        this.inventory = null;
    }

    /** An item's container state holding the given contents. */
    public CraftContainer(Material type, ItemStack[] contents) {
        super(type);
        this.inventory = new CraftInventory(this, 27, null);
        if (contents != null) {
            inventory.setContents(contents);
        }
    }

    public static boolean isContainer(Material type) {
        return type == Material.CHEST || type == Material.TRAPPED_CHEST || type == Material.BARREL || type.name().endsWith("SHULKER_BOX");
    }

    @Override
    public Inventory getInventory() {
        // A placed one reads the world's inventory when asked, as the world makes it with this as holder.
        return inventory != null ? inventory : ((CraftBlock) getBlock()).getWorld().getContainerInventory((CraftBlock) getBlock());
    }
}
