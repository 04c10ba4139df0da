/*
 * Handles right clicks that start crate and pouch openings, in two event handlers that share
 * static state on MonthlyCrate. onBlockClick serves crate blocks registered by location: it
 * resolves the clicked block to a crate, runs the permission, free-space, busy-location and key
 * checks, takes physical or virtual keys, then either marks the player and block as busy and
 * starts an animated opening, or opens the crate at once for each key set taken. onBlockClickOpen,
 * active on 1.14 and later, serves crate and pouch items held in a hand: after permission, game
 * mode, limit, radius and placement checks it takes the item, records the opening in the shared
 * counters and location lists, and starts the animation that the crate or pouch names. Refusals in
 * the item path write the saved stack size back to the item. The lists and counters filled here
 * are what later clicks are tested against.
 */
package me.PM2.AdvancedCrates.listeners;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.airStrike.AirStrikeAnimationV2;
import me.PM2.AdvancedCrates.animations.breakout.BreakoutAnimationV2;
import me.PM2.AdvancedCrates.animations.contraband.ContrabandAnimationV2;
import me.PM2.AdvancedCrates.animations.cosmic.PreCosmicAnimationV2;
import me.PM2.AdvancedCrates.animations.display.DisplayAnimationV2;
import me.PM2.AdvancedCrates.animations.knight.KnightCrateV2;
import me.PM2.AdvancedCrates.animations.meteorShower.MeteorShowerAnimation;
import me.PM2.AdvancedCrates.animations.minion.MinionAnimation;
import me.PM2.AdvancedCrates.animations.noAnimation.NoAnimation;
import me.PM2.AdvancedCrates.animations.pouches.PouchAnimation;
import me.PM2.AdvancedCrates.animations.pyramid.PyramidAnimation;
import me.PM2.AdvancedCrates.animations.quick.QuickCrate;
import me.PM2.AdvancedCrates.animations.reveal.RevealAnimation;
import me.PM2.AdvancedCrates.animations.round.Round2Animation;
import me.PM2.AdvancedCrates.animations.round.RoundAnimation;
import me.PM2.AdvancedCrates.animations.split.SplitAnimation;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.yinyang.YinYangAnimation;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.cratesHandler.Pouch;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.localevents.CrateOpenEvent;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.ItemsAdderEntity;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class CrateOpenListener implements Listener {
    /**
     * Plugin instance, used to look up messages through getMessages() and as the owner of
     * scheduled tasks; other state is reached through MonthlyCrate's static accessors.
     */
    MonthlyCrate instance;

    public CrateOpenListener(MonthlyCrate instance) {
        this.instance = instance;
    }

    /**
     * Opens a crate placed at a registered block. Each check below ends the method with a return,
     * so the order of the checks decides which message the player sees when several conditions
     * fail at once.
     */
    @EventHandler
    public void onBlockClick(PlayerInteractEvent event) {
        // Left clicks, air clicks and physical actions are ignored and the event is left
        // untouched.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // From 1.9 the event fires once for each hand; ignoring the off-hand call keeps a single
        // click from opening the crate twice.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1) && event.getHand() != EquipmentSlot.HAND) return;
        Location loc2 = event.getClickedBlock().getLocation();
        // The lookup key is built from the block's coordinates as doubles; a block at 10, 64, -3
        // in world "world" gives "world=world,x=10.0,y=64.0,z=-3.0", so the lookup succeeds only
        // if the location handler stored its keys in this exact format.
        String str = "world=" + (loc2.getWorld().getName()) + ",x=" + loc2.getX() + ",y=" + loc2.getY() + ",z=" + loc2.getZ();
        LocationConfigInfo loc = MonthlyCrate.getLocationHandler().getLocationInfo(str);
        // Blocks that are not crate locations return without cancelling, so the normal block
        // interaction still takes place.
        if (loc == null) return;

        Crate checkIfCrateIsReal = MonthlyCrate.getCratesHandler().getCrate(loc.getCrateName());
        // A location whose crate name no longer resolves to a crate is ignored in the same way.
        if (checkIfCrateIsReal == null) return;

        // Player data is keyed by the UUID in string form; the result is used without a null
        // check.
        PlayerData pData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(event.getPlayer().getUniqueId().toString());

        // One opening per player at a time. The flag is set further down when an animated opening
        // starts; cancelling also blocks the block's own interaction.
        if (pData.isOpeningCrate()) {
            Common.tell(event.getPlayer(), instance.getMessages().get("Already_Opening_A_Crate"));
            event.setCancelled(true);
            return;
        }

        String crate = loc.getCrateName();
        Crate c;
        // Same lookup as the existence check above, so c is non-null from here on.
        c = MonthlyCrate.getCratesHandler().getCrate(crate);
        // Number of instant openings; it stays 1 unless a held or found physical key stack
        // qualifies while the player sneaks at a crate with shift-insta-open-all.
        int howMuchTimes = 1;

        Player p2 = event.getPlayer();

        // Fired before the permission and key checks, so a listener that cancels it stops the
        // opening before any key is taken.
        CrateOpenEvent crateOpenEvent =new CrateOpenEvent(p2,c);


        Bukkit.getPluginManager().callEvent(crateOpenEvent);
        if (crateOpenEvent.isCancelled()) {
            event.setCancelled(true);
            return;
        }

        // An empty permission list means no restriction. Operators and holders of AC.Give skip the
        // check; everyone else needs at least one of the listed permissions.
        if (!(c.getPermsToOpenCrate().isEmpty()) && !p2.isOp()) {
            if (!p2.hasPermission("AC.Give")) {
                // if p doesnt have any of the permission that a crate requires, cancel opening the crate
                if (c.getPermsToOpenCrate().stream().noneMatch(permission -> p2.hasPermission(permission))) {
                    // When the message key is missing the player is refused without any message.
                    if (instance.getMessages().containsKey("No_Perm_Open_Crate")) {
                        Common.tell(p2, instance.getMessages().get("No_Perm_Open_Crate").replaceAll("%crate%", c.getCrate().getDisplayName()));
                    }
                    event.setCancelled(true);
                    return;
                }
            }
        }

        // From here on the click is always cancelled, including on every early return below, so
        // the crate block never opens its own interface.
        event.setCancelled(true);
        // Needed free slots are the prize size for Round2 crates and the crate size for all
        // others; with a size of 9 and 5 empty slots the opening is refused. The cast unboxes the
        // config value, so the key must be present and hold a Boolean.
        if ((boolean) MonthlyCrate.defaultConfig.get("Max_Inventory_Reached")) {
            if(Utils.getEmptySlots(event.getPlayer().getInventory()) < ("Round2".equalsIgnoreCase(c.getAnimation()) ? c.getPrizeSize() : c.getSize())) {
                Common.tell(event.getPlayer(), instance.getMessages().get("Max_Inventory_Reached_Message"));
                return;
            }
        }

        Block block = event.getClickedBlock();
        block.getState();
        loc.getDirection();

        boolean hologram = true;

        // Both branches refuse when this block is in CratesLocationsWithoutPackets, that is, while
        // an opening registered there is still running; the message is sent only when it is
        // configured and not empty.
        if ((boolean) MonthlyCrate.defaultConfig.get("Cant_Open_Seeability_Is_All") && (c.getVisibilityOption().equalsIgnoreCase("All"))) {
            if (MonthlyCrate.CratesLocationsWithoutPackets.contains(block.getLocation())) {
                if (!(instance.getMessages().get("Crate_Is_Already_Being_Opened") == null)) {
                    if (!(instance.getMessages().get("Crate_Is_Already_Being_Opened").equals(""))) {
                        Common.tell(event.getPlayer(), instance.getMessages().get("Crate_Is_Already_Being_Opened"));
                    }
                }
                return;
            }
        } else {
            if (MonthlyCrate.CratesLocationsWithoutPackets.contains(block.getLocation())) {
                if (!(instance.getMessages().get("Crate_Is_Already_Being_Opened") == null)) {
                    if (!(instance.getMessages().get("Crate_Is_Already_Being_Opened").equals(""))) {
                        Common.tell(event.getPlayer(), instance.getMessages().get("Crate_Is_Already_Being_Opened"));
                    }
                }
                return;
            }
        }

        // Becomes true once a physical key stack holding at least the required amount is found;
        // while it stays false the virtual key balance is tried instead.
        boolean enoughKey = false;

        // Crates that do not require a key skip straight to the opening below with howMuchTimes at
        // 1.
        if (c.isRequireKey()) {
            // Inventory slot of the matched key stack; it stays -1 until a match is found and is
            // used later to take the keys.
            int slot0 = -1;

            if ((boolean) MonthlyCrate.defaultConfig.get("PhysicalKeys_Enabled")) {
                c.getKeyBuilder().getItem();

                // Held mode reads only the main hand on 1.9 and later, or the single hand on older
                // versions; keys anywhere else in the inventory are not counted.
                if ((boolean) MonthlyCrate.defaultConfig.get("Must_Hold_Key_In_Hand")) {
                    if ((MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1) ? event.getPlayer().getInventory().getItemInMainHand() != null : p2.getInventory().getItemInHand() != null)) {
                        // The stack is compared with the crate's key template, and the crate's
                        // four flags choose which of name, lore, enchantments and NBT must match.
                        boolean match = c.getKeyBuilder().keyMatchesToStack((MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1) ? p2.getInventory().getItemInMainHand() : p2.getInventory().getItemInHand()), c.isKeyNeedsNameMatch(), c.isKeyNeedsLoreMatch(), c.isKeyNeedsEnchantsMatch(), c.isKeyNeedsNBTMatch());
                        if (match == true) {
                            // The held stack must cover the keys needed for one opening; a smaller
                            // stack leaves enoughKey false and falls through to virtual keys.
                            if (c.getHowManyKeysRequires() <= (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1) ? event.getPlayer().getInventory().getItemInMainHand().getAmount() : event.getPlayer().getInventory().getItemInHand().getAmount())) {
                                enoughKey = true;
                                // getHeldItemSlot gives the index of the selected hotbar slot,
                                // which is the main-hand slot later used to take the keys.
                                slot0 = p2.getInventory().getHeldItemSlot();
                                // Sneaking at a crate with shift-insta-open-all opens it several
                                // times in one click, bounded by the whole key sets in the stack
                                // and, when the space check is on, by free inventory space.
                                if(p2.isSneaking() && c.isShiftInstaOpenAll()) {
                                    if ((boolean) MonthlyCrate.defaultConfig.get("Max_Inventory_Reached")) {
                                        // i runs from 2 up to the number of whole key sets, and
                                        // each i whose i times needed slots fits in the empty
                                        // slots adds one opening. With 10 keys, 3 per opening, 9
                                        // slots needed and 20 empty: there are 3 sets, i=2 needs
                                        // 18 and fits, i=3 needs 27 and does not, so howMuchTimes
                                        // becomes 2.
                                        for (int i = 2; i < p2.getInventory().getItem(slot0).getAmount() / c.getHowManyKeysRequires() + 1; i++) {
                                                int Needed_Space_For_Animation = ("Round2".equalsIgnoreCase(c.getAnimation()) ? c.getPrizeSize() : c.getSize());
                                                // The empty-slot count does not change inside the
                                                // loop and the need grows with i, so the result
                                                // equals the largest i that fits, capped at the
                                                // number of key sets.
                                                if(Utils.getEmptySlots(p2.getInventory()) >= i*Needed_Space_For_Animation) {
                                                    howMuchTimes++;
                                                }
                                        }
                                    } else {
                                        // Whole key sets only, the same as in the inventory search
                                        // branch.
                                        howMuchTimes = p2.getInventory().getItem(slot0).getAmount() / c.getHowManyKeysRequires();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Inventory-search mode scans slots in index order and takes the first
                    // matching stack that holds enough keys.
                    Inventory inv = p2.getInventory();
                    int slot = 0;
                    // slot mirrors i so the matched index is still available after the break.
                    for (int i = 0; i < inv.getSize(); i++) {
                        slot = i;
                        if (inv.getItem(i) == null)
                            continue;
                        // The match is made on a one-item clone, so the stack size plays no part
                        // in the comparison and the real stack is left unchanged.
                        ItemStack item = inv.getItem(i).clone();
                        item.setAmount(1);
                        boolean match = c.getKeyBuilder().keyMatchesToStack(item, c.isKeyNeedsNameMatch(), c.isKeyNeedsLoreMatch(), c.isKeyNeedsEnchantsMatch(), c.isKeyNeedsNBTMatch());
                        if (match == true) {
                            int x = inv.getItem(i).getAmount();
                            // A matching stack with too few keys is passed over and the search
                            // goes on; keys split across several stacks are never added together.
                            if (c.getHowManyKeysRequires() <= x) {
                                enoughKey = true;
                                slot0 = slot;
                                if(p2.isSneaking() && c.isShiftInstaOpenAll()) {
                                    if ((boolean) MonthlyCrate.defaultConfig.get("Max_Inventory_Reached")) {
                                        // Same space-bounded count as in the held-key branch,
                                        // applied to the stack found by the search.
                                        for (int i2 = 2; i2 < p2.getInventory().getItem(slot0).getAmount() / c.getHowManyKeysRequires() + 1; i2++) {
                                            int Needed_Space_For_Animation = ("Round2".equalsIgnoreCase(c.getAnimation()) ? c.getPrizeSize() : c.getSize());
                                            if(Utils.getEmptySlots(p2.getInventory()) >= i2*Needed_Space_For_Animation) {
                                                    howMuchTimes++;
                                            }
                                        }
                                    } else {
                                        // Whole key sets only: 7 keys at 2 per opening give 3
                                        // openings.
                                        howMuchTimes = p2.getInventory().getItem(slot0).getAmount() / c.getHowManyKeysRequires();
                                    }
                                }
                                // Stops at the first stack that qualified, so slot0 points at it.
                                break;
                            }
                        }
                    }
                }

            }

            // Reached when physical keys are disabled, or when no held or found stack qualified.
            if (enoughKey == false) {
                if ((boolean) MonthlyCrate.defaultConfig.get("VirtualKeys_Enabled")) {
                    int keys = 0;
                    // keys stays 0 when the player has no key data at all or no entry for this
                    // crate.
                    if (!(pData.getKeyData() == null) && !(pData.getKeyData().isEmpty())) {
                        if (!(pData.getKeyData() == null)) {
                            if (pData.getKeyData().containsKey(crate)) {
                                keys = pData.getKeyAmount(crate);
                            }
                        }
                    }
                    // One virtual key is taken per click, whatever getHowManyKeysRequires says;
                    // howMuchTimes is still 1 here, since it only grows after a physical match.
                    // The balance is written back before the opening starts.
                    if (keys > 0) {
                        keys = keys - 1;
                        pData.setKeyAmount(crate, keys);
                    } else {
                        // The configured text is used only when it and the crate name are both
                        // non-null; otherwise a fixed English line is sent.
                        if (instance.getMessages().containsKey("No_Key_To_Open_Crate")) {
                            if (instance.getMessages().get("No_Key_To_Open_Crate") != null && c.getName() != null) {
                                Common.tell(p2, instance.getMessages().get("No_Key_To_Open_Crate").replace("%crate%", c.getName()));
                            } else {
                                Common.tell(p2, "&cYou don't have the proper key to open this crate.");
                            }
                        } else {
                            Common.tell(p2, "&cYou don't have the proper key to open this crate.");
                        }
                        event.setCancelled(true);
                        return;
                    }
                } else {
                    // Virtual keys are disabled and no physical key qualified, so the opening is
                    // refused.
                    if (instance.getMessages().containsKey("No_Key_To_Open_Crate")) {
                        Common.tell(p2, instance.getMessages().get("No_Key_To_Open_Crate").replace("%crate%", c.getName()));
                    } else {
                        Common.tell(p2, "&cYou don't have the proper key to open this crate.");
                    }
                    event.setCancelled(true);
                    return;
                }
            }

            // Physical keys are taken only when a stack qualified; a crate opened by virtual key
            // leaves the inventory unchanged here.
            if ((boolean) MonthlyCrate.defaultConfig.get("PhysicalKeys_Enabled")) {

                if (enoughKey == true) {
                    // Keys to remove: the per-opening count, times howMuchTimes when the sneak
                    // multi-open applies; 3 keys per opening and 2 openings give 6.
                    int keys = c.getHowManyKeysRequires();
                    if(p2.isSneaking() && c.isShiftInstaOpenAll()) {
                        keys = howMuchTimes * keys;
                    }
                    // Checks the slot again against the total, so the player is told both the
                    // amount held and the amount needed when the stack cannot cover it.
                    if (p2.getInventory().getItem(slot0) == null || p2.getInventory().getItem(slot0).getAmount() < keys) {
                        if (instance.getMessages().containsKey("Not_Enough_Keys")) {
                            if (instance.getMessages().get("Not_Enough_Keys") != null) {
                                Common.tell(p2, instance.getMessages().get("Not_Enough_Keys").replace("%has_keys%", Integer.toString(p2.getInventory().getItem(slot0).getAmount())).replace("%needed_keys%", Integer.toString(keys)).replace("%crate%", c.getName()));
                            }
                        }
                        event.setCancelled(true);
                        return;
                    }

                    // A larger stack is reduced by the total; a stack of exactly that size is
                    // replaced by air so the slot ends up empty.
                    if (p2.getInventory().getItem(slot0).getAmount() > keys) {
                        p2.getInventory().getItem(slot0).setAmount(p2.getInventory().getItem(slot0).clone().getAmount() - keys);
                    } else {
                        ItemStack item = new ItemStack(Material.AIR);
                        p2.getInventory().setItem(slot0, item);
                    }

                }
            }


        }


        // Animated path: taken unless the crate uses NoAnimation or the player sneaks at a crate
        // with shift-insta-open. It marks the block and the player as busy and returns, so at most
        // one animation starts per click.
        if (!(c.getAnimation().equalsIgnoreCase("NoAnimation")) && !(p2.isSneaking() && c.isShiftInstaOpen())) {

            if(!hologram) {
                if(!MonthlyCrate.CratesLocationsWithoutPackets.contains(block.getLocation())) {
                    MonthlyCrate.CratesLocationsWithoutPackets.add(block.getLocation());
                }
            }

            // Remembers this crate block as one whose holograms are hidden for this player; the
            // per-player Set keeps repeated clicks on the same block from adding duplicates.
            if(c.getHiddenHologramsLocations().containsKey(p2.getUniqueId())) {
                c.getHiddenHologramsLocations().get(p2.getUniqueId()).add(loc2);
            } else {
                Set<Location> list = new HashSet<>();
                list.add(loc2);
                c.getHiddenHologramsLocations().put(p2.getUniqueId(), list);
            }

            // Runs one tick later, on the main thread, after this handler has returned; every
            // change it makes is sent only to this player.
            new BukkitRunnable() {
                public void run() {

                    // Destroy packets remove this player's holograms at this block; a null list
                    // means there are none to remove.
                    List<PacketHologram> holo = c.getHolograms(p2.getUniqueId(), loc2);

                    if(holo != null) {
                        holo.forEach(hologram -> c.getHandler().sendPacket(p2, hologram.getDestroyPacket()));
                    }

                    // The listed animations keep the ItemsAdder armor stand; all others hide it,
                    // and only when an ItemsAdder integration is present.
                    if(!c.getAnimation().equalsIgnoreCase("Minion") && !c.getAnimation().equalsIgnoreCase("Quick") && !c.getAnimation().equalsIgnoreCase("Pyramid") && !c.getAnimation().equalsIgnoreCase("Round") && !c.getAnimation().equalsIgnoreCase("Round2") && !c.getAnimation().equalsIgnoreCase("Knight")) {
                        NameTagAPI.getNMSHandler();

                        if(instance.getItemsAdder() != null) {
                            ItemsAdderEntity iAdder = null;
                            // The armor stand is looked up once per block location string and
                            // cached in the crate's map, so later openings reuse the same
                            // ItemsAdderEntity.
                            if(!c.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                                // The near-zero search box finds only entities standing at the
                                // block's exact location; the first armor stand there is used.
                                Optional<Entity> optionalEntityO = block.getLocation().getWorld().getNearbyEntities(block.getLocation(), 0.00000000001, 0.00000000001, 0.00000000001).stream().filter(e -> e instanceof ArmorStand).findFirst();
                                if(optionalEntityO != null) {
                                    if (optionalEntityO.isPresent()) {
                                        iAdder = new ItemsAdderEntity(optionalEntityO.get());
                                        c.getItemsAdderEntityMap().put(block.getLocation().toString(), iAdder);
                                    }
                                }
                            } else {
                                iAdder = c.getItemsAdderEntityMap().get(block.getLocation().toString());
                            }
                            if(iAdder != null) {
                                iAdder.sendHidePacket(p2);
                            }
                        }
                    }

                    // For all but the listed animations the crate block is shown to this player as
                    // air; sendBlockChange changes only what that client sees, not the block in
                    // the world.
                    if(!c.getAnimation().equalsIgnoreCase("Minion") && !c.getAnimation().equalsIgnoreCase("Knight") && !c.getAnimation().equalsIgnoreCase("Quick") && !c.getAnimation().equalsIgnoreCase("Reveal") && !c.getAnimation().equalsIgnoreCase("AirStrike")) {
                        p2.sendBlockChange(block.getLocation(), Material.AIR, (byte) 0);
                    }

                }
            }.runTaskLater(MonthlyCrate.getInstance(),1L);

            // Busy state is recorded before MonthlyCrate.openCrate is called, so the player counts
            // as opening a crate and the location is tracked on the crate from that point on.
            pData.openCrate(c);
            // This flag is what the check at the top of the method reads to refuse a second
            // opening.
            pData.setOpeningCrate(true, loc2);
            c.addPlayerOpeningCrate(p2, loc2);
            MonthlyCrate.updateCrateBlocks.add(loc2);
            MonthlyCrate.openCrate(loc2, p2, crate);

            // For crates visible to all, the block joins CratesLocationsWithoutPackets, so any
            // player who clicks it during the animation is refused by the busy-location check
            // above.
            if((boolean) MonthlyCrate.defaultConfig.get("Cant_Open_Seeability_Is_All") && (c.getVisibilityOption().equalsIgnoreCase("All"))) {
                if(!MonthlyCrate.CratesLocationsWithoutPackets.contains(block.getLocation())) {
                    MonthlyCrate.CratesLocationsWithoutPackets.add(block.getLocation());
                }
            }

            return;

        }

        // instant open: once per key set that was consumed
        for (int i2 = 0; i2 < howMuchTimes; i2++) {
            // Instant opening, called once for each key set taken; with howMuchTimes at 3 the
            // crate at this block opens three times in a row.
            MonthlyCrate.openCrate(loc2, p2, crate);
        }

        return;

    }
    /**
     * Opens a crate or pouch item held in a hand by right clicking a block with it. Everything
     * runs only on 1.14 and later, where the custom-model-data check below is available.
     */
    @EventHandler
    public void onBlockClickOpen(PlayerInteractEvent e)
    {

        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_14_R1))
        {

            if (e.getAction() != Action.RIGHT_CLICK_BLOCK)
                return;
            // Base point: one block above the clicked block and 0.8 toward negative z, so a click
            // on (10, 64, 5) gives (10, 65, 4.2). Location.add changes the object, so each later
            // add shifts this same location.
            Location location = e.getClickedBlock().getLocation().add(0, 1, -0.8);
            Player p2 =  e.getPlayer();

            ItemStack item = null;

            // Numbered broadcasts trace how far a click got when debug mode is on.
            if(MonthlyCrate.debug) Utils.broadcast("1");

            if (Utils.isVersionOld())
            {
                item = p2.getItemInHand();
            }
            else
            {
                // Main hand first; an empty main hand, whether null or air, falls back to the
                // off-hand.
                item = p2.getInventory().getItemInMainHand();
                if(item == null) {
                    item = p2.getInventory().getItemInOffHand();
                } else if(item.getType() == Material.AIR) {
                    item = p2.getInventory().getItemInOffHand();
                }

                // A main-hand item that is neither a crate nor a pouch is swapped for the off-hand
                // item, so a crate can be opened from the off-hand while another item is held.
                if(!MonthlyCrate.isAcrate(item)) {
                    if(MonthlyCrate.debug) Utils.broadcast("2");
                    if(!MonthlyCrate.isApouch(item)) {
                        if(MonthlyCrate.debug) Utils.broadcast("2.5");
                        item = p2.getInventory().getItemInOffHand();
                    }
                }

            }
            // Only items with non-zero custom model data go on, and items whose material is a
            // placeable block are dropped; an item without meta returns at once.
            if(item.hasItemMeta() && item.getItemMeta().hasCustomModelData() && item.getItemMeta().getCustomModelData() != 0)
            {
                if(item.getType().isBlock()) return;
            }
            else
                return;
            boolean pouch = false;
            // Stack size before any change. The refusal branches write it back with
            // item.setAmount(amount) so the player keeps the item.
            int amount = item.getAmount();

            // A crate item wins over a pouch; an item that is neither ends the handler without
            // cancelling the event.
            if(!MonthlyCrate.isAcrate(item)) {
                if(MonthlyCrate.debug) Utils.broadcast("2");
                if(MonthlyCrate.isApouch(item)) {
                    pouch = true;
                } else {
                    if(MonthlyCrate.debug) Utils.broadcast("2.5");
                    return;
                }
            }


            if(MonthlyCrate.debug) Utils.broadcast("2.6");
            // Java reads this as two groups joined by or: AMC.CantOpen without op or AMC.Give, or
            // AC.CantOpen without op or AC.Give. Either one refuses the opening.
            if (e.getPlayer().hasPermission("AMC.CantOpen") && !e.getPlayer().isOp() && !e.getPlayer().hasPermission("AMC.Give") || e.getPlayer().hasPermission("AC.CantOpen") && !e.getPlayer().isOp() && !e.getPlayer().hasPermission("AC.Give")) {
                e.setCancelled(true);
                return;
            }

            if(MonthlyCrate.debug) Utils.broadcast("3");
            // When enabled, creative-mode players are refused without a message; the cast needs a
            // Boolean config value.
            if((boolean)MonthlyCrate.defaultConfig.get("Cant_Open_Creative")) {
                if (p2.getGameMode() == GameMode.CREATIVE) {
                    if(MonthlyCrate.debug) Utils.broadcast("3.1");
                    e.setCancelled(true);
                    return;
                }
            }

            if(!pouch) {
                // The crate name comes from the item, and the crate is used below without a null
                // check.
                String w = MonthlyCrate.whatCrate(item);
                Crate c;
                c = MonthlyCrate.getCratesHandler().getCrate(w);

                // Same rule as for crate blocks: operators, AC.Give holders and players with any
                // one listed permission may open.
                if (!(c.getPermsToOpenCrate().isEmpty()) && !p2.isOp()) {
                    if (!p2.hasPermission("AC.Give")) {
                        // if p doesnt have any of the permission that a crate requires, cancel opening the crate
                        if (c.getPermsToOpenCrate().stream().noneMatch(permission -> p2.hasPermission(permission))) {
                            Common.tell(p2, instance.getMessages().get("No_Perm_Open_Crate").replaceAll("%crate%", c.getCrate().getDisplayName()));
                            e.setCancelled(true);
                            return;
                        }
                    }
                }

                // Holding any blacklisted permission refuses the opening; no operator or AC.Give
                // exception applies to this list.
                if (!c.getBlacklistedPermissionsForCrate().isEmpty()) {
                    if (c.getBlacklistedPermissionsForCrate().stream().anyMatch(permission -> p2.hasPermission(permission))) {
                        if (instance.getMessages().containsKey("Blacklisted_Permissions")) {
                            Common.tell(p2, instance.getMessages().get("Blacklisted_Permissions").replaceAll("%crate%", c.getCrate().getDisplayName()));
                        }
                        e.setCancelled(true);
                        return;
                    }
                }

                // Same free-slot rule as for crate blocks: the prize size for Round2, the crate
                // size otherwise.
                if((boolean) MonthlyCrate.defaultConfig.get("Max_Inventory_Reached")) {
                    if(Utils.getEmptySlots(p2.getInventory()) < ("Round2".equalsIgnoreCase(c.getAnimation()) ? c.getPrizeSize() : c.getSize())) {
                        Common.tell(p2, instance.getMessages().get("Max_Inventory_Reached_Message"));
                        e.setCancelled(true);
                        return;
                    }
                }

                SimpleConfig crates;
                crates = c.getConfig();

                // Instant path: one item is taken and the crate opens once with a null location,
                // so the global and per-player limits, the radius and placement checks and the
                // shared location lists do not apply.
                if(c.getAnimation().equalsIgnoreCase("NoAnimation") || (p2.isSneaking() && c.isShiftInstaOpen())) {
                    e.setCancelled(true);
                    if(Utils.isVersionOld())
                    {
                        if(amount != 1)
                        {
                            p2.getItemInHand().setAmount(amount - 1);
                        }
                        else
                        {
                            ItemStack item2 = p2.getItemInHand();
                            p2.getInventory().removeItem(item2);
                        }
                    }
                    else
                    {
                        // If the main-hand stack equals the chosen item the main hand is reduced;
                        // otherwise the item came from the off-hand and is reduced in place.
                        if(p2.getInventory().getItemInMainHand().equals(item))
                        {
                            p2.getInventory().getItemInMainHand().setAmount(amount - 1);
                        }
                        else
                        {
                            // offhand
                            item.setAmount(item.getAmount() - 1);
                        }
                    }
                    String nameOfCrateWIthoutFormatting = w;
                    // The null location tells openCrate that no crate block is involved.
                    MonthlyCrate.openCrate(null, p2, nameOfCrateWIthoutFormatting);
                    return;
                }

                if(!c.getAnimation().equalsIgnoreCase("noAnimation")) {

                    // Refuses when the running openings already reach the global limit: with a
                    // limit of 5 and 5 running, 5 > 4 holds and the click is refused. The limit
                    // must be an Integer in the config.
                    if (MonthlyCrate.GlobalCratesOpening > ((int) MonthlyCrate.defaultConfig.get("MonthlyCrates_Global_Limit")) - 1) {
                        if (instance.getMessages().get("MonthlyCrate_Global_Limit_Message") != null) {
                            if (!(instance.getMessages().get("MonthlyCrate_Global_Limit_Message").equals(""))) {
                                Common.tell(p2, instance.getMessages().get("MonthlyCrate_Global_Limit_Message").replaceAll("\\{crate_name\\}", w).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                        e.setCancelled(true);
                        // Nothing has been taken from the stack yet, so this only writes the same
                        // amount back.
                        item.setAmount(amount);
                        return;
                    }

                    if(MonthlyCrate.debug) Utils.broadcast("4");

                    // First opening by this player: the count starts at 0 so the comparison below
                    // has a value.
                    if(MonthlyCrate.PlayersPlacedCrates.get(p2.getUniqueId()) == null) MonthlyCrate.PlayersPlacedCrates.put(p2.getUniqueId(), 0);
                    // Same form as the global check: a player limit of 2 refuses the third opening
                    // while two are still counted.
                    if(MonthlyCrate.PlayersPlacedCrates.get(p2.getUniqueId()) > ((int) MonthlyCrate.defaultConfig.get("MonthlyCrates_Player_Limit")) - 1) {
                        if(instance.getMessages().get("MonthlyCrate_Player_Limit_Message") != null) {
                            if (!(instance.getMessages().get("MonthlyCrate_Player_Limit_Message").equals(""))) {
                                Common.tell(p2, instance.getMessages().get("MonthlyCrate_Player_Limit_Message").replaceAll("\\{opening_crates_now\\}", MonthlyCrate.PlayersPlacedCrates.get(p2.getUniqueId()).toString()));
                            }
                        }
                        e.setCancelled(true);
                        item.setAmount(amount);
                        return;
                    }

                    if(MonthlyCrate.debug) Utils.broadcast("5");
                    // Location.add changes location itself: the animations below play at the
                    // shifted point, or at its block when they are given location.getBlock().
                    if(MonthlyCrate.GetRadius(location.add(-0.2,0.0,0.7))) {
                        if(instance.getMessages().get("Crate_Radius_Message") != null) {
                            if (!(instance.getMessages().get("Crate_Radius_Message").equals(""))) {
                                Common.tell(p2, instance.getMessages().get("Crate_Radius_Message").replaceAll("\\{crate_name\\}", w).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                        e.setCancelled(true);
                        item.setAmount(amount);
                        return;
                    }

                    // check for onlyPlaceable At
                    if ((c.getOnlyPlaceableAt() != null || !c.getOnlyPlaceableAtLocations().isEmpty())) {
                        if (!c.containsOnlyPlaceableAtLocation(location.clone())) {
                            item.setAmount(amount);
                            if (!(instance.getMessages().get("Crate_Placed_At_Wrong_Location") == null)) {
                                if (!(instance.getMessages().get("Crate_Placed_At_Wrong_Location").equals(""))) {
                                    Common.tell(e.getPlayer(), instance.getMessages().get("Crate_Placed_At_Wrong_Location"));
                                }
                            }
                            e.setCancelled(true);
                            return;
                        }
                    }

                    // The helper returns false when a no-packet crate location lies within 6
                    // blocks, and that case refuses the opening.
                    if(!isNoPacketCrateNearby(location)) {
                        item.setAmount(amount);
                        if (!(instance.getMessages().get("Crate_Is_Already_Being_Opened") == null)) {
                            if (!(instance.getMessages().get("Crate_Is_Already_Being_Opened").equals(""))) {
                                Common.tell(e.getPlayer(), instance.getMessages().get("Crate_Is_Already_Being_Opened"));
                            }
                        }
                        e.setCancelled(true);
                        return;
                    }

                    if(MonthlyCrate.debug) Utils.broadcast("6");
                    // This entry and the per-player count are recorded only after the nearby-crate
                    // check above has passed.
                    // The entry is the point the animation frees: its block or location, plus (-0.2, 0, 0.7).
                    MonthlyCrate.CratesLocations.add((c.getAnimation().matches("(?i)Round2?|Breakout|Pyramid|Display|Cosmic") ? location.clone() : location.getBlock().getLocation()).add(-0.2,0.0,0.7));
                    // The per-player count grows by one here, after all checks have passed.
                    MonthlyCrate.PlayersPlacedCrates.put(p2.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(p2.getUniqueId()) + 1);
                    // The player is listed at most once in PlayersOpeningCrate, however many of
                    // their crates are running.
                    if (!MonthlyCrate.PlayersOpeningCrate.contains(e.getPlayer())) {
                        MonthlyCrate.PlayersOpeningCrate.add(e.getPlayer());
                    }
                }

                // The crate's messages go to the opener with the three player-name placeholders
                // filled in.
                List<String> pList = c.getMessagesToPlayer();
                for (String plist : pList) {
                    Common.tell(p2, (plist + "").replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                }

                Set<Listener> nearbyPlayers = new HashSet<Listener>();

                // The global counter grows only after every refusal check above has passed, so a
                // refused click never counts against the global limit.
                if(!c.getAnimation().equalsIgnoreCase("noAnimation")) {
                    MonthlyCrate.GlobalCratesOpening++;
                }
                // Cancelled before the item is taken, so the crate item is not used as a normal
                // right click.
                e.setCancelled(true);

                // One crate item is taken, the same way as in the instant path.
                if(Utils.isVersionOld())
                {
                    if(amount != 1)
                    {
                        p2.getItemInHand().setAmount(amount - 1);
                    }
                    else
                    {
                        ItemStack item2 = p2.getItemInHand();
                        p2.getInventory().removeItem(item2);
                    }
                }
                else
                {
                    if(p2.getInventory().getItemInMainHand().equals(item))
                    {
                        p2.getInventory().getItemInMainHand().setAmount(amount - 1);
                    }
                    else
                    {
                        // offhand
                        item.setAmount(item.getAmount() - 1);
                    }
                }

                // The latest opening location stored is the shifted point, not the clicked block.
                PlayerData pData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(p2.getUniqueId().toString());
                pData.setLatestOpenCrateLocation(location);
                pData.openCrate(c);

                // A Round crate's Size must lie between 0 and 10. Outside that range the crate
                // name and an error line are recorded for the errors command, the opening is
                // released through releaseCrateOpening, and the saved amount is written back to
                // the item.
                if(c.getAnimation().equalsIgnoreCase("Round")) {
                    int size = crates.getInt("Size");
                    if(size < 0) {
                        MonthlyCrate.ErrorsOnCrates.add(w);
                        Common.tell(p2, "&d&l [AMC] &cThe crate is not configured properly, please do /" + ((String) MonthlyCrate.defaultConfig.get("main_command")) + " errors.");
                        MonthlyCrate.Errors.add("The size of the crate is set to be lower than allowed, please set it to be within the allowed range (0-" + 10 + "). Path: " + w + ".Size");
                        MonthlyCrate.releaseCrateOpening(p2, location);
                        item.setAmount(amount);
                        return;
                    } else if(size > 10) {
                        MonthlyCrate.ErrorsOnCrates.add(w);
                        Common.tell(p2, "&d&l [AMC] &cThe crate is not configured properly, please do /" + ((String) MonthlyCrate.defaultConfig.get("main_command")) + " errors.");
                        MonthlyCrate.Errors.add("The size of the crate is set to be higher than allowed, please set it to be within the allowed range (0-" + 10 + "). Path: " + w + ".Size");
                        MonthlyCrate.releaseCrateOpening(p2, location);
                        item.setAmount(amount);
                        return;
                    }

                    if(MonthlyCrate.debug) Utils.broadcast("7");

                    // Place commands run as the console with the player name filled in; any
                    // exception is dropped and printed only in debug mode, so a failing command
                    // never stops the animation. Each animation branch below repeats this block.
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }

                    // -99.0 means no custom height is configured
                    double HowHigh= -99.0;

                    // The cast unboxes the config value, so Round_How_High must hold a Double.
                    double checkHigh = (double)MonthlyCrate.defaultConfig.get("Round_How_High");
                    RepeatingTaskHelper rTH = new RepeatingTaskHelper();

                    // A configured height shifts the origin by (-0.2, height - 3, 0.7), so a
                    // height of 5 raises it by 2. Both constructor arguments are the same Location
                    // object, so the last one carries this shift as well.
                    if(checkHigh != HowHigh) {
                        final double HowHigh2 = checkHigh;
                        // Round runs as an async task repeating every tick, and the helper
                        // receives its task id so the task can cancel itself.
                        rTH.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new RoundAnimation(rTH, location.add(-0.2, HowHigh2 - 3, 0.7), c, w, e.getPlayer(), nearbyPlayers, location), 0, 1));
                    } else {
                        // Without a custom height the origin is shifted only horizontally; as
                        // above, both arguments refer to the same object.
                        rTH.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new RoundAnimation(rTH, location.add(-0.2,0.0,0.7), c, w, e.getPlayer(), nearbyPlayers, location), 0, 1));
                    }
                } else if(c.getAnimation().equalsIgnoreCase("Minion")) {

                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }

                    RepeatingTaskHelper task = new RepeatingTaskHelper();
                    // Minion runs every 2 ticks from the crate's block, with the block type as it
                    // is now and the player's facing direction; the task is listed in asyncTasks.
                    task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new MinionAnimation(task, location.getBlock(), p2, location.getBlock().getType(), c, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(p2)), 0L, 2L));
                    MonthlyCrate.asyncTasks.add(task);
                } else if(c.getAnimation().equalsIgnoreCase("Breakout")) {
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }
                    RepeatingTaskHelper task = new RepeatingTaskHelper();
                    // Breakout rolls its rewards here, c.getSize() of them, so the animation and
                    // the later payout use the same list.
                    AnimationHandler aHandler = new AnimationHandler(c, NameTagAPI.getNMSHandler(), p2, null);
                    List<Reward> rewards = aHandler.getRandomRewards(c.getSize());
                    new BreakoutAnimationV2(task, p2, location, c, NameTagAPI.getNMSHandler(), rewards);
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            rewards.forEach(reward -> {
                                reward.giveReward(p2, c, 0);
                            });
                            Utils.sendFinalMessages(c, rewards, p2);
                        }
                    }.runTaskLater(instance, 230L);
                } else if(c.getAnimation().equalsIgnoreCase("AirStrike")) {
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }
                    // AirStrike is built directly with a fresh helper; "East" is the direction
                    // used when there is no player.
                    new AirStrikeAnimationV2(new RepeatingTaskHelper(), location.getBlock(), p2, c, NameTagAPI.getNMSHandler(), p2 != null ? MonthlyCrate.getPlayerDirection(p2) : "East");
                } else if(c.getAnimation().equalsIgnoreCase("MeteorShower")) {


                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }
                    RepeatingTaskHelper task = new RepeatingTaskHelper();
                    // MeteorShower uses the same scheduling pattern as Minion: every 2 ticks,
                    // listed in asyncTasks.
                    task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new MeteorShowerAnimation(task, location.getBlock(), p2, location.getBlock().getType(), c, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(p2)), 0L, 2L));
                    MonthlyCrate.asyncTasks.add(task);
                } else if(c.getAnimation().equalsIgnoreCase("YinYang")) {
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }
                    RepeatingTaskHelper task = new RepeatingTaskHelper();
                    // YinYang uses the same every-2-ticks pattern, listed in asyncTasks.
                    task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new YinYangAnimation(task, location.getBlock(), p2, location.getBlock().getType(), c, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(p2)), 0L, 2L));
                    MonthlyCrate.asyncTasks.add(task);
                } else if(c.getAnimation().equalsIgnoreCase("Quick")) {
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }
                    RepeatingTaskHelper task = new RepeatingTaskHelper();
                    // Quick uses the same every-2-ticks pattern, listed in asyncTasks.
                    task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new QuickCrate(task, location.getBlock(), p2, location.getBlock().getType(), c, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(p2)), 0L, 2L));
                    MonthlyCrate.asyncTasks.add(task);
                } else if(c.getAnimation().equalsIgnoreCase("Knight")) {
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }
                    // Knight is built directly with a fresh helper and the player's direction,
                    // without scheduling here.
                    new KnightCrateV2(new RepeatingTaskHelper(), location.getBlock(), p2, c, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(p2));
                } else if(c.getAnimation().equalsIgnoreCase("Reveal")) {
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }
                    RepeatingTaskHelper task = new RepeatingTaskHelper();
                    // Reveal uses the same every-2-ticks pattern, listed in asyncTasks.
                    task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new RevealAnimation(task, location.getBlock(), p2, location.getBlock().getType(), c, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(p2)), 0L, 2L));
                    MonthlyCrate.asyncTasks.add(task);
                } else if(c.getAnimation().equalsIgnoreCase("Split")) {
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }
                    RepeatingTaskHelper task = new RepeatingTaskHelper();
                    // Split uses the same every-2-ticks pattern, listed in asyncTasks.
                    task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new SplitAnimation(task, location.getBlock(), p2, location.getBlock().getType(), c, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(p2)), 0L, 2L));
                    MonthlyCrate.asyncTasks.add(task);
                } else if(c.getAnimation().equalsIgnoreCase("Round2")) {
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }

                    RepeatingTaskHelper rTH = new RepeatingTaskHelper();
                    // Round2 takes its height from the crate itself and repeats every 2 ticks;
                    // both Location arguments again refer to the same shifted object.
                    rTH.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new Round2Animation(rTH, location.add(-0.2, c.getRoundHowHigh(), 0.7), c, w, e.getPlayer(), nearbyPlayers, location), 0, 2));
                    MonthlyCrate.asyncTasks.add(rTH);

                } else if(crates.getString("Animation").equalsIgnoreCase("Pyramid")) {
                    int radius = 0;
                    // A radius of 0 adds a configuration error asking for a Radius entry under the
                    // crate's path.
                    if (c.getPyramidRadius() == 0) {
                        MonthlyCrate.Errors.add("Please add a ''Radius: X'' to - " + w + ".Radius");
                        radius = 4;
                    }

                    String direction = MonthlyCrate.getPlayerDirection(p2);

                    if(MonthlyCrate.debug) Utils.broadcast("8");

                    try {
                        // Pyramid reads its place commands straight from the crate's
                        // CommandOnCratePlace config list, and runs them only when that key exists
                        // and is set.
                        if(crates.contains("CommandOnCratePlace")) {
                            if(crates.isSet("CommandOnCratePlace")) {
                                List<String> commandsOnCratePlace = crates.getStringList("CommandOnCratePlace");
                                for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                    Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                                }
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }

                    RepeatingTaskHelper task = new RepeatingTaskHelper();
                    // Pyramid runs from the shifted point itself, not its block, every 2 ticks,
                    // with the direction taken above.
                    task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new PyramidAnimation(task, location, w, e.getPlayer(), direction, c), 0L, 2L));

                } else if(c.getAnimation().equalsIgnoreCase("Display")) {
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }

                    // Display receives the shifted point and a fresh helper; no scheduling happens
                    // in this handler.
                    new DisplayAnimationV2(new RepeatingTaskHelper(), location, p2, c);
                } else if(c.getAnimation().equalsIgnoreCase("Cosmic")) {
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }
                    e.setCancelled(true);
                    RepeatingTaskHelper rTH = new RepeatingTaskHelper();
                    // Cosmic starts from the shifted point and the crate's packet handler.
                    new PreCosmicAnimationV2(rTH, p2, location, c, c.getHandler());
                } else if(c.getAnimation().equalsIgnoreCase("Contraband")) {
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }
                    e.setCancelled(true);
                    RepeatingTaskHelper rTH = new RepeatingTaskHelper();
                    long ticksAnimationTime = 1;
                    // Contraband receives the clicked block itself rather than the shifted point.
                    new ContrabandAnimationV2(rTH, c.getHandler(), e.getClickedBlock(), c, e.getPlayer());
                } else if(c.getAnimation().equalsIgnoreCase("NoAnimation")) {
                    try {
                        List<String> commandsOnCratePlace = c.getCommandsOnCratePlace();
                        if(commandsOnCratePlace != null) {
                            for(int i = 0; i < commandsOnCratePlace.size(); i++) {
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commandsOnCratePlace.get(i).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println(ex);
                    }
                    e.setCancelled(true);
                    // Built with only the crate and the player, with no location.
                    new NoAnimation(c ,p2);
                }
            }
            // Pouch path: it has its own global limit, radius check and location list, separate
            // from the crate ones above.
            if(pouch == true) {
                e.setCancelled(true);
                String p = MonthlyCrate.whatPouch(item);
                Pouch c;
                c = MonthlyCrate.getPouchHandler().getPouch(p);

                try {
                    // Refuses when the running pouches reach this pouch's limit. If the check
                    // throws, a fixed message is sent and the handler continues to the radius
                    // check.
                    if(MonthlyCrate.GlobalPouchesOpening > c.getPouchLimit() - 1) {
                        if (instance.getMessages().get("MonthlyCrate_Global_Pouch_Limit_Message") != null) {
                            if (!(instance.getMessages().get("MonthlyCrate_Global_Pouch_Limit_Message").equals(""))) {
                                Common.tell(p2, instance.getMessages().get("MonthlyCrate_Global_Pouch_Limit_Message").replaceAll("\\{crate_name\\}", p).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                        item.setAmount(amount);
                        return;
                    }
                } catch (Exception k) {
                    Common.tell(p2, "&cSorry, there is already a maximum amount of pouches being opened at the same time on the server, please try again in a bit!");
                }

                // Shifts the base point by (-0.5, 0.3, 0.5), so a click on (10, 64, 5) moves it
                // from (10, 65, 4.2) to (9.5, 65.3, 4.7); GetPouchRadius returning true refuses
                // the pouch.
                if(MonthlyCrate.GetPouchRadius(location.add(-0.5,0.3,0.5))) {
                    try {
                        if (!(instance.getMessages().get("Pouch_Radius_Message") == null)) {
                            if (!(instance.getMessages().get("Pouch_Radius_Message").equals(""))) {
                                Common.tell(p2, instance.getMessages().get("Pouch_Radius_Message").replaceAll("\\{crate_name\\}", p).replaceAll("%player%", p2.getName()).replaceAll("%player_name%", p2.getName()).replaceAll("\\{player_name\\}", p2.getName()));
                            }
                        }
                    } catch (Exception k) {
                        Common.tell(p2, "&cYou are too close to another pouch that is being opened, please move away to open Yours.");
                    }
                    item.setAmount(amount);
                    return;
                }

                // check for onlyPlaceable At
                if ((c.getOnlyPlaceableAt() != null || !c.getOnlyPlaceableAtLocations().isEmpty())) {
                    if (!c.containsOnlyPlaceableAtLocation(location.clone())) {
                        item.setAmount(amount);
                        if(instance.getMessages() != null) {
                            try {
                                if (!(instance.getMessages().get("Pouch_Placed_At_Wrong_Location") == null)) {
                                    if (!(instance.getMessages().get("Pouch_Placed_At_Wrong_Location").equals(""))) {
                                        Common.tell(e.getPlayer(), instance.getMessages().get("Pouch_Placed_At_Wrong_Location"));
                                    }
                                }
                            } catch (Exception k) {
                                Common.tell(p2, "&cYou can not place this Pouch here.");
                            }
                        }
                        return;
                    }
                }

                // Sneaking with a multiplier pouch removes the whole pouch stack from the hand it
                // came from. The original amount goes to the animation.
                if(c.isPouchMultiplier() && p2.isSneaking()) {
                    if(Utils.isVersionOld())
                    {
                        // On the legacy path the held stack is removed as a whole.
                        p2.getInventory().removeItem(p2.getItemInHand());
                    }
                    else if(p2.getInventory().getItemInMainHand().equals(item))
                    {
                        // The main-hand stack is removed as a whole; the off-hand stack is emptied
                        // by setting its amount to 0.
                        p2.getInventory().removeItem(p2.getInventory().getItemInMainHand());
                    }
                    else
                    {
                        // offhand
                        item.setAmount(0);
                    }
                } else {
                    // Any other pouch opening takes one pouch, the same way a crate item is taken.
                    if(Utils.isVersionOld())
                    {
                        if(amount != 1)
                        {
                            p2.getItemInHand().setAmount(amount - 1);
                        }
                        else
                        {
                            ItemStack item2 = p2.getItemInHand();
                            p2.getInventory().removeItem(item2);
                        }
                    }
                    else
                    {
                        if(p2.getInventory().getItemInMainHand().equals(item))
                        {
                            p2.getInventory().getItemInMainHand().setAmount(amount - 1);
                        }
                        else
                        {
                            // offhand
                            item.setAmount(item.getAmount() - 1);
                        }
                    }
                }

                // Continuing the example, (9.5, 65.3, 4.7) plus (0.5, -1.3, 0.5) gives (10, 64,
                // 5.2).
                Location loc = location.clone().add(0.5, -1.3, 0.5);

                // The pouch is listed at the point shifted again, (9, 65.6, 5.2) in the example;
                // later radius checks compare against this list.
                MonthlyCrate.PouchLocations.add(location.clone().add(-0.5, 0.3, 0.5));
                RepeatingTaskHelper task = new RepeatingTaskHelper();
                // The animation origin comes from the clicked block's coordinates, (9.5, 64.3,
                // 5.5) for a click on (10, 64, 5). It runs every tick and receives amount, the
                // full stack size, even when one pouch was taken.
                task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new PouchAnimation(task, e.getClickedBlock().getWorld(), new Location(e.getClickedBlock().getWorld(), e.getClickedBlock().getX() - 0.5, e.getClickedBlock().getY() + 0.3, e.getClickedBlock().getZ() + 0.5), p, e.getPlayer(), c, loc, MonthlyCrate.getPlayerDirection(p2), amount), 0L, 1L));
            }
        }
    }

    /**
     * With realDistance true an empty set is returned. Otherwise it collects the online players in
     * the same world whose squared distance is at most distance, so distance is given in squared
     * blocks: 25 keeps players within 5 blocks.
     */
    public Set<Player> getNearbyEntities(double distance, boolean realDistance, Location myLocation){
        if(realDistance) return new HashSet<>();
        Set<Player> nearbyPlayers = new HashSet<>();
        for(Player player : Bukkit.getOnlinePlayers()) {
            // Worlds are compared by reference, which also keeps distanceSquared from being called
            // across worlds.
            if (player.getLocation().getWorld() == myLocation.getWorld()) {
                if (myLocation.distanceSquared(player.getLocation()) <= distance) {
                    nearbyPlayers.add(player);
                }
            }
        }
        return nearbyPlayers;
    }

    /**
     * Returns true only when no location in CratesLocationsWithoutPackets lies within 6 blocks of
     * loc; the caller refuses the opening when the result is false.
     */
    public boolean isNoPacketCrateNearby(Location loc) {
        // A squared distance of 36 or less means within 6 blocks. Listed locations in other worlds
        // are skipped, since Location.distanceSquared throws across worlds.
        return MonthlyCrate.CratesLocationsWithoutPackets.stream().noneMatch(c -> (c.getWorld() == loc.getWorld() && c.distanceSquared(loc) <= 6 * 6));
    }
}
