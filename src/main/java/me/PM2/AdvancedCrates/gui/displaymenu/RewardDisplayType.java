package me.PM2.AdvancedCrates.gui.displaymenu;

/**
 * The preview menu layouts a crate can pick with PreviewMenu.Type.
 */
public enum RewardDisplayType {
    IN_ORDER,
    IN_ORDER_MULTIPAGE,
    SORTED_HIGH_TO_LOW,
    SORTED_LOW_TO_HIGH,
    CUSTOM
}
