/*
 * Handles the plugin's main command by reading args[0] as the subcommand and running one long
 * if/else chain inside onCommand. The subcommands give crates, pouches and keys, open crates with
 * an animation, place and remove crate blocks, manage virtual key balances, preview rewards,
 * reload the plugin and list configuration errors. Console senders first pass through a short
 * branch that finishes give and giveall; anything it does not finish drops into the shared chain
 * that players use. Much of the state is static on MonthlyCrate: crate names, error lists, the
 * alt-address set, per-player placed-crate counters, opening locations, animation tasks and the
 * locations file. Every path of onCommand returns true.
 */
package me.PM2.AdvancedCrates.commands;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.cratesHandler.Pouch;
import me.PM2.AdvancedCrates.gui.MainMenu;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.localevents.CrateOpenEvent;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.PlayerCommand;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Bukkit calls onCommand for the registered command. The PlayerCommand base is built with the same
 * configured command name, and its run hook is left empty here.
 */
public class MCrateCommand extends PlayerCommand implements CommandExecutor {
    /**
     * Read from main_command in the default config once, when this object is created. It is final,
     * so the reload subcommand refreshes the help lists but not this name. The name is spliced
     * into usage and error texts, either as %main_command% or as a literal /name.
     */
    private final String mainCommand = (String) MonthlyCrate.defaultConfig.get("main_command");
    /**
     * Page one of the help text, from the Help_Command entry of the messages list. Each line has
     * %main_command% replaced before it is sent. The field is reassigned after a reload so that
     * edits to the messages file show up.
     */
    private List<String> help;
    /**
     * Page two of the help text, sent by help when the page number is 2 or more. It is refreshed
     * on reload like help.
     */
    private List<String> help2;
    private final MonthlyCrate instance;
    /**
     * Packet handler passed in at construction. set hands it to MonthlyCrate.CustomHolgorams when
     * building holograms, and remove uses it to build and send destroy packets for dropped preview
     * items.
     */
    private final INMSHandler handler;
    /**
     * Cache of PlayerData keyed by player UUID, which only togglemessages fills and reads. Once a
     * player's entry is stored, later toggles reuse that same object instead of asking the player
     * data manager again.
     */
    private final HashMap<UUID, PlayerData> pData = new HashMap<>();

    /**
     * Passes the configured command name to PlayerCommand and loads both help pages from the
     * messages list. The casts assume those entries are lists of strings.
     */
    public MCrateCommand(MonthlyCrate instance, INMSHandler handler) {
        super((String) MonthlyCrate.defaultConfig.get("main_command"));
        this.instance = instance;
        this.handler = handler;

        help = (List<String>) instance.getMessagesList().get("Help_Command");
        help2 = (List<String>) instance.getMessagesList().get("Help_Command2");
    }

    /**
     * Dispatches on args[0], compared ignoring case. For give, sgive and giveall, args[1] onward
     * hold the player, crate and amount. The pouch and key families shift every argument one place
     * right, because args[1] holds the action. Amounts default to 1 when they are missing or not
     * an integer.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command commander, String string, String[] args) {
        // Console-only pre-pass. It finishes give and giveall itself. list, and any other first
        // word, does not return here, so control continues into the shared chain below, where the
        // general branches test the same words again.
        if (!(sender instanceof Player)) {
            // With no arguments the console gets a plain usage list and stops. Players reach the
            // help pages further down instead.
            if (args.length < 1) {
                System.out.println("[AC] Simplified Console Commands");
                System.out.println("/" + mainCommand + " list");
                System.out.println("/" + mainCommand + " give <player> <crate>");
                System.out.println("/" + mainCommand + " sgive <player> <crate> <amount> ");
                System.out.println("/" + mainCommand + " giveall <crate>");
                System.out.println("/" + mainCommand + " pouch list");
                System.out.println("/" + mainCommand + " pouch give <player> <pouch>");
                System.out.println("/" + mainCommand + " pouch sgive <player> <pouch> <amount>");
                System.out.println("/" + mainCommand + " pouch giveall <pouch> <amount>");
                System.out.println("[AC] Simplified Console Commands");
                return true;
            }


            // The joined crate list is built in listEnd, but this branch does not return. Control
            // therefore continues to the shared chain below, where the list branch is tested
            // again.
            if (args[0].equalsIgnoreCase("list")) {
                // The names are copied into a list for indexed access. After the first name, each
                // name is joined with a comma and a space, and a period is added when at least one
                // exists: A, B, C becomes "A, B, C." With no crates only the prefix remains.
                List<String> CrateList = new ArrayList<>(MonthlyCrate.CrateNames);
                int size = CrateList.size();
                String listEnd = "[AC] Crate list: ";
                if (size > 0) {
                    listEnd += CrateList.get(0);
                }
                for (int i = 1; i < size; i++) {
                    listEnd += ", " + CrateList.get(i);
                }
                if (size > 0) {
                    listEnd += ".";
                }
            } else if (args[0].equalsIgnoreCase("give")) {


                // Console give needs at least a player and a crate, in args[1] and args[2]; the
                // amount in args[3] is optional. The Incorrect_Arguments message is used when it
                // is present and non-empty, otherwise a built-in text.
                if (args.length < 3) {
                    if (!(sender instanceof Player)) {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");


                    } else {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");

                    }
                    return true;
                } else {
                    // Bukkit.getPlayer resolves an online player by name. A null result ends the
                    // command with a console notice, so this branch only gives crates to online
                    // players.
                    Player p = null;

                    try {
                        p = Bukkit.getPlayer(args[1]);
                        if (p == null) {
                            System.out.println("[AC] Failed to give the crate, make sure the player is online!");
                            return true;
                        }
                    } catch (Exception e) {
                        System.out.println(e);
                    }

                    // The amount defaults to 1 and is taken from args[3] only when isStringInt
                    // accepts it. For example, give Steve Vote 5 gives 5, while give Steve Vote
                    // five keeps 1.
                    int num = 1;
                    if (args.length > 3) {
                        try {
                            if (MonthlyCrate.isStringInt(args[3])) {
                                num = Integer.parseInt(args[3]);
                            }
                        } catch (Exception e) {
                            if (MonthlyCrate.debug) {
                                System.out.println(e);
                            }
                        }
                    }
                    // Upper bound on the amount: anything above 9 * 256 = 2304 becomes 2304 before
                    // it is set on the stack. Every crate and pouch give variant in this class
                    // applies this same cap.
                    if (num > 9 * 256) {
                        num = 9 * 256;
                    }

                    int slot = 1;
                    // The Give_Command_Case_Sensitive config flag picks the lookup. true uses
                    // containsCrate and giveCrate with the name as typed; false uses the
                    // ignore-case helpers in the else branch.
                    if ((boolean) MonthlyCrate.defaultConfig.get("Give_Command_Case_Sensitive")) {
                        try {
                            if (MonthlyCrate.containsCrate(args[2])) {
                                // Two cases count as a misconfigured crate: giveCrate returns
                                // null, or the name appears in ErrorsOnCrates. Either one stops
                                // the give with a pointer to the errors subcommand.
                                if (MonthlyCrate.giveCrate(args[2], p) == null) {
                                    System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors once you're logged in.");
                                    return true;
                                } else if (MonthlyCrate.ErrorsOnCrates.contains(args[2])) {
                                    System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors once you're logged in.");
                                    return true;
                                } else {


                                    // giveCrate is called again here for a fresh stack, and once
                                    // more for each message below to read its display name. The
                                    // item given and the names shown therefore come from separate
                                    // calls.
                                    ItemStack crate = MonthlyCrate.giveCrate(args[2], p);


                                    crate.setAmount(num);
                                    // The stack, with its amount already set, goes to the utility
                                    // that places it for player p.
                                    Utils.addItemAndDropRestPreCrateDropEvent(p, crate);

                                    // Inside this console-only block the sender is never a Player,
                                    // so this confirmation is skipped. Only the receiving player's
                                    // Player_Gets_MCrate_Message can be sent; it fills
                                    // %crate_name% and %amount_given%.
                                    if (sender instanceof Player && instance.getMessages().get("Player_Executes_Crate_Command_Message") != null && !instance.getMessages().get("Player_Executes_Crate_Command_Message").equals("")) {
                                        Common.tell(sender, instance.getMessages().get("Player_Executes_Crate_Command_Message").replaceAll("%player%", sender.getName()).replaceAll("%crate_name%", MonthlyCrate.giveCrate(args[2], p).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                                    }
                                    if (instance.getMessages().get("Player_Gets_MCrate_Message") != null && !instance.getMessages().get("Player_Gets_MCrate_Message").equals("")) {
                                        Common.tell(p, instance.getMessages().get("Player_Gets_MCrate_Message").replaceAll("%crate_name%", MonthlyCrate.giveCrate(args[2], p).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                                    }

                                    return true;
                                }
                            } else {
                                System.out.println("[AC] That is not a valid crate name! Do /" + mainCommand + " list and try again.");
                                return true;
                            }
                        } catch (Exception e) {
                            if (MonthlyCrate.debug)
                                System.out.println(e);
                            return true;
                        }
                    } else {
                        try {
                            // Ignore-case lookup, so VOTE finds a crate named Vote. The
                            // ErrorsOnCrates check below still uses args[2] exactly as typed.
                            if (MonthlyCrate.containsCrateIgnoreCase(args[2])) {
                                if (MonthlyCrate.giveCrateIgnoreCase(args[2], p) == null) {
                                    System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors once you're logged in.");
                                    return true;
                                } else if (MonthlyCrate.ErrorsOnCrates.contains(args[2])) {
                                    System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors once you're logged in.");
                                    return true;
                                } else {
                                    ItemStack crate = MonthlyCrate.giveCrateIgnoreCase(args[2], p);
                                    crate.setAmount(num);
                                    Utils.addItemAndDropRestPreCrateDropEvent(p, crate);
                                    if (sender instanceof Player && instance.getMessages().get("Player_Executes_Crate_Command_Message") != null && !instance.getMessages().get("Player_Executes_Crate_Command_Message").equals("")) {
                                        Common.tell(sender, instance.getMessages().get("Player_Executes_Crate_Command_Message").replaceAll("%player%", sender.getName()).replaceAll("%crate_name%", MonthlyCrate.giveCrate(args[2], p).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                                    }
                                    if (instance.getMessages().get("Player_Gets_MCrate_Message") != null && !instance.getMessages().get("Player_Gets_MCrate_Message").equals("")) {
                                        Common.tell(p, instance.getMessages().get("Player_Gets_MCrate_Message").replaceAll("%crate_name%", MonthlyCrate.giveCrate(args[2], p).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                                    }
                                    return true;
                                }
                            } else {
                                System.out.println("[AC] That is not a valid crate name! Do /" + mainCommand + " list and try again.");
                                return true;
                            }
                        } catch (Exception e) {
                            if (MonthlyCrate.debug)
                                System.out.println(e);
                            return true;
                        }
                    }
                }
            } else if (args[0].equalsIgnoreCase("giveall")) {


                // Console giveall: args[1] is the crate and args[2] an optional amount. The
                // variable a holds the accepted crate name for the loop.
                int num = 1;
                String a = "";
                if (args.length < 2) {
                    if (!(sender instanceof Player)) {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                    } else {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                    }
                    return true;
                }
                // When no amount is given, reading args[2] throws and the empty catch leaves num
                // at 1. A non-integer amount also leaves 1.
                try {
                    if (MonthlyCrate.isStringInt(args[2])) {
                        num = Integer.parseInt(args[2]);
                    }
                } catch (Exception e) {
                }
                if (num > 9 * 256) {
                    num = 9 * 256;
                }
                try {
                    // Exact-case crate check. An unknown name ends the command before any player
                    // is visited.
                    if (MonthlyCrate.containsCrate(args[1])) {
                        a = args[1];
                    } else {
                        System.out.println("[AC] That is not a valid crate name! Do /" + mainCommand + " list and try again.");
                        return true;
                    }
                } catch (Exception x) {
                }
                // Visits every online player once, in the order the server returns them.
                for (Player p : Bukkit.getServer().getOnlinePlayers()) {
                    // With alts_get_giveall false, only the first online player seen from each
                    // network address receives the crate. Later players whose address is already
                    // in MonthlyCrate.ips get alt_message instead.
                    if (!((boolean) MonthlyCrate.defaultConfig.get("alts_get_giveall"))) {
                        // The key is the string form of the player's InetAddress, so two players
                        // connecting from the same address produce the same key.
                        if (MonthlyCrate.ips.contains("" + p.getAddress().getAddress())) {
                            if (instance.getMessages().get("alt_message") != null && !instance.getMessages().get("alt_message").equals("")) {
                                Common.tell(p, instance.getMessages().get("alt_message"));
                            }
                        } else {
                            if (MonthlyCrate.giveCrate(a, p) == null) {
                                System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors once logged in.");
                                return true;
                            } else if (MonthlyCrate.ErrorsOnCrates.contains(args[1])) {
                                System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors once logged in.");
                                return true;
                            } else {
                                // The address is recorded before the crate is handed out. Any
                                // later player at that address in this loop then takes the alt
                                // branch.
                                MonthlyCrate.ips.add("" + p.getAddress().getAddress());
                                ItemStack crate = MonthlyCrate.giveCrateIgnoreCase(a, p);
                                crate.setAmount(num);
                                // The stack handed over is a clone.
                                Utils.addItemAndDropRestPreCrateDropEvent(p, crate.clone());
                                if (instance.getMessages().get("Player_Gets_MCrate_Message") != null && !instance.getMessages().get("Player_Gets_MCrate_Message").equals("")) {
                                    Common.tell(p, instance.getMessages().get("Player_Gets_MCrate_Message").replaceAll("%crate_name%", MonthlyCrate.giveCrate(a, p).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                                }
                            }
                        }

                    } else {
                        // With alts allowed, every online player gets the crate, and the address
                        // set is neither checked nor filled.
                        if (MonthlyCrate.giveCrate(a, p) == null) {
                            System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors once logged in.");
                            return true;
                        } else if (MonthlyCrate.ErrorsOnCrates.contains(args[1])) {
                            System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors once logged in.");
                            return true;
                        } else {
                            ItemStack crate = MonthlyCrate.giveCrateIgnoreCase(a, p);
                            crate.setAmount(num);
                            Utils.addItemAndDropRestPreCrateDropEvent(p, crate.clone());
                            if (instance.getMessages().get("Player_Gets_MCrate_Message") != null && !instance.getMessages().get("Player_Gets_MCrate_Message").equals("")) {
                                Common.tell(p, instance.getMessages().get("Player_Gets_MCrate_Message").replaceAll("%crate_name%", MonthlyCrate.giveCrate(a, p).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                            }
                        }
                    }
                }
                // MonthlyCrate.ips is static and shared with the other giveall commands. It is
                // cleared once the loop ends so the next giveall starts from an empty set.
                MonthlyCrate.ips.clear();
                return true;
            }
        }

        // From here on the branches serve both players and the console. With no arguments, help
        // page one is shown with %main_command% filled in.
        if (args.length < 1) {
            for (String o : help) {
                Common.tell(sender, o.replace("%main_command%", mainCommand));
            }
            return true;
        }
        // Flips the message-disabled flag in the caller's PlayerData. The sender is cast to
        // Player.
        if (args[0].equalsIgnoreCase("togglemessages")) {
            // Needs both op status and the AC.ToggleMessages permission. Having only one is
            // refused, with No_Permission shown when that message is set.
            if (sender.isOp() && sender.hasPermission("AC.ToggleMessages")) {
                Player p = (Player) sender;
                PlayerData pd = null;
                // Uses the pData entry when it exists and is non-null for this UUID. Otherwise it
                // fetches the data from the player data manager and stores it, so later toggles
                // act on the same object.
                if (pData.containsKey(p.getUniqueId()) && pData.get(p.getUniqueId()) != null) {
                    pd = pData.get(p.getUniqueId());
                } else {
                    pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(p.getUniqueId().toString());
                    pData.put(p.getUniqueId(), pd);
                }
                // Toggles the flag and then reports the new state through Toggle_Messages_Message
                // with %status%, or through a fallback text. A true flag reports disabled; a false
                // flag reports enabled.
                pd.setDisabledMessages(!pd.isDisabledMessages());
                if (pd.isDisabledMessages()) {
                    if (instance.getMessages().containsKey("Toggle_Messages_Message")) {
                        sender.sendMessage(Common.colorize(instance.getMessages().get("Toggle_Messages_Message").replace("%status%", "disabled")));
                    } else p.sendMessage(Common.colorize("&eMessages disabled"));
                }else{
                    if (instance.getMessages().containsKey("Toggle_Messages_Message")) {
                        sender.sendMessage(Common.colorize(instance.getMessages().get("Toggle_Messages_Message").replace("%status%", "enabled")));
                    } else p.sendMessage(Common.colorize("&eMessages enabled"));
                }
            }else{
                if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                    Common.tell(sender, instance.getMessages().get("No_Permission"));
                }
            }

            return true;
        }
        // Help paging: help alone shows page one. help N shows page one when N is below 2 and page
        // two otherwise, so help 0 and help 1 show page one and help 3 shows page two. A
        // non-numeric page is not handled here and falls through to the branches below.
        if (args.length < 2) {
            if (args[0].equalsIgnoreCase("help")) {
                for (String o : help) {
                    Common.tell(sender, o.replace("%main_command%", mainCommand));
                }
                return true;
            }
        }else{
            if (args.length > 1 && args[0].equalsIgnoreCase("help")) {
                if (MonthlyCrate.isStringInt(args[1])) {
                    if (Integer.parseInt(args[1]) < 2) {
                        for (String o : help) {
                            Common.tell(sender, o.replace("%main_command%", mainCommand));
                        }
                        return true;
                    } else {
                        for (String o : help2) {
                            Common.tell(sender, o.replace("%main_command%", mainCommand));
                        }
                        return true;
                    }
                }
            }
        }

        // Opens the read-only reward preview of a crate. The forms are rewards <crate> for the
        // sender and rewards <player> <crate> for another online player. Crate names here must
        // match exactly.
        if (args[0].equalsIgnoreCase("rewards")) {

            // Allowed for ops, holders of AC.Rewards and the console.
            if ((sender.isOp() || sender.hasPermission("AC.Rewards") || !(sender instanceof Player))) {
                if (args.length < 2) {
                    Common.tell(sender, (" &e/" + mainCommand + " rewards &6<CrateName> &7- &fPreview the possible crate rewards."));
                    Common.tell(sender, (" &e/" + mainCommand + " rewards &6<PlayerName> <CrateName> &7- &fOpen the crate's possible rewards preview for a player."));
                    return true;
                } else if (args.length < 3 && !MonthlyCrate.CrateNames.contains(args[1])) {
                    Common.tell(sender, ("&cThere is no crate with that name (Crate names are key sensitive)."));
                    return true;
                } else {
                    // The console cannot view a preview itself, so when it gives only a crate name
                    // it is shown the player form of the command.
                    if (args.length < 3 && !(sender instanceof Player)) {
                        Common.tell(sender, (" &e/" + mainCommand + " rewards &6<PlayerName> <CrateName> &7- &fOpen the crate's possible rewards preview for a player."));
                        return true;
                    } else if (!MonthlyCrate.CrateNames.contains(args[(args.length == 2 ? 1 : 2)])) {
                        Common.tell(sender, ("&cThere is no crate with that name (Crate names are key sensitive)."));
                        return true;
                    } else {
                        Player player2 = null;
                        // With three or more arguments the preview opens for the named online
                        // player. With two it opens for the sender, who must be a Player because
                        // of the console check above.
                        if (args.length > 2) {
                            if (Bukkit.getPlayer(args[1]) != null && Bukkit.getPlayer(args[1]).isOnline()) {
                                player2 = Bukkit.getPlayer(args[1]);
                            } else {
                                Common.tell(sender, ("&e&l [AC] &cFailed to open the preview menu for " + args[1] + ", couldn't find the player!"));
                                return true;
                            }
                        } else {
                            player2 = (Player) sender;
                        }
                        // Uses the same index rule as above. A null crate ends the command
                        // quietly.
                        Crate crate = MonthlyCrate.getCratesHandler().getCrate(args[(args.length == 2 ? 1 : 2)]);
                        if (crate == null) return true;
                        // Opens only if the target's PlayerData does not flag them as already in
                        // an open menu and the crate has reward preview enabled; otherwise nothing
                        // is shown.
                        if (!(MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(player2.getUniqueId().toString()).isInOpenMenu()) && crate.isRewardPreviewEnabled()) {
                            crate.getDisplayer().openFor(player2);
                        }
                        return true;
                    }
                }
            } else {
                Common.tell(sender, ("&cSorry, You Don't Have The Correct Permissions to use This Command."));
            }
            return true;
        }

        // Gate for players only; the console skips it. Help, togglemessages, rewards and the
        // own-balance virtualkeys form are reachable without passing it. Everything after it needs
        // at least one of the listed permissions, or op.
        if (sender instanceof Player) {
            // a player's own virtual key balance
            if (args.length == 1 && args[0].equalsIgnoreCase("virtualkeys")) {
                // pd may be null. In that case no entries are added and the empty-balance line is
                // used.
                PlayerData pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(((Player) sender).getUniqueId().toString());
                List<String> message = new ArrayList<>();
                // The list starts with a header (Virtual_Key_Balance or a default) and a blank
                // line, so it has size 2 before any keys are added.
                message.add(instance.getMessages().containsKey("Virtual_Key_Balance") ? instance.getMessages().get("Virtual_Key_Balance") : "&f&lVirtual Key Balance: ");
                message.add("");
                if (pd != null) {
                    for (String keyName : pd.getKeyData().keySet()) {
                        // Only positive balances are listed; a key name stored with 0 is left out.
                        if (pd.getKeyAmount(keyName) > 0) {
                            message.add("&7 - " + keyName + ": &f&l" + pd.getKeyAmount(keyName));
                        }
                    }
                }
                // If the list still has 2 entries, no positive balance was found, so
                // No_VKeys_Found or a default line is appended.
                if (message.size() == 2) {
                    if (instance.getMessages().containsKey("No_VKeys_Found")) {
                        message.add(instance.getMessages().get("No_VKeys_Found"));
                    }else{
                        message.add("&7 No Virtual Keys Found.");
                    }
                }
                for (String s : message) {
                    Common.tell(sender, s);
                }
                return true;
            }
            // virtualkey gift is let through here because the gift branch does its own AC.Gift
            // check. Players can therefore gift without any of the admin permissions below.
            if (!(args.length > 1 && args[0].equalsIgnoreCase("virtualkey") && args[1].equalsIgnoreCase("gift"))) {
                // A player passes if they hold any one of these permissions or are op. Each
                // subcommand below still checks its own permission.
                if (!sender.hasPermission("AC") && !sender.hasPermission("AC.List") && !sender.hasPermission("AC.PouchList") && !sender.hasPermission("AC.Give") && !sender.hasPermission("AC.PouchGive") && !sender.hasPermission("AC.GiveAll") && !sender.hasPermission("AC.Reload") && !sender.hasPermission("AC.Errors") && !sender.isOp()) {
                    if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                        Common.tell(sender, instance.getMessages().get("No_Permission"));
                    }
                    return true;
                }
            }
        }

        // Opens the configuration GUI for the sender, who is cast to Player. Needs op or
        // AC.Config.
        if (args[0].equalsIgnoreCase("config")) {
            if (sender.isOp() || sender.hasPermission("AC.Config")) {
                new MainMenu(MonthlyCrate.getInstance(), (Player) sender, null, "").open();
            }else{
                if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                    Common.tell(sender, instance.getMessages().get("No_Permission"));
                }
            }

            return true;
        }

        // Shows another player's virtual key balance, as virtualkeys <player>. If
        // VirtualKeys_Enabled is false, only ops and holders of AC.Give are told the feature is
        // disabled; other senders get no reply.
        if (args[0].equalsIgnoreCase("virtualkeys")) {
            if (!((boolean) MonthlyCrate.defaultConfig.get("VirtualKeys_Enabled"))) {
                if (sender.isOp() || sender.hasPermission("AC.Give")) {
                    Common.tell(sender, "&cThis feature is disabled in config.yml");
                }
                return true;
            }
            if (args.length > 1) {
                PlayerData pd;
                // Players need op or AC.VGive to look up someone else's balance; the console needs
                // nothing.
                if (sender instanceof Player && !sender.isOp() && !sender.hasPermission("AC.VGive")) {
                    Common.tell(sender, ("&cSorry, You Don't Have The Correct Permissions to use This Command."));
                    return true;
                }
                OfflinePlayer op = null;
                try {
                    // getOfflinePlayer resolves the name even when the player is offline, so the
                    // balance comes from stored data.
                    op = Bukkit.getOfflinePlayer(args[1]);
                    if (op == null) {
                        Common.tell(sender, ("&e&l [AC] &cFailed to find the player!"));
                        return true;
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }
                // The listing below follows the same header, blank line and size-2 rule as the
                // own-balance form.
                pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(op.getUniqueId().toString());
                List<String> message = new ArrayList<>();
                message.add("&f&l" + op.getName() + "'s Virtual Key Balance: ");
                message.add("");
                if (pd != null) {
                    for (String keyName : pd.getKeyData().keySet()) {
                        if (pd.getKeyAmount(keyName) > 0) {
                            message.add("&7 - " + keyName + ": &f&l" + pd.getKeyAmount(keyName));
                        }
                    }
                }
                if (message.size() == 2) {
                    if (instance.getMessages().containsKey("No_VKeys_Found")) {
                        message.add(instance.getMessages().get("No_VKeys_Found"));
                    }else{
                        message.add("&7 No Virtual Keys Found.");
                    }
                }
                for (String s : message) {
                    Common.tell(sender, s);
                }
            }
        } else if (args[0].equalsIgnoreCase("list")) {
            // Needs op or AC.List.
            if (!sender.isOp() && !sender.hasPermission("AC.List")) {
                if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                    Common.tell(sender, instance.getMessages().get("No_Permission"));
                }
                return true;
            }
            // Uses the same joining rule as the console list: names separated by a comma and a
            // space with a closing period, or just the prefix when there are no crates.
            List<String> CrateList = new ArrayList<>(MonthlyCrate.CrateNames);
            int size = CrateList.size();
            String listEnd = "&d&l [AC] &5Crate list: &f";
            if (size > 0) {
                listEnd += CrateList.get(0);
            }
            for (int i = 1; i < size; i++) {
                listEnd += ", " + CrateList.get(i);
            }
            if (size > 0) {
                listEnd += ".";
            }
            Common.tell(sender, listEnd);
            return true;
        } else if (args[0].equalsIgnoreCase("pouch") && args.length == 1) {
            Common.tell(sender, " &d/" + mainCommand + " pouch list &7- &fLists all Available Pouches.");
            Common.tell(sender, " &d/" + mainCommand + " pouch give &a<player> &a<pouch> &3<amount> &7- &fGives a Player the Specified Pouch.");
            Common.tell(sender, " &d/" + mainCommand + " pouch sgive &a<player> &a<pouch> &3<amount> &7- &fSilent Pouch Give (Doesn't send a message of receiving a pouch)");
            Common.tell(sender, " &d/" + mainCommand + " pouch giveall &a<pouch> &3<amount> &7- &fGives Everybody on the Server a Specified Pouch.");
            return true;
        } else if (args[0].equalsIgnoreCase("pouch") && args[1].equalsIgnoreCase("list")) {
            // Needs op or AC.PouchList. The names come from MonthlyCrate.returnPouch and are
            // joined like the crate list.
            if (!sender.isOp() && !sender.hasPermission("AC.PouchList")) {
                if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                    Common.tell(sender, instance.getMessages().get("No_Permission"));
                }
                return true;
            }
            List<String> CrateList = MonthlyCrate.returnPouch();
            int size = CrateList.size();
            String listEnd = "&d&l [AC] &5Pouch list: &f";
            if (size > 0) {
                listEnd += CrateList.get(0);
            }
            for (int i = 1; i < size; i++) {
                listEnd += ", " + CrateList.get(i);
            }
            if (size > 0) {
                listEnd += ".";
            }
            Common.tell(sender, listEnd);
            return true;

        } else if (args[0].equalsIgnoreCase("pouch") && args[1].equalsIgnoreCase("giveall")) {

            int num = 1;
            String a = "";
            if (args.length < 3) {
                if (!(sender instanceof Player)) {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                } else {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                }
                return true;
            } else {
                // The amount comes from args[3]. When it is absent, the read throws, the empty
                // catch runs and num stays 1.
                try {
                    if (MonthlyCrate.isStringInt(args[3])) {
                        num = Integer.parseInt(args[3]);
                    }
                } catch (Exception e) {
                }
                if (num > 9 * 256) {
                    num = 9 * 256;
                }
                try {
                    // Pouch names are checked with containsPouch, in the case typed.
                    if (MonthlyCrate.containsPouch(args[2])) {
                        a = args[2];
                    } else {
                        if (!(sender instanceof Player)) {
                            System.out.println("[AC] That is not a valid pouch name! Do /" + mainCommand + " pouch list and try again.");
                        } else Common.tell(sender, "&d&l [AC] &cThat is not a valid pouch name! Do &d/" + mainCommand + " &cpouch list and try again.");
                        return true;
                    }
                } catch (Exception x) {
                }


                // Uses the same per-address alt filtering as the crate giveall, through the shared
                // MonthlyCrate.ips set.
                for (Player p : Bukkit.getServer().getOnlinePlayers()) {
                    if (!((boolean) MonthlyCrate.defaultConfig.get("alts_get_giveall"))) {
                        if (MonthlyCrate.ips.contains("" + p.getAddress().getAddress())) {
                            if (instance.getMessages().get("alt_message") != null && !instance.getMessages().get("alt_message").equals("")) {
                                Common.tell(p, instance.getMessages().get("alt_message"));
                            }
                        } else {
                            // A null from givePouch, or the pouch name appearing in
                            // ErrorsOnCrates, stops the whole loop with the errors hint. Players
                            // already visited keep what they received.
                            if (MonthlyCrate.givePouch(a, p) == null) {
                                if (!(sender instanceof Player)) {
                                    System.out.println("[AC] The pouch is not configured properly, please do /" + mainCommand + " errors once logged in.");
                                } else Common.tell(sender, "&d&l [AC] &cThe pouch is not configured properly, please do &d/" + mainCommand + " &cerrors.");
                                return true;
                            } else if (MonthlyCrate.ErrorsOnCrates.contains(args[2])) {
                                if (!(sender instanceof Player)) {
                                    System.out.println("[AC] The pouch is not configured properly, please do /" + mainCommand + " errors once logged in.");
                                } else Common.tell(sender, "&d&l [AC] &cThe pouch is not configured properly, please do &d/" + mainCommand + " &cerrors.");
                                return true;
                            } else {
                                // The address is recorded before the pouch is given, so later
                                // players at that address are skipped.
                                MonthlyCrate.ips.add("" + p.getAddress().getAddress());
                                ItemStack crate = MonthlyCrate.givePouch(a, p);
                                crate.setAmount(num);
                                Utils.addItemAndDropRestPreCrateDropEvent(p, crate);

                                // Player_Gets_Pouch_Message can use either %pouch_name% or
                                // %crate_name%. Both are filled with the pouch's display name,
                                // along with %amount_given%.
                                if (instance.getMessages().get("Player_Gets_Pouch_Message") != null && !instance.getMessages().get("Player_Gets_Pouch_Message").equals("")) {
                                    Common.tell(p, instance.getMessages().get("Player_Gets_Pouch_Message").replaceAll("%pouch_name%",
                                            MonthlyCrate.givePouch(a, p).getItemMeta().getDisplayName()).replaceAll("%crate_name%", MonthlyCrate.givePouch(a, p).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                                }
                            }
                        }
                    } else {
                        if (MonthlyCrate.givePouch(a, p) == null) {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] The pouch is not configured properly, please do /" + mainCommand + " errors once logged in.");
                            } else Common.tell(sender, "&d&l [AC] &cThe pouch is not configured properly, please do &d/" + mainCommand + " &cerrors.");
                            return true;
                        } else if (MonthlyCrate.ErrorsOnCrates.contains(args[2])) {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] The pouch is not configured properly, please do /" + mainCommand + " errors once logged in.");
                            } else Common.tell(sender, "&d&l [AC] &cThe pouch is not configured properly, please do &d/" + mainCommand + " &cerrors.");
                            return true;
                        } else {
                            ItemStack crate = MonthlyCrate.givePouch(a, p);
                            crate.setAmount(num);
                            Utils.addItemAndDropRestPreCrateDropEvent(p, crate);
                            if (instance.getMessages().get("Player_Gets_Pouch_Message") != null && !instance.getMessages().get("Player_Gets_Pouch_Message").equals("")) {
                                Common.tell(p, instance.getMessages().get("Player_Gets_Pouch_Message").replaceAll("%pouch_name%",
                                        MonthlyCrate.givePouch(a, p).getItemMeta().getDisplayName()).replaceAll("%crate_name%", MonthlyCrate.givePouch(a, p).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                            }
                        }
                    }
                }
                // Empties the shared address set after the loop so the next giveall is not
                // affected.
                MonthlyCrate.ips.clear();
            }
            return true;
        } else if (args[0].equalsIgnoreCase("give")) {
            if (!sender.isOp() && !sender.hasPermission("AC.Give")) {
                if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                    Common.tell(sender, instance.getMessages().get("No_Permission"));
                }
                return true;
            }
            // Needs a player and a crate, so at least three arguments.
            if (args.length < 3) {
                if (!(sender instanceof Player)) {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                } else {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                }
                return true;
            } else {
                Player p2 = null;
                try {
                    p2 = Bukkit.getPlayer(args[1]);
                    if (p2 == null) {
                        if (!(sender instanceof Player)) {
                            System.out.println("[AC] Failed to give the crate, make sure the player is online!");
                        } else Common.tell(sender, "&d&l [AC] &cFailed to give the crate, make sure the player is online!");
                        return true;
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }

                // The amount comes from args[3] when it is an integer, otherwise it is 1. It is
                // capped at 2304 below.
                int num = 1;
                if (args.length > 3) {
                    try {
                        if (MonthlyCrate.isStringInt(args[3])) {
                            num = Integer.parseInt(args[3]);
                        }
                    } catch (Exception e) {
                        if (MonthlyCrate.debug) {
                            System.out.println(e);
                        }
                    }
                }
                if (num > 9 * 256) {
                    num = 9 * 256;
                }

                try {
                    if (MonthlyCrate.containsCrate(args[2])) {
                        // A null item, or a name listed in ErrorsOnCrates, is treated as
                        // misconfigured. The sender gets the notice on the console or in chat.
                        if (MonthlyCrate.giveCrate(args[2], p2) == null) {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors.");
                                return true;
                            } else {
                                Common.tell(sender, "&d&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors.");
                                return true;
                            }
                        } else if (MonthlyCrate.ErrorsOnCrates.contains(args[2])) {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors.");
                                return true;
                            } else {
                                Common.tell(sender, "&d&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors.");
                                return true;
                            }
                        } else {
                            // The item goes to p2. The giver is confirmed with
                            // Player_Executes_Crate_Command_Message, where %player% is the
                            // sender's name, and the receiver gets Player_Gets_MCrate_Message.
                            // Each message is sent only when it is set and non-empty.
                            ItemStack crate = MonthlyCrate.giveCrate(args[2], p2);


                            crate.setAmount(num);
                            Utils.addItemAndDropRestPreCrateDropEvent(p2, crate);
                            if (sender instanceof Player && instance.getMessages().get("Player_Executes_Crate_Command_Message") != null && !instance.getMessages().get("Player_Executes_Crate_Command_Message").equals("")) {
                                Common.tell(sender, instance.getMessages().get("Player_Executes_Crate_Command_Message").replaceAll("%player%", sender.getName()).replaceAll("%crate_name%", MonthlyCrate.giveCrate(args[2], p2).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                            }
                            if (instance.getMessages().get("Player_Gets_MCrate_Message") != null && !instance.getMessages().get("Player_Gets_MCrate_Message").equals("")) {
                                Common.tell(p2, instance.getMessages().get("Player_Gets_MCrate_Message").replaceAll("%crate_name%", MonthlyCrate.giveCrate(args[2], p2).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                            }

                            return true;
                        }
                    } else {
                        // Unknown crate name: the sender is pointed to the list subcommand.
                        sender.sendMessage(Common.colorize("&d&l [AC] &cThat is not a valid crate name! Do &d/" + mainCommand + " &clist and try again."));
                        return true;
                    }
                } catch (Exception e) {
                    if (MonthlyCrate.debug)
                        System.out.println(e);
                    return true;
                }
            }
        } else if (args[0].equalsIgnoreCase("sgive")) {
            if (!sender.isOp() && !sender.hasPermission("AC.Give")) {
                if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                    Common.tell(sender, instance.getMessages().get("No_Permission"));
                }
                return true;
            }
            if (args.length < 3) {
                if (!(sender instanceof Player)) {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                } else {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                }
                return true;
            } else {
                Player p2 = null;
                try {
                    p2 = Bukkit.getPlayer(args[1]);
                    if (p2 == null) {
                        if (!(sender instanceof Player)) {
                            System.out.println("[AC] Failed to give the crate, make sure the player is online!");
                        } else Common.tell(sender, "&d&l [AC] &cFailed to give the crate, make sure the player is online!");
                        return true;
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }

                int num = 1;
                if (args.length > 3) {
                    try {
                        if (MonthlyCrate.isStringInt(args[3])) {
                            num = Integer.parseInt(args[3]);
                        }
                    } catch (Exception e) {
                        if (MonthlyCrate.debug) {
                            System.out.println(e);
                        }
                    }
                }
                if (num > 9 * 256) {
                    num = 9 * 256;
                }

                try {
                    if (MonthlyCrate.containsCrate(args[2])) {
                        if (MonthlyCrate.giveCrate(args[2], p2) == null) {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors.");
                                return true;
                            } else {
                                Common.tell(sender, "&d&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors.");
                                return true;
                            }
                        } else if (MonthlyCrate.ErrorsOnCrates.contains(args[2])) {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors.");
                                return true;
                            } else {
                                Common.tell(sender, "&d&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors.");
                                return true;
                            }
                        } else {
                            // Only the item is delivered; this branch sends no message.
                            ItemStack crate = MonthlyCrate.giveCrate(args[2], p2);
                            crate.setAmount(num);
                            Utils.addItemAndDropRestPreCrateDropEvent(p2, crate);
                            return true;
                        }
                    } else {
                        if (!(sender instanceof Player)) {
                            System.out.println("[AC] That is not a valid crate name! Do /" + mainCommand + " list and try again.");
                        } else Common.tell(sender, "&d&l [AC] &cThat is not a valid crate name! Do &d/" + mainCommand + " &clist and try again.");
                        return true;
                    }
                } catch (Exception e) {
                    if (MonthlyCrate.debug)
                        System.out.println(e);
                    return true;
                }
            }
        } else if (args[0].equalsIgnoreCase("pouch") && args[1].equalsIgnoreCase("give")) {
            if (!sender.isOp() && !sender.hasPermission("AC.PouchGive")) {
                if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                    Common.tell(sender, instance.getMessages().get("No_Permission"));
                }
                return true;
            }
            // Four arguments are required: pouch, give, the player and the pouch name.
            if (args.length < 4) {
                if (!(sender instanceof Player)) {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                } else {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                }
                return true;
            } else {
                Player p2 = null;
                try {
                    p2 = Bukkit.getPlayer(args[2]);
                    if (p2 == null) {
                        if (!(sender instanceof Player)) {
                            System.out.println("[AC] Failed to give the pouch, make sure the player is online!");
                        } else Common.tell(sender, "&d&l [AC] &cFailed to give the pouch, make sure the player is online!");
                        return true;
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }

                int num = 1;
                if (args.length > 4) {
                    try {
                        if (MonthlyCrate.isStringInt(args[4])) {
                            num = Integer.parseInt(args[4]);
                        }
                    } catch (Exception e) {
                        if (MonthlyCrate.debug) {
                            System.out.println(e);
                        }
                    }
                }
                if (num > 9 * 256) {
                    num = 9 * 256;
                }

                int slot = 1;
                // The config flag picks the helper pair. When Give_Command_Case_Sensitive is true
                // this branch uses containsPouchIgnoreCase and givePouchIgnoreCase; when it is
                // false it uses containsPouch and givePouch.
                if ((boolean) MonthlyCrate.defaultConfig.get("Give_Command_Case_Sensitive")) {
                    try {
                        if (MonthlyCrate.containsPouchIgnoreCase(args[3])) {
                            if (MonthlyCrate.givePouchIgnoreCase(args[3], p2) == null) {
                                if (!(sender instanceof Player)) {
                                    System.out.println("[AC] The pouch is not configured properly, please do /" + mainCommand + " errors.");
                                    return true;
                                } else {
                                    Common.tell(sender, "&d&l [AC] &cThe pouch is not configured properly, please do /" + mainCommand + " errors.");
                                    return true;
                                }
                            } else if (MonthlyCrate.ErrorsOnCrates.contains(args[3])) {
                                if (!(sender instanceof Player)) {
                                    System.out.println("[AC] The pouch is not configured properly, please do /" + mainCommand + " errors.");
                                    return true;
                                } else {
                                    Common.tell(sender, "&d&l [AC] &cThe pouch is not configured properly, please do /" + mainCommand + " errors.");
                                    return true;
                                }
                            } else {
                                ItemStack crate = MonthlyCrate.givePouchIgnoreCase(args[3], p2);


                                crate.setAmount(num);
                                Utils.addItemAndDropRestPreCrateDropEvent(p2, crate);
                                // The sender always gets a "Given N pouches" confirmation here.
                                // The receiver's message is sent only when
                                // Player_Gets_Pouch_Message is set.
                                Common.tell(sender, "&e&l [AC] &eGiven " + num + " pouches to " + p2.getName() + "!");
                                if (instance.getMessages().get("Player_Gets_Pouch_Message") != null && !instance.getMessages().get("Player_Gets_Pouch_Message").equals("")) {
                                    Common.tell(p2, instance.getMessages().get("Player_Gets_Pouch_Message").replaceAll("%pouch_name%", MonthlyCrate.givePouch(args[3], p2).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                                }

                                return true;
                            }
                        } else {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] That is not a valid pouch name! Do /" + mainCommand + " pouch list and try again.");
                            } else Common.tell(sender, "&d&l [AC] &cThat is not a valid pouch name! Do &d/" + mainCommand + " &cpouch list and try again.");
                            return true;
                        }
                    } catch (Exception e) {
                        if (MonthlyCrate.debug)
                            System.out.println(e);
                        return true;
                    }
                } else {
                    try {
                        if (MonthlyCrate.containsPouch(args[3])) {
                            if (MonthlyCrate.givePouch(args[3], p2) == null) {
                                if (!(sender instanceof Player)) {
                                    System.out.println("[AC] The pouch is not configured properly, please do /" + mainCommand + " errors.");
                                    return true;
                                } else {
                                    Common.tell(sender, "&d&l [AC] &cThe pouch is not configured properly, please do /" + mainCommand + " errors.");
                                    return true;
                                }
                            } else if (MonthlyCrate.ErrorsOnCrates.contains(args[3])) {
                                if (!(sender instanceof Player)) {
                                    System.out.println("[AC] The pouch is not configured properly, please do /" + mainCommand + " errors.");
                                    return true;
                                } else {
                                    Common.tell(sender, "&d&l [AC] &cThe pouch is not configured properly, please do /" + mainCommand + " errors.");
                                    return true;
                                }
                            } else {
                                ItemStack crate = MonthlyCrate.givePouch(args[3], p2);


                                crate.setAmount(num);
                                Utils.addItemAndDropRestPreCrateDropEvent(p2, crate);
                                Common.tell(sender, "&e&l [AC] &eGiven " + num + " pouches to " + p2.getName() + "!");
                                if (instance.getMessages().get("Player_Gets_Pouch_Message") != null && !instance.getMessages().get("Player_Gets_Pouch_Message").equals("")) {
                                    Common.tell(p2, instance.getMessages().get("Player_Gets_Pouch_Message").replaceAll("%pouch_name%", MonthlyCrate.givePouch(args[3], p2).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                                }

                                return true;
                            }
                        } else {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] That is not a valid pouch name! Do /" + mainCommand + " pouch list and try again.");
                            } else Common.tell(sender, "&d&l [AC] &cThat is not a valid pouch name! Do &d/" + mainCommand + " &cpouch list and try again.");
                            return true;
                        }
                    } catch (Exception e) {
                        if (MonthlyCrate.debug)
                            System.out.println(e);
                        return true;
                    }
                }
            }
        } else if (args[0].equalsIgnoreCase("pouch") && args[1].equalsIgnoreCase("sgive")) {
            if (!sender.isOp() && !sender.hasPermission("AC.PouchGive")) {
                if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                    Common.tell(sender, instance.getMessages().get("No_Permission"));
                }
                return true;
            }
            if (args.length < 4) {
                if (!(sender instanceof Player)) {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                } else {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                }
                return true;
            } else {
                Player p2 = null;
                try {
                    p2 = Bukkit.getPlayer(args[2]);
                    if (p2 == null) {
                        if (!(sender instanceof Player)) {
                            System.out.println("[AC] Failed to give the pouch, make sure the player is online!");
                        } else Common.tell(sender, "&d&l [AC] &cFailed to give the pouch, make sure the player is online!");
                        return true;
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }

                int num = 1;
                if (args.length > 4) {
                    try {
                        if (MonthlyCrate.isStringInt(args[4])) {
                            num = Integer.parseInt(args[4]);
                        }
                    } catch (Exception e) {
                        if (MonthlyCrate.debug) {
                            System.out.println(e);
                        }
                    }
                }
                if (num > 9 * 256) {
                    num = 9 * 256;
                }

                try {
                    if (MonthlyCrate.containsPouch(args[3])) {
                        if (MonthlyCrate.givePouch(args[3], p2) == null) {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] The pouch is not configured properly, please do /" + mainCommand + " errors.");
                                return true;
                            } else {
                                Common.tell(sender, "&d&l [AC] &cThe pouch is not configured properly, please do /" + mainCommand + " errors.");
                                return true;
                            }
                        } else if (MonthlyCrate.ErrorsOnCrates.contains(args[3])) {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] The pouch is not configured properly, please do /" + mainCommand + " errors.");
                                return true;
                            } else {
                                Common.tell(sender, "&d&l [AC] &cThe pouch is not configured properly, please do /" + mainCommand + " errors.");
                                return true;
                            }
                        } else {
                            ItemStack crate = MonthlyCrate.givePouch(args[3], p2);
                            crate.setAmount(num);
                            Utils.addItemAndDropRestPreCrateDropEvent(p2, crate);
                            return true;
                        }
                    } else {
                        if (!(sender instanceof Player)) {
                            System.out.println("[AC] That is not a valid pouch name! Do /" + mainCommand + " pouch list and try again.");
                        } else Common.tell(sender, "&d&l [AC] &cThat is not a valid pouch name! Do &d/" + mainCommand + " &cpouch list and try again.");
                        return true;
                    }
                } catch (Exception e) {
                    if (MonthlyCrate.debug)
                        System.out.println(e);
                    return true;
                }
            }
        } else if (args[0].equalsIgnoreCase("giveall")) {
            if (!sender.isOp() && !sender.hasPermission("AC.GiveAll") && !sender.hasPermission("AC.Give")) {
                if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                    Common.tell(sender, instance.getMessages().get("No_Permission"));
                }
                return true;
            }
            int num = 1;
            String a = "";
            if (args.length < 2) {
                if (!(sender instanceof Player)) {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                } else {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                }
                return true;
            }
            // The amount comes from args[2]. When it is absent, the read throws into the empty
            // catch and num stays 1; the value is then capped at 2304.
            try {
                if (MonthlyCrate.isStringInt(args[2])) {
                    num = Integer.parseInt(args[2]);
                }
            } catch (Exception e) {
            }
            if (num > 9 * 256) {
                num = 9 * 256;
            }
            try {
                if (MonthlyCrate.containsCrate(args[1])) {
                    a = args[1];
                } else {
                    if (!(sender instanceof Player)) {
                        System.out.println("[AC] That is not a valid crate name! Do /" + mainCommand + " list and try again.");
                    } else Common.tell(sender, "&d&l [AC] &cThat is not a valid crate name! Do &d/" + mainCommand + " &clist and try again.");
                    return true;
                }
            } catch (Exception x) {
            }
            // Per-address alt filtering as in the other giveall branches. A misconfigured crate
            // stops the loop at the first player who would receive it.
            for (Player p2 : Bukkit.getServer().getOnlinePlayers()) {
                if (!((boolean) MonthlyCrate.defaultConfig.get("alts_get_giveall"))) {
                    if (MonthlyCrate.ips.contains("" + p2.getAddress().getAddress())) {
                        if (instance.getMessages().get("alt_message") != null && !instance.getMessages().get("alt_message").equals("")) {
                            Common.tell(p2, instance.getMessages().get("alt_message"));
                        }
                    } else {
                        if (MonthlyCrate.giveCrate(a, p2) == null) {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors.");
                            } else Common.tell(sender, "&d&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors.");
                            return true;
                        } else if (MonthlyCrate.ErrorsOnCrates.contains(args[1])) {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors.");
                            } else Common.tell(sender, "&d&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors.");
                            return true;
                        } else {
                            // The address is recorded before giving, so later players at the same
                            // address take the alt_message path.
                            MonthlyCrate.ips.add("" + p2.getAddress().getAddress());
                            ItemStack crate = MonthlyCrate.giveCrate(args[1], p2);
                            crate.setAmount(num);
                            Utils.addItemAndDropRestPreCrateDropEvent(p2, crate);
                            if (instance.getMessages().get("Player_Gets_MCrate_Message") != null && !instance.getMessages().get("Player_Gets_MCrate_Message").equals("")) {
                                Common.tell(p2, instance.getMessages().get("Player_Gets_MCrate_Message").replaceAll("%crate_name%", MonthlyCrate.giveCrate(args[1], p2).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                            }
                        }
                    }
                } else {
                    if (MonthlyCrate.giveCrate(a, p2) == null) {
                        if (!(sender instanceof Player)) {
                            System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors.");
                        } else Common.tell(sender, "&d&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors.");
                        return true;
                    } else if (MonthlyCrate.ErrorsOnCrates.contains(args[1])) {
                        if (!(sender instanceof Player)) {
                            System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors.");
                        } else Common.tell(sender, "&d&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors.");
                        return true;
                    } else {
                        ItemStack crate = MonthlyCrate.giveCrate(args[1], p2);
                        crate.setAmount(num);
                        Utils.addItemAndDropRestPreCrateDropEvent(p2, crate);
                        if (instance.getMessages().get("Player_Gets_MCrate_Message") != null && !instance.getMessages().get("Player_Gets_MCrate_Message").equals("")) {
                            Common.tell(p2, instance.getMessages().get("Player_Gets_MCrate_Message").replaceAll("%crate_name%", MonthlyCrate.giveCrate(args[1], p2).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                        }
                    }
                }
            }
            // Clears the shared address set for the next giveall.
            MonthlyCrate.ips.clear();
            return true;

        } else if (args[0].equalsIgnoreCase("reload")) {
            // reload needs op or AC.Reload.
            if (!sender.isOp() && !sender.hasPermission("AC.Reload")) {
                if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                    Common.tell(sender, instance.getMessages().get("No_Permission"));
                }
                return true;
            }
            instance.reload();
            // The help pages are fields loaded at construction, so they are read again after the
            // plugin reloads; otherwise they would keep the old text.
            help = (List<String>) instance.getMessagesList().get("Help_Command");
            help2 = (List<String>) instance.getMessagesList().get("Help_Command2");
            // Players get Reload_Message, or a default, in chat; the console gets it printed.
            if (sender instanceof Player) {
                if (instance.getMessages().get("Reload_Message") != null && !instance.getMessages().get("Reload_Message").equals("")) {
                    Common.tell(sender, instance.getMessages().get("Reload_Message"));
                } else Common.tell(sender, "&f[AC] Plugin has been reloaded successfully");
            } else {
                if (instance.getMessages().get("Reload_Message") != null && !instance.getMessages().get("Reload_Message").equals("")) {
                    System.out.println(instance.getMessages().get("Reload_Message"));
                } else System.out.println("[AC] Plugin has been reloaded successfully");
            }
        } else if (args[0].equalsIgnoreCase("errors")) {
            // errors needs op or AC.Errors. It lists every entry of MonthlyCrate.Errors between
            // two headers; the Round size check and the Pyramid radius check in open add entries
            // to this list.
            if (!sender.isOp() && !sender.hasPermission("AC.Errors")) {
                if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                    Common.tell(sender, instance.getMessages().get("No_Permission"));
                }
                return true;
            }
            List<String> ErrorList = MonthlyCrate.Errors;
            Common.tell(sender, "&d&l [AC] &5 Errors");
            Common.tell(sender, "");
            for (int i = 0; i < ErrorList.size(); i++) {
                Common.tell(sender, "&f" + ErrorList.get(i));
            }
            Common.tell(sender, "");
            Common.tell(sender, "&d&l [AC] &5 Errors");
        }
        // A new if chain starts here. Branches of the chain above that end without returning, such
        // as reload, errors and virtualkeys, are tested again here; they match none of these words
        // and reach the final return.
        if (args[0].equalsIgnoreCase("open")) {
            if (sender instanceof Player) {
                // Players need op or AC.Open. The console may open crates for any online player.
                if (!sender.isOp() && !sender.hasPermission("AC.Open")) {
                    if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                        Common.tell(sender, instance.getMessages().get("No_Permission"));
                    }
                    return true;
                }
            }
            // open <player> <name>: the name is tried first as a crate and then as a pouch.
            if (args.length < 3) {
                if (!(sender instanceof Player)) {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                } else {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                }
                return true;
            } else if (Bukkit.getPlayer(args[1]) != null && Bukkit.getPlayer(args[1]).isOnline()) {
                Player pl = Bukkit.getPlayer(args[1]);
                Location Location;
                // The crate position is the block the target player is looking at, within 5
                // blocks. When Utils.isVersionOld is true, getTargetBlock with a null set is used;
                // otherwise getTargetBlockExact is used.
                if (Utils.isVersionOld()) {
                    Location = pl.getTargetBlock((Set<Material>) null, 5).getLocation();
                } else {
                    try {
                        Location = pl.getTargetBlockExact(5).getLocation();
                    } catch (Exception e) {
                        // getTargetBlockExact returns null when no block is in reach. The call to
                        // getLocation then throws, and this catch falls back to getTargetBlock.
                        Location = pl.getTargetBlock((Set<Material>) null, 5).getLocation();
                    }
                }
                // The name is kept as typed. It is used for openCrate, the messages and the error
                // paths, while the lookup below ignores case.
                String CrateName2 = args[2];
                Crate selectedCrate = null;
                // Case-insensitive match. If two crates match, the last one wins. If none match,
                // the crate part below is skipped and the pouch lookup at the end handles it.
                for (Crate c2 : MonthlyCrate.getCratesHandler().getCratesSet()) {
                    if (c2.getName().equalsIgnoreCase(CrateName2)) {
                        selectedCrate = c2;
                    }
                }
                // The animation setup below runs only when a crate matched. A null selectedCrate
                // skips straight to the pouch lookup.
                if (selectedCrate != null) {
                // NoAnimation crates open at once, and so do crates with shift-insta-open while
                // the player is sneaking. This path skips the placement limit, the radius check
                // and the counters.
                if (selectedCrate.getAnimation().equalsIgnoreCase("NoAnimation") || (pl.isSneaking() && selectedCrate.isShiftInstaOpen())) {
                    // openCrate receives a null location on this path, not the target block.
                    MonthlyCrate.openCrate(null, pl, CrateName2);
                    return true;
                } else if (!selectedCrate.getAnimation().equalsIgnoreCase("noAnimation")) {
                    // The first time, this player's placed-crate counter starts at 0.
                    if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) == null) {
                        MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), 0);
                    }
                    // Refuses when the count is at or above MonthlyCrates_Player_Limit, since
                    // count > limit - 1 equals count >= limit. With a limit of 2, a player with 2
                    // crates running is refused, and one with 1 may open another.
                    // {opening_crates_now} in the message is matched literally through the escaped
                    // braces.
                    if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) > (((int) MonthlyCrate.defaultConfig.get("MonthlyCrates_Player_Limit")) - 1)) {
                        if (instance.getMessages().get("MonthlyCrate_Player_Limit_Message") != null && !instance.getMessages().get("MonthlyCrate_Player_Limit_Message").equals("")) {
                            Common.tell(pl, instance.getMessages().get("MonthlyCrate_Player_Limit_Message").replaceAll("\\{opening_crates_now\\}", MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()).toString()));
                        }
                        return true;
                    }
                    // The check and the registration both use the target block shifted by (-0.2,
                    // 0, 0.7). When GetRadius returns true, the opening is rejected with
                    // Crate_Radius_Message, which accepts {crate_name}, %player%, %player_name%
                    // and {player_name}.
                    if (MonthlyCrate.GetRadius(Location.clone().add(-0.2, 0, .7))) {
                        if (instance.getMessages().get("Crate_Radius_Message") != null && !instance.getMessages().get("Crate_Radius_Message").equals("")) {
                            Common.tell(pl, instance.getMessages().get("Crate_Radius_Message").replaceAll("\\{crate_name\\}", CrateName2).replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                        }
                        return true;
                    } else {
                        // On success the shifted location joins CratesLocations, and the player's
                        // counter goes up by one. The player is also added once to
                        // PlayersOpeningCrate.
                        MonthlyCrate.CratesLocations.add(Location.clone().add(-0.2, 0, .7));
                        MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) + 1);
                        if (!MonthlyCrate.PlayersOpeningCrate.contains(pl)) {
                            MonthlyCrate.PlayersOpeningCrate.add(pl);
                        }
                    }
                }
                // The crate's messages go to the command sender, not to the opening player, with
                // the player-name placeholders filled in.
                List<String> mts = selectedCrate.getMessagesToPlayer();
                if (mts != null) {
                    for (int j = 0; j < mts.size(); j++) {
                        Common.tell(sender, mts.get(j).replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                    }
                }
                // An empty set that is handed to the Round and Round2 animations.
                Set chunksToLoad = new HashSet<>();

                // GlobalCratesOpening goes up for every animated crate that gets this far.
                if (!selectedCrate.getAnimation().equalsIgnoreCase("noAnimation")) {
                    MonthlyCrate.GlobalCratesOpening++;
                }
                // The target block is stored as the player's latest crate location before any
                // animation starts.
                MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString()).setLatestOpenCrateLocation(Location);
                final Crate crate = selectedCrate;
                // Each animation branch below follows the same pattern. First the crate's place
                // commands run as the console, with %player%, %player_name% and {player_name}
                // filled; then the animation starts. Animation names are compared ignoring case,
                // and the first matching branch wins.
                if (selectedCrate.getAnimation().equalsIgnoreCase("Round")) {
                    int size = crate.getSize();
                    // Round crates must have a size from 0 to 10. A size outside that range is
                    // recorded as an error and the crate does not open. The placement counters
                    // above are rolled back.
                    if (size < 0) {
                        MonthlyCrate.ErrorsOnCrates.add(CrateName2);
                        if (pl.isOp()) {
                            Common.tell(pl, "&d&l [AC] &cThe crate is not configured properly, please do /" + (String) MonthlyCrate.defaultConfig.get("main_command") + " errors.");
                        }
                        MonthlyCrate.Errors.add("The size of the crate is set to be lower than allowed, please set it to be within the allowed range (0-10). Path: " + CrateName2 + ".Size");
                        MonthlyCrate.releaseCrateOpening(pl, Location);
                        return true;
                    } else if (size > 10) {
                        MonthlyCrate.ErrorsOnCrates.add(CrateName2);
                        if (pl.isOp()) {
                            Common.tell(pl, "&d&l [AC] &cThe crate is not configured properly, please do /" + (String) MonthlyCrate.defaultConfig.get("main_command") + " errors.");
                        }
                        MonthlyCrate.Errors.add("The size of the crate is set to be higher than allowed, please set it to be within the allowed range (0-10). Path: " + CrateName2 + ".Size");
                        MonthlyCrate.releaseCrateOpening(pl, Location);
                        return true;
                    }

                    // The place commands run only after the size check has passed.
                    List<String> commands = crate.getCommandsOnCratePlace();
                    for (int i = 0; i < commands.size(); i++) {
                        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commands.get(i).replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                    }

                    double rH2 = -99.0;
                    double roundHigh = (Double) MonthlyCrate.defaultConfig.get("Round_How_High");

                    RepeatingTaskHelper tid = new RepeatingTaskHelper();

                    // When Round_How_High equals -99.0, the animation starts level with the
                    // shifted block; otherwise it starts roundHigh - 3 above it, so 5 gives 2
                    // blocks up. In both cases the task repeats every tick starting immediately.
                    // Its id is stored in tid after scheduling returns.
                    if (roundHigh != rH2) {
                        tid.setTaskID(Bukkit.getServer().getScheduler().
                                scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new RoundAnimation(tid,
                                        Location.clone().add(-0.2, roundHigh - 3, 0.7), crate, CrateName2, pl, chunksToLoad, Location), 0L, 1));
                    } else {
                        tid.setTaskID(Bukkit.getServer().getScheduler().
                                scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new RoundAnimation(tid,
                                        Location.clone().add(-0.2, 0, 0.7), crate, CrateName2, pl, chunksToLoad, Location), 0L, 1));
                    }


                } else if (selectedCrate.getAnimation().equalsIgnoreCase("Minion")) {
                    // The place commands run inside a try, so a failure among them does not stop
                    // the animation; the exception is printed only in debug mode.
                    try {
                        final List<String> commandList = crate.getCommandsOnCratePlace();
                        for (String cmd : commandList) {
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                                    cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                        }
                    } catch (Exception r) {
                        if (MonthlyCrate.debug)
                            System.out.println(r);
                    }

                    // The opener's facing is computed once and passed to the animation.
                    final String playerDirection = MonthlyCrate.getPlayerDirection(pl);

                    // tid is handed to the animation first and receives the scheduler's task id
                    // afterwards. The helper is then added to MonthlyCrate.asyncTasks. The task
                    // runs asynchronously every 2 ticks and is given the target block and its
                    // current material.
                    RepeatingTaskHelper tid = new RepeatingTaskHelper();
                    tid.setTaskID(Bukkit.getServer().getScheduler()
                            .scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new MinionAnimation(tid,
                                    Location.getBlock(), pl, Location.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), playerDirection), 0L, 2L));
                    MonthlyCrate.asyncTasks.add(tid);
                } else if (selectedCrate.getAnimation().equalsIgnoreCase("Reveal")) {
                    try {
                        final List<String> commandList = crate.getCommandsOnCratePlace();
                        for (String cmd : commandList) {
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                                    cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                        }
                    } catch (Exception r) {
                        if (MonthlyCrate.debug)
                            System.out.println(r);
                    }

                    final String playerDirection = MonthlyCrate.getPlayerDirection(pl);

                    RepeatingTaskHelper tid = new RepeatingTaskHelper();
                    tid.setTaskID(Bukkit.getServer().getScheduler()
                            .scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new RevealAnimation(tid,
                                    Location.getBlock(), pl, Location.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), playerDirection), 0L, 2L));
                    MonthlyCrate.asyncTasks.add(tid);
                } else if (selectedCrate.getAnimation().equalsIgnoreCase("Split")) {
                    try {
                        final List<String> commandList = crate.getCommandsOnCratePlace();
                        for (String cmd : commandList) {
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                                    cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                        }
                    } catch (Exception r) {
                        if (MonthlyCrate.debug)
                            System.out.println(r);
                    }

                    final String playerDirection = MonthlyCrate.getPlayerDirection(pl);

                    RepeatingTaskHelper tid = new RepeatingTaskHelper();
                    tid.setTaskID(Bukkit.getServer().getScheduler()
                            .scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new SplitAnimation(tid,
                                    Location.getBlock(), pl, Location.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), playerDirection), 0L, 2L));
                    MonthlyCrate.asyncTasks.add(tid);
                }else if(selectedCrate.getAnimation().equalsIgnoreCase("Breakout")){
                    try {
                        final List<String> commandList = crate.getCommandsOnCratePlace();
                        for (String cmd : commandList) {
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                                    cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                        }
                    } catch (Exception r) {
                        if (MonthlyCrate.debug)
                            System.out.println(r);
                    }

                    RepeatingTaskHelper tid = new RepeatingTaskHelper();
                    // getRandomRewards(crate.getSize()) draws the prizes before the animation
                    // begins, so the animation and the delayed payout below share one list.
                    List<Reward> rewards = new AnimationHandler(crate, NameTagAPI.getNMSHandler(), pl, null).getRandomRewards(crate.getSize());
                    // Breakout runs as a sync task that the constructor schedules; its id goes into tid.
                    new BreakoutAnimationV2(tid,
                                    pl, Location, crate, NameTagAPI.getNMSHandler(),rewards);
                    // rewards are handed out once the animation has finished
                    new BukkitRunnable(){

                        @Override
                        public void run() {
                            // Each reward is given to pl with 0 as the third argument, then the
                            // final messages for the same list are sent. This runs 230 ticks after
                            // scheduling, on the main thread.
                            rewards.forEach(reward -> reward.giveReward(pl,crate,0));
                            Utils.sendFinalMessages(crate,rewards, pl);
                        }
                    }.runTaskLater(instance,230);
                }else if(selectedCrate.getAnimation().equalsIgnoreCase("AirStrike")){
                    try {
                        final List<String> commandList = crate.getCommandsOnCratePlace();
                        for (String cmd : commandList) {
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                                    cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                        }
                    } catch (Exception r) {
                        if (MonthlyCrate.debug)
                            System.out.println(r);
                    }

                    // Falls back to East when pl is null.
                    final String dirr = pl != null ? MonthlyCrate.getPlayerDirection(pl) : "East";


                    new AirStrikeAnimationV2(new RepeatingTaskHelper(),
                            Location.getBlock(), pl, crate, NameTagAPI.getNMSHandler(), dirr);

                } else if (selectedCrate.getAnimation().equalsIgnoreCase("MeteorShower")) {
                    try {
                        final List<String> commandList = crate.getCommandsOnCratePlace();
                        for (String cmd : commandList) {
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                                    cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                        }
                    } catch (Exception r) {
                        if (MonthlyCrate.debug)
                            System.out.println(r);
                    }

                    final String playerDirection = MonthlyCrate.getPlayerDirection(pl);

                    RepeatingTaskHelper tid = new RepeatingTaskHelper();
                    tid.setTaskID(Bukkit.getServer().getScheduler()
                            .scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new MeteorShowerAnimation(tid,
                                    Location.getBlock(), pl, Location.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), playerDirection), 0L, 2L));
                    MonthlyCrate.asyncTasks.add(tid);
                }else if (selectedCrate.getAnimation().equalsIgnoreCase("YinYang")) {
                    try {
                        final List<String> commandList = crate.getCommandsOnCratePlace();
                        for (String cmd : commandList){
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                                    cmd.replaceAll("%player%",pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}",pl.getName()));
                        }
                    } catch(Exception r){if(MonthlyCrate.debug)System.out.println(r);}

                    final String playerDirection = MonthlyCrate.getPlayerDirection(pl);

                    RepeatingTaskHelper tid = new RepeatingTaskHelper();
                    tid.setTaskID(Bukkit.getServer().getScheduler()
                            .scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new YinYangAnimation(tid,
                                    Location.getBlock(), pl, Location.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), playerDirection), 0L, 2L));
                    MonthlyCrate.asyncTasks.add(tid);
                }else if (selectedCrate.getAnimation().equalsIgnoreCase("Quick")){
                    try {
                        final List<String> commandList        = crate.getCommandsOnCratePlace();
                        for (String cmd:commandList) Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),cmd.replaceAll("%player%",pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}",pl.getName()));
                    }catch(Exception r){if(MonthlyCrate.debug)System.out.println(r);}

                    final String playerDirection = MonthlyCrate.getPlayerDirection(pl);
                    RepeatingTaskHelper tid = new RepeatingTaskHelper();
                    tid.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new QuickCrate(tid,
                            Location.getBlock(),pl,Location.getBlock().getType(),crate, NameTagAPI.getNMSHandler(), playerDirection), 0L,2L));
                    MonthlyCrate.asyncTasks.add(tid);
                }else if (selectedCrate.getAnimation().equalsIgnoreCase("Knight")) {
                    try {
                        final List<String> commandList = crate.getCommandsOnCratePlace();
                        for (String cmd : commandList) {
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                                    cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                        }
                    }catch(Exception r){
                        if(MonthlyCrate.debug)
                            System.out.println(r);
                    }

                    final String playerDirection = MonthlyCrate.getPlayerDirection(pl);

                    new KnightCrateV2(new RepeatingTaskHelper(),Location.getBlock(),pl,crate, NameTagAPI.getNMSHandler(),playerDirection);
                } else if(selectedCrate.getAnimation().equalsIgnoreCase("Split")){
                    try {
                        final List<String> commandList = crate.getCommandsOnCratePlace();
                        for (String cmd : commandList){
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                                    cmd.replaceAll("%player%",pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}",pl.getName()));
                        }
                    } catch(Exception r){if(MonthlyCrate.debug)System.out.println(r);}

                    final String playerDirection = MonthlyCrate.getPlayerDirection(pl);

                    RepeatingTaskHelper tid = new RepeatingTaskHelper();
                    tid.setTaskID(Bukkit.getServer().getScheduler()
                            .scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),new SplitAnimation(tid,
                                    Location.getBlock(),pl,Location.getBlock().getType(),crate, NameTagAPI.getNMSHandler(), playerDirection),0L,2L));
                    MonthlyCrate.asyncTasks.add(tid);
                }else if(selectedCrate.getAnimation().equalsIgnoreCase("Round2")){
                    for (String cmd : crate.getCommandsOnCratePlace()) {
                        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                                cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                    }
                    // Effectively-final copies captured by the anonymous runnable below.
                    final Set chunksToLoad1 = chunksToLoad;
                    final Location loc1 = Location;
                    final Crate crate1 = crate;
                    new BukkitRunnable(){

                        @Override
                        public void run() {
                            RepeatingTaskHelper tid = new RepeatingTaskHelper();
                            // Repeats every 2 ticks from the shifted location raised by the
                            // crate's round height, and is registered in asyncTasks.
                            tid.setTaskID(Bukkit.getServer().getScheduler().
                                    scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new Round2Animation(tid,
                                            loc1.clone().add(-0.2, crate1.getRoundHowHigh(), 0.7), crate1, CrateName2, pl, chunksToLoad1, loc1), 0L, 2L));
                            MonthlyCrate.asyncTasks.add(tid);
                        }
                    }.runTaskAsynchronously(MonthlyCrate.getInstance());

                } else if (selectedCrate.getAnimation().equalsIgnoreCase("Pyramid")) {
                    int size = 0;
                    if (crate.getPyramidRadius() == 0) {
                        MonthlyCrate.Errors.add("Please add a ''Radius: X'' to - " + CrateName2 + ".Radius");
                        size = 4;
                    }
                    String playerDirection = MonthlyCrate.getPlayerDirection(pl);

                    List<String> commands = crate.getCommandsOnCratePlace();


                    for (int i = 0; i < commands.size(); i++) {
                        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), commands.get(i).replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                    }

                    // Asynchronous every 2 ticks. It gets the unshifted target location, the typed
                    // name, the player, their facing and the crate.
                    RepeatingTaskHelper tid = new RepeatingTaskHelper();
                    tid.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new PyramidAnimation(tid,
                            Location, CrateName2, pl, playerDirection, crate), 0L, 2L));

                } else if (selectedCrate.getAnimation().equalsIgnoreCase("Display")) {

                    final List<String> commandList = crate.getCommandsOnCratePlace();
                    for (String cmd : commandList) {
                        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                                cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                    }
                    // Display is started by its constructor with a copy of the target location.
                    new DisplayAnimationV2(new RepeatingTaskHelper(), Location.clone(), pl, crate);
                }else if(selectedCrate.getAnimation().equalsIgnoreCase("Cosmic")){
                    List<String> commandList = crate.getCommandsOnCratePlace();
                    for(int j=0;j<commandList.size();j++){
                        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),commandList.get(j).replaceAll("%player%",pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}",pl.getName()));
                    }
                    RepeatingTaskHelper rt = new RepeatingTaskHelper();
                    // Cosmic starts from PreCosmicAnimationV2, which is given a copy of the
                    // location and the crate's own packet handler.
                    new PreCosmicAnimationV2(rt,pl,Location.clone(),crate, selectedCrate.getHandler());
                }else if(selectedCrate.getAnimation().equalsIgnoreCase("Contraband")){
                    List<String> commandList = crate.getCommandsOnCratePlace();
                    for(int j=0;j<commandList.size();j++){
                        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),commandList.get(j).replaceAll("%player%",pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}",pl.getName()));
                    }
                    RepeatingTaskHelper rt = new RepeatingTaskHelper();
                    long delay = 1;
                    // Contraband receives the crate's handler, the target block, the crate and the
                    // player.
                    new ContrabandAnimationV2(rt,selectedCrate.getHandler(),Location.getBlock(),crate,pl);

                } else if (selectedCrate.getAnimation().equalsIgnoreCase("NoAnimation")) {
                    for (String cmd : crate.getCommandsOnCratePlace()) {
                        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
                                cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
                    }
                    new NoAnimation(crate, pl);
                }

                }
                // no crate matched the name, try a pouch instead
                if (selectedCrate == null) {
                    // Pouch names are matched ignoring case. As with crates, the last match in the
                    // set wins, and no match ends the command without a message.
                    Pouch selectedPouch = null;
                    for (Pouch c2 : MonthlyCrate.getPouchHandler().getPouchSet()) {
                        if (c2.getName().equalsIgnoreCase(CrateName2)) {
                            selectedPouch = c2;
                        }
                    }
                    if (selectedPouch == null) {
                        return true;
                    }
                    RepeatingTaskHelper tid = null;
                    // Three positions are derived from the target block. The registered pouch
                    // location and the animation location both add (-0.5, +0.3, +0.5), and the
                    // spawn point adds (+0.5, -1.3, +0.5). For a block at (10, 64, 10) these give
                    // (9.5, 64.3, 10.5) and (10.5, 62.7, 10.5).
                    Location spawnLocation = Location.clone().add(0.5, -1.3, 0.5);

                    MonthlyCrate.PouchLocations.add(Location.clone().add(-.5, .3, 0.5));
                    tid = new RepeatingTaskHelper();
                    // The pouch animation repeats every tick. This path skips the placement limit,
                    // the radius check and the counters that crates use.
                    tid.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new PouchAnimation(tid,
                            Location.getWorld(), new Location(Location.getWorld(), Location.getX() - .5, 0.3 + Location.getY(), Location.getZ() + 0.5),
                            CrateName2, pl, selectedPouch, spawnLocation, MonthlyCrate.getPlayerDirection(pl),1), 0L, 1L));
                }
            } else {
                // Reached when the named player is not online.
                if (!(sender instanceof Player)) {
                    System.out.println(" &cFailed to open the crate for " + args[1] + ", couldn't find the player!");
                } else Common.tell(sender, " &cFailed to open the crate for " + args[1] + ", couldn't find the player!");
                return true;
            }

        }else if (args[0].equalsIgnoreCase("set")) {
            if (sender instanceof Player) {
                if (!sender.isOp() && !sender.hasPermission("AC.Set")) {
                    Common.tell(sender, ("&cSorry, You Don't Have The Correct Permissions to use This Command."));
                    return true;
                }
            }
            if (args.length < 2) {
                Common.tell(sender, (" &e/" + mainCommand + " set &6<CrateName> &7- &fSets the block you are looking at as the specified crate."));
                return true;
            } else if (!MonthlyCrate.CrateNames.contains(args[1])) {
                Common.tell(sender, ("&cThere is no crate with that name (Crate names are key sensitive)."));
                return true;
            } else {
                Player player2 = (Player) sender;
                Location baseBlock = null;

                // Below 1.13.2 the target comes from getTargetBlock, up to 5 blocks away. From
                // 1.13.2 on, getTargetBlockExact up to 50 blocks is used, falling back to 5 blocks
                // when it throws, such as when no block is hit.
                if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R2))  {
                    baseBlock = player2.getTargetBlock((Set<Material>) null, 5).getLocation();
                } else {
                    try {
                        baseBlock = player2.getTargetBlockExact(50).getLocation();
                    } catch (Exception e) {
                        baseBlock = player2.getTargetBlock((Set<Material>) null, 5).getLocation();
                    }
                }

                if (baseBlock == null) {
                    Common.tell(player2, "&cCrate not found");
                    return true;
                }
                // Captured for the hologram and chunk steps, which need a final reference.
                final Location loc = baseBlock;

                //remove any remaining crate when overriding an old crate
                for (String crateN : MonthlyCrate.CrateNames) {
                    Crate crate = MonthlyCrate.getCratesHandler().getCrate(crateN);
                    // Iterates over a copy because the matching location is removed from the
                    // crate's real list at the end of this body.
                    for (Location locy : new ArrayList<>(crate.getPlacedLocations())){
                        // The match compares x, y and z only.
                        if (locy.getX() == baseBlock.getX() && locy.getY() == baseBlock.getY() && locy.getZ() == baseBlock.getZ()) {
                            List<String> list1 = new ArrayList<String>(MonthlyCrate.LocationConfig.getStringList("locations"));

                            // The location handler is keyed by world and coordinates, without
                            // crate or direction, for example world=world,x=10.0,y=64.0,z=-3.0.
                            // remove builds the same key.
                            LocationConfigInfo info = MonthlyCrate.getLocationHandler().getLocationInfo("world=" + baseBlock.getWorld().getName() + ",x=" + baseBlock.getX() + ",y=" + baseBlock.getY() + ",z=" + baseBlock.getZ());

                            // The stored full path of the old entry is taken out of the locations
                            // list. The shortened list is written back to LocationConfig before
                            // the save task runs.
                            list1.remove(info.getFullPath());
                            MonthlyCrate.LocationConfig.set("locations", list1);
                            // Saving and reloading the locations file happens on the main thread.
                            new BukkitRunnable(){

                                @Override
                                public void run() {
                                    MonthlyCrate.LocationConfig.save();
                                    MonthlyCrate.LocationConfig.loadFile();
                                }
                            }.runTask(MonthlyCrate.getInstance());

                            List<Location> locations = crate.getPlacedLocations();

                            // Hologram cleanup runs only when the crate's placed list holds a
                            // location equal to baseBlock. Otherwise the loop moves on to the next
                            // stored location.
                            if (locations == null || locations.isEmpty() || !locations.contains(baseBlock)) continue;

                            //removes any hologram left over from the old crate
                            for (Player p1 : Bukkit.getOnlinePlayers()) {

                                // Players in other worlds are skipped: they get no destroy
                                // packets, and their hologram record is left in place.
                                if (baseBlock.getWorld() != p1.getWorld()) continue;

                                // Destroy packets go only to players within 100 blocks, but the
                                // hologram record is dropped for every player in the world.
                                if (baseBlock.distance(p1.getLocation()) < 100) {
                                    for (PacketHologram hologram : crate.getHolograms(p1.getUniqueId(), loc)) {

                                        crate.getHandler().sendPacket(p1,hologram.getDestroyPacket());
                                    }
                                }

                                crate.removeHologramLoc(p1.getUniqueId(), loc);
                            }
                            // Removes the old placement from the crate's live list.
                            locations.remove(baseBlock);
                        }
                    }
                }


                // The sender's facing is stored with the location.
                String playerDirection = Common.getPlayerDirection(((Player) sender));
                List<String> list1 = MonthlyCrate.LocationConfig.getStringList("locations");
                String newLoc = "";
                // Entry format: in world world, a block at 10, 64, -3 for crate Vote facing NORTH
                // gives world=world,x=10.0,y=64.0,z=-3.0,crate=Vote,direction=NORTH. Coordinates
                // print as doubles. remove finds entries only when the direction is SOUTH, NORTH,
                // EAST or WEST.
                newLoc += "world=" + baseBlock.getWorld().getName() + ",x=" + baseBlock.getX() + ",y=" + baseBlock.getY() + ",z=" + baseBlock.getZ() + ",crate=" + args[1] + ",direction=" + playerDirection;

                // An identical entry is removed before adding, so running set again with the same
                // crate and facing leaves a single line.
                if (list1.contains(newLoc)) list1.remove(newLoc);

                list1.add(newLoc);
                MonthlyCrate.LocationConfig.set("locations", list1);

                // This save is synchronous. The override cleanup above saves in a later main-thread task.
                MonthlyCrate.LocationConfig.save();


                String crateName = args[1];
                // Exact-name lookup, matching the CrateNames check above.
                Crate crate = MonthlyCrate.getCratesHandler().getCrate(crateName);


                // The entry is saved before this block runs, so it stays in the file even if a
                // step here throws. The empty catch then skips the remaining steps silently.
                try {
                    crate.getPlacedLocations().add(loc);
                    // On 1.13.1 and later the chunk is kept force-loaded.
                    if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)){
                        loc.getChunk().setForceLoaded(true);
                    }
                    // Registers the new location with the location handler, using the full entry
                    // string.
                    MonthlyCrate.getLocationHandler().addLocation(new LocationConfigInfo(newLoc));
                    for (Player p1 : Bukkit.getOnlinePlayers()) {
                        if (loc.getWorld() != p1.getWorld()) {
                            continue;
                        }

                        // Holograms are built only for players in the same world and within 100
                        // blocks.
                        if (loc.distance(p1.getLocation()) < 100) {
                            int hasKeys = 0;
                            PlayerData pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData((p1.getUniqueId().toString()));
                            // The player's virtual key count for this crate feeds the hologram. It
                            // defaults to 0 when there is no entry.
                            if (pd.getKeyData().containsKey(crateName)) {
                                hasKeys = pd.getKeyData().get(crateName);
                            }
                            // Holograms start 1.75 blocks above the block. The list is reversed
                            // before it is stored for that player and location.
                            List<PacketHologram> holograms = MonthlyCrate.CustomHolgorams(loc.clone().add(0, 1.75, 0), p1, crateName, hasKeys,handler);
                            Collections.reverse(holograms);
                            crate.setHolograms(p1.getUniqueId(), holograms, loc);
                        }
                    }
                } catch (Exception e) {
                }

                // For NPC or MOB display types, the block itself is cleared to air and the crate's
                // dynamic placeholder is placed there instead.
                if(!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC")||crate.getDisplayType().equalsIgnoreCase("MOB"))){
                    loc.getBlock().setType(Material.AIR);
                    crate.getDynamicCratePlaceholder().place(loc);
                }

                Common.tell(sender, ("&d&l [AC] &fYou have successfully set this block to be a " + crateName + " crate!"));

                return true;
            }
        }else if(args[0].equalsIgnoreCase("addreward")){
            if (sender instanceof Player) {
                if (!sender.isOp() && !sender.hasPermission("AC.Set")) {
                    Common.tell(sender, ("&cSorry, You Don't Have The Correct Permissions to use This Command."));
                    return true;
                }
            }
            if (args.length < 2) {
                Common.tell(sender, (" &e/" + mainCommand + " addreward &6<CrateName> &7- &fAdds the item you are holding in your hand as a reward to the specified crate."));
                return true;
            } else if (!MonthlyCrate.CrateNames.contains(args[1])) {
                Common.tell(sender, ("&cThere is no crate with that name (Crate names are key sensitive)."));
                return true;
            }else{
                Player player2 = (Player) sender;
                Crate crate = MonthlyCrate.getCratesHandler().getCrate(args[1]);
                // Uses the main hand from 1.9 on, and the single-hand getter before that.
                ItemStack item = MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1) ? player2.getInventory().getItemInMainHand() : player2.getItemInHand();
                // An empty hand, or air, produces a notice and nothing is written.
                if(item==null||item.getType().equals(Material.AIR)){
                    Common.tell(player2,"&cNo item found to be added as a reward. Make sure you are holding the item in your main hand.");
                }else{
                    // The reward is stored under Prizes.<name> in the crate's config, with the
                    // name from Utils.getNameFor.
                    String itemName = Utils.getNameFor(item, crate);
                    Reward reward = new Reward(MonthlyCrate.getInstance(),crate.getConfig(),"Prizes." + itemName,true);
                    // Defaults: chance 10, no commands, and the item given is the configured item
                    // copied from the held stack.
                    reward.setChance(10);
                    reward.setCommands(new ArrayList<>());
                    reward.getSaveableItemBuilder().updateFromItem(item);
                    reward.setGiveConfiguratedItem(true);
                    // The reward is written to the crate config, saved, and added to the crate's
                    // low rewards in memory before the full reload.
                    reward.writeToFile();
                    crate.getConfig().saveConfig();
                    crate.getLowRewards().add(reward);

                    Common.tell(player2,"&aAdded! Remember to update the commands and chance for the reward");
                    Common.tell(player2,"&aReloading the plugin!");
                    MonthlyCrate.getInstance().reload();
                    Common.tell(player2,"&aReloaded.");
                }
            }
        }else if (args[0].equalsIgnoreCase("remove")) {
            if (sender instanceof Player) {
                if (!sender.isOp() && !sender.hasPermission("AC.Remove")) {
                    Common.tell(sender, ("&cSorry, You Don't Have The Correct Permissions to use This Command."));
                    return true;
                }
            }

            List<String> crates = MonthlyCrate.CrateNames;
            Player player2 = (Player) sender;
            Location locationPlayerLooking = null;
            // From 1.13.1 on, the exact target up to 50 blocks is tried first, with a 5-block
            // fallback. On older versions the order is reversed.
            if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)){
                try {
                    locationPlayerLooking = player2.getTargetBlockExact(50).getLocation();
                } catch (Exception e) {
                    locationPlayerLooking = player2.getTargetBlock((Set<Material>) null, 5).getLocation();
                }
            } else {
                try {
                    locationPlayerLooking = player2.getTargetBlock((Set<Material>) null, 5).getLocation();
                } catch (Exception e) {
                    locationPlayerLooking = player2.getTargetBlockExact(50).getLocation();
                }
            }


            if (locationPlayerLooking == null) {
                Common.tell(player2, "&cCrate not found");
                return true;
            }
            final Location loc = locationPlayerLooking;
            List<String> list1 = MonthlyCrate.LocationConfig.getStringList("locations");

            boolean remove = false;
            String crateName = "";
            // For each crate name, the possible stored entries are built and tested against the
            // four facings.
            for (String s : crates) {
                String newLoc = "";
                // The candidate prefix has no direction. For crate Vote at 10, 64, -3 in world it
                // is world=world,x=10.0,y=64.0,z=-3.0,crate=Vote, and ,direction=SOUTH and the
                // other facings are appended when testing.
                newLoc += "world=" + loc.getWorld().getName() + ",x=" + loc.getX() + ",y=" + loc.getY() + ",z=" + loc.getZ() + ",crate=" + s;
                if (list1.contains(newLoc+",direction=SOUTH")) {
                    remove = true;
                    list1.remove(newLoc+",direction=SOUTH");
                    crateName = s;
                    // After a match the loop moves to the next crate, so at most one entry is
                    // removed per crate. crateName ends up as the last crate that matched.
                    continue;
                }
                if (list1.contains(newLoc+",direction=NORTH")) {
                    remove = true;
                    list1.remove(newLoc+",direction=NORTH");
                    crateName = s;
                    continue;
                }
                if (list1.contains(newLoc+",direction=EAST")) {
                    remove = true;
                    list1.remove(newLoc+",direction=EAST");
                    crateName = s;
                    continue;
                }
                if (list1.contains(newLoc+",direction=WEST")) {
                    remove = true;
                    list1.remove(newLoc+",direction=WEST");
                    crateName = s;
                    continue;
                }
            }

            // No entry was found at this block, so nothing changes.
            if (!remove) {
                Common.tell(player2, "&cCrate was not removed, couldn't find the crate");
                return true;
            }
            // The updated list is saved right away.
            MonthlyCrate.LocationConfig.set("locations", list1);
            MonthlyCrate.LocationConfig.save();
            Common.tell(sender, "&d&l [AC] &fCrate has been successfully removed!");

            final Crate crate = MonthlyCrate.getCratesHandler().getCrate(crateName);

            // Clears the crate's per-location block data, old data and chest material for this
            // block.
            crate.getBlockData().remove(loc);
            crate.getOldData().remove(loc);
            crate.getChestMaterial().remove(loc);
            List<Location> locations = crate.getPlacedLocations();
            // When the crate has no placed locations, there is nothing visual to clear, and the
            // location handler entry is also left in place.
            if (locations == null || locations.isEmpty()) return true;
            if (locations.contains(loc)) {
                for (Player p1 : Bukkit.getOnlinePlayers()) {
                    if (loc.getWorld() != p1.getWorld()) continue;
                    // Destroy packets go to every player in the same world, with no distance
                    // limit, and the hologram record for this location is dropped.
                    crate.getHolograms(p1.getUniqueId(), loc).forEach(hologram -> crate.getHandler().sendPacket(p1,hologram.getDestroyPacket()));
                    crate.removeHologramLoc(p1.getUniqueId(), loc);

                    if(crate.getRewardPreviewItem()!=null&&crate.getRewardPreviewItem().getDroppedItemsDestroyPackets() != null){
                        // Cached destroy packets for the dropped preview items are sent when they
                        // exist and are non-empty. Otherwise they are built from the dropped
                        // items, cached for this location and then sent.
                        if(crate.getRewardPreviewItem().getDroppedItemsDestroyPackets().containsKey(loc)&&(!crate.getRewardPreviewItem().getDroppedItemsDestroyPackets().get(loc).isEmpty())&&p1!=null){
                            crate.getRewardPreviewItem().getDroppedItemsDestroyPackets().get(loc).forEach(o -> handler.sendPacket(p1,o));
                        } else if(crate.getRewardPreviewItem().getDroppedItems() != null && crate.getRewardPreviewItem().getDroppedItems().get(loc) != null){
                            crate.getRewardPreviewItem().getDroppedItemsDestroyPackets().put(loc,Arrays.asList(handler.getItemDestroyPacket(crate.getRewardPreviewItem().getDroppedItems().get(loc))));
                            crate.getRewardPreviewItem().getDroppedItemsDestroyPackets().get(loc).forEach(o -> handler.sendPacket(p1,o));
                        }
                    }
                }
                // Removes the location from the crate's live list.
                locations.remove(loc);
            }

            // Removed from the location handler with the same world-and-coordinates key that set
            // builds.
            MonthlyCrate.getLocationHandler().removeLocation(MonthlyCrate.getLocationHandler().getLocationInfo("world=" + loc.getWorld().getName() + ",x=" + loc.getX() + ",y=" + loc.getY() + ",z=" + loc.getZ()));

            return true;
        }
        else if (args[0].equalsIgnoreCase("key") && args.length < 2) {
            Common.tell(sender, (" &e/" + mainCommand + " key give &6<player> &6<keyName> &2<amount> &7- &fGives a Player the Specified Key."));
            return true;
        }
        else if (args[0].equalsIgnoreCase("key") && args[1].equalsIgnoreCase("give")) {
            if (sender instanceof Player) {
                if (!sender.isOp() && !sender.hasPermission("AC.Give")) {
                    Common.tell(sender, ("&cSorry, You Don't Have The Correct Permissions to use This Command."));
                    return true;
                }else if (!((boolean) MonthlyCrate.defaultConfig.get("PhysicalKeys_Enabled"))) {
                    Common.tell(sender, "&cSorry, physical keys are disabled in config.yml. If you feel like this is a mistake, change the PhysicalKeys_Enabled value to true.");
                    return true;
                }
            }
            if (args.length < 4) {
                if (!(sender instanceof Player)) {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                } else {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                }
                return true;
            } else {
                Player p2 = null;
                try {
                    p2 = Bukkit.getPlayer(args[2]);
                    if (p2 == null) {
                        Common.tell(sender, "&e&l [AC] &cFailed to give the key, make sure the player is online!");
                        return true;
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }

                int num = 1;
                // The amount comes from args[4]. With exactly four arguments that read throws, the
                // empty catch runs and num stays 1. There is no upper cap here.
                if (args.length > 3) {
                    try {
                        if (Utils.isStringInt(args[4])) {
                            num = Integer.parseInt(args[4]);
                        }
                    } catch (Exception e) {
                    }
                }
                try {
                    // Keys are named after crates and matched exactly.
                    if (!MonthlyCrate.CrateNames.contains(args[3]))
                        sender.sendMessage(Common.colorize("&d&l [AC] &cThat is not a valid key name! Do &e/" + mainCommand + " &clist and try again."));
                    else {
                        Crate crate = MonthlyCrate.getCratesHandler().getCrate(args[3]);
                        // A crate without a key builder has no key item to give.
                        if(crate.getKeyBuilder()==null){
                            Common.tell(sender, "&d&l [AC] &cCrate key not found. Please make sure you have it configurated in the crates config file");
                            return true;
                        }
                        // The amount is set on a clone of the key item, so the builder's own item
                        // is not changed.
                        ItemStack crateItemClone = crate.getKeyBuilder().getItem().clone();
                        crateItemClone.setAmount(num);
                        // residue is the count returned by the 4-argument add helper. It is later
                        // used as the amount of virtual keys to top up.
                        int residue = Utils.addItemAndDropRestPreCrateDropEvent(p2,crateItemClone,true,true);
                        if(instance.getMessages().containsKey("Given_Keys")){
                            Common.tell(sender,instance.getMessages().get("Given_Keys").replace("%crate%",crate.getName()).replace("%player%",p2.getName()).replace("%amount%",Integer.toString(num)));
                        }else {
                            Common.tell(sender, "&e&l [AC] &eGiven " + num + " key(s) to " + p2.getName() + "!");
                        }
                        boolean giveAsVirtualKeyIfInventoryFull = (boolean) MonthlyCrate.defaultConfig.get("Give_As_Virtualkey_If_Inventory_Full");
                        if (instance.getMessages().get("Player_Gets_Key_Message") != null && !instance.getMessages().get("Player_Gets_Key_Message").equals("")) {
                            Common.tell(p2, instance.getMessages().get("Player_Gets_Key_Message").replaceAll("%key_name%", crate.getKeyBuilder().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)).replaceAll("%crate_name%", crate.getName()).replaceAll("%amount_given%", Integer.toString(num)));
                        }
                        if(giveAsVirtualKeyIfInventoryFull){
                            // With Give_As_Virtualkey_If_Inventory_Full on, the residue is
                            // credited as virtual keys. This dispatches mainCommand virtualkey
                            // give as the console, which re-enters onCommand. A residue of 0 stops
                            // at that command's num <= 0 check and changes nothing.
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), mainCommand + " virtualkey give " + p2.getName() + " " + crate.getName() + " " + residue);
                        }
                    }
                } catch (Exception x) {
                }
            }
        } else if (args[0].equalsIgnoreCase("key") && args[1].equalsIgnoreCase("open")) {
            if (sender instanceof Player) {
                if (!sender.isOp() && !sender.hasPermission("AC.Give")) {
                    Common.tell(sender, ("&cSorry, You Don't Have The Correct Permissions to use This Command."));
                    return true;
                }else if (!((boolean) MonthlyCrate.defaultConfig.get("PhysicalKeys_Enabled"))) {
                    Common.tell(sender, "&cSorry, physical keys are disabled in config.yml. If you feel like this is a mistake, change the PhysicalKeys_Enabled value to true.");
                    return true;
                }
            }
            if (args.length < 4) {
                if (!(sender instanceof Player)) {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                } else {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                }
                return true;
            } else {
                Player p2 = null;
                try {
                    p2 = Bukkit.getPlayer(args[2]);
                    if (p2 == null) {
                        Common.tell(sender, "&e&l [AC] &cFailed to open the crate, make sure the player is online!");
                        return true;
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }

                int num = 1;
                if (args.length > 3) {
                    try {
                        if (Utils.isStringInt(args[4])) {
                            num = Integer.parseInt(args[4]);
                        }
                    } catch (Exception e) {
                    }
                }
                // how many crates are opened at once when shift-opening all keys
                int openAmount = 1;
                try {
                    // Exact crate name; an unknown name stops with a hint.
                    if (!MonthlyCrate.CrateNames.contains(args[3])) {
                        sender.sendMessage(Common.colorize("&d&l [AC] &cThat is not a valid crate name! Do &e/" + mainCommand + " &clist and try again."));
                        return true;
                    } else {
                        Crate crate = MonthlyCrate.getCratesHandler().getCrate(args[3]);
                        if(crate==null){
                            Common.tell(sender, "&d&l [AC] &cCrate not found. Please make sure you have it configured in the crates config file");
                            return true;
                        }
                        // CrateOpenEvent lets listeners cancel the opening. A cancelled event
                        // stops before any key is taken.
                        CrateOpenEvent ev = new CrateOpenEvent(p2,crate);
                        Bukkit.getPluginManager().callEvent(ev);
                        if(ev.isCancelled()){
                            return true;
                        }

                        final Player target = p2;
                        // When the crate lists opening permissions, a target who is neither op nor
                        // holds AC.Give must hold at least one of them.
                        if (!crate.getPermsToOpenCrate().isEmpty()) {
                            if (!p2.isOp() && !p2.hasPermission("AC.Give")) {
                                if (crate.getPermsToOpenCrate().stream().noneMatch(perms -> target.hasPermission(perms))) {
                                    if (instance.getMessages().containsKey("No_Perm_Open_Crate")) {
                                        Common.tell(p2, instance.getMessages().get("No_Perm_Open_Crate").replaceAll("%crate%", crate.getCrate().getDisplayName()));
                                    }

                                    return true;
                                }
                            }
                        }

                        // With Max_Inventory_Reached on, the target needs enough free slots for
                        // one opening: the crate's prize size for Round2, its size otherwise. For
                        // example, a size 5 crate with 4 empty slots is refused.
                        if ((Boolean) MonthlyCrate.defaultConfig.get("Max_Inventory_Reached") && Utils.getEmptySlots(p2.getInventory()) < ("Round2".equalsIgnoreCase(crate.getAnimation()) ? crate.getPrizeSize() : crate.getSize())) {
                            Common.tell(p2, instance.getMessages().get("Max_Inventory_Reached_Message"));
                            return true;
                        }



                        PlayerData pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData((p2.getUniqueId().toString()));

                        // Key handling applies only to crates that require a key; other crates go
                        // straight to opening.
                        if(crate.isRequireKey()) {
                            int hasPhysicalKey = 0;
                            int keySlot = -1;
                            // Physical keys are searched only when PhysicalKeys_Enabled is true.
                            // Otherwise hasPhysicalKey stays 0 and the virtual path decides.
                            if ((boolean) MonthlyCrate.defaultConfig.get("PhysicalKeys_Enabled")) {
                                ItemStack keyCrate = crate.getKeyBuilder().getItem();
                                // Must_Hold_Key_In_Hand limits the search to the held item;
                                // otherwise the whole inventory is scanned.
                                if ((boolean) MonthlyCrate.defaultConfig.get("Must_Hold_Key_In_Hand")) {
                                    if ((MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)) ? p2.getInventory().getItemInMainHand() != null : p2.getInventory().getItemInHand() != null) {
                                        if (crate.getKeyBuilder().keyMatchesToStack(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1) ? p2.getInventory().getItemInMainHand() : p2.getInventory().getItemInHand(),
                                                crate.isKeyNeedsNameMatch(), crate.isKeyNeedsLoreMatch(), crate.isKeyNeedsEnchantsMatch(), crate.isKeyNeedsNBTMatch())) {
                                            // The held stack must match the key on the configured
                                            // name, lore, enchant and NBT checks, and hold at
                                            // least getHowManyKeysRequires items. keySlot then
                                            // records the held slot.
                                            if (crate.getHowManyKeysRequires() <= (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1) ? p2.getInventory().getItemInMainHand().getAmount() : p2.getInventory().getItemInHand().getAmount())) {
                                                hasPhysicalKey = 1;
                                                keySlot = p2.getInventory().getHeldItemSlot();

                                                if (p2.isSneaking() && crate.isShiftInstaOpenAll()) {
                                                    if ((boolean) MonthlyCrate.defaultConfig.get("Max_Inventory_Reached")) {
                                                        // Counts the openings whose prize total fits. For
                                                        // example, with keys for 3 opens, size 5 and 12 empty slots,
                                                        // sl = 2 fits and sl = 3 does not, so openAmount is 2.
                                                        for(int sl = 2; sl < (p2.getInventory().getItem(keySlot).getAmount()/crate.getHowManyKeysRequires())+1; sl++){
                                                            if(Utils.getEmptySlots(p2.getInventory()) >= sl*("Round2".equalsIgnoreCase(crate.getAnimation()) ? crate.getPrizeSize() : crate.getSize())){
                                                                openAmount++;
                                                            }
                                                        }
                                                    } else {
                                                        // Without the inventory limit, every whole opening
                                                        // the stack can pay for is used: 7 keys at 2 per
                                                        // opening gives 3.
                                                        openAmount = p2.getInventory().getItem(keySlot).getAmount()/crate.getHowManyKeysRequires();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    Inventory inv = p2.getInventory();
                                    for (int i = 0; i < inv.getSize(); ++i) {
                                        if (inv.getItem(i) != null) {
                                            // A one-item clone is matched so that the stack size
                                            // does not affect the comparison.
                                            ItemStack item = inv.getItem(i).clone();
                                            item.setAmount(1);
                                            if (crate.getKeyBuilder().keyMatchesToStack(item,
                                                    crate.isKeyNeedsNameMatch(), crate.isKeyNeedsLoreMatch(), crate.isKeyNeedsEnchantsMatch(), crate.isKeyNeedsNBTMatch())) {
                                                if (crate.getHowManyKeysRequires() <= inv.getItem(i).getAmount()) {
                                                    hasPhysicalKey = 1;
                                                    keySlot = i;

                                                    if (p2.isSneaking() && crate.isShiftInstaOpenAll()) {
                                                        if ((boolean) MonthlyCrate.defaultConfig.get("Max_Inventory_Reached")) {
                                                            // The loop bound here is in whole opens, keys
                                                            // divided by keys per open, as in the held-key
                                                            // branch above.
                                                            for(int sl = 2; sl < (p2.getInventory().getItem(keySlot).getAmount()/crate.getHowManyKeysRequires())+1; sl++){
                                                                if(Utils.getEmptySlots(p2.getInventory()) >= sl*("Round2".equalsIgnoreCase(crate.getAnimation()) ? crate.getPrizeSize() : crate.getSize())){
                                                                    openAmount++;
                                                                }
                                                            }
                                                        } else {
                                                            openAmount = p2.getInventory().getItem(keySlot).getAmount()/crate.getHowManyKeysRequires();
                                                        }
                                                    }
                                                    // Stops at the first matching stack that has enough
                                                    // keys; later stacks are not combined with it.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // No usable physical key: the code falls back to virtual keys when
                            // they are enabled, and refuses otherwise.
                            if (hasPhysicalKey == 0) {
                                if ((boolean) MonthlyCrate.defaultConfig.get("VirtualKeys_Enabled")) {
                                    int virtualKeyAmount = 0;
                                    if (pd.getKeyData() == null || pd.getKeyData().isEmpty() || pd.getKeyData() == null) {
                                    } else if (pd.getKeyData().containsKey(crate.getName())) {
                                        virtualKeyAmount = pd.getKeyAmount(crate.getName());
                                    }
                                    // A balance of 0 or less is refused with No_Key_To_Open_Crate
                                    // (filling %crate%) or a default text.
                                    if (virtualKeyAmount <= 0) {
                                        if (instance.getMessages().containsKey("No_Key_To_Open_Crate") && instance.getMessages().get("No_Key_To_Open_Crate") != null && crate.getName() != null) {
                                            Common.tell(p2, instance.getMessages().get("No_Key_To_Open_Crate").replace("%crate%", crate.getName()));
                                        } else {
                                            Common.tell(p2, "&cYou don't have the proper key to open this crate.");
                                        }
                                        return true;
                                    } else {
                                        // Exactly one virtual key is taken, whatever
                                        // getHowManyKeysRequires and openAmount are.
                                        virtualKeyAmount--;
                                        pd.setKeyAmount(crate.getName(), virtualKeyAmount);
                                    }
                                } else {
                                    // Virtual keys are disabled and no physical key was found, so
                                    // the opening is refused.
                                    if (instance.getMessages().containsKey("No_Key_To_Open_Crate")) {
                                        Common.tell(p2, instance.getMessages().get("No_Key_To_Open_Crate").replace("%crate%", crate.getName()));
                                    } else {
                                        Common.tell(p2, "&cYou don't have the proper key to open this crate.");
                                    }
                                    return true;
                                }
                            } else if ((boolean) MonthlyCrate.defaultConfig.get("PhysicalKeys_Enabled")){
                                int keysRequired = crate.getHowManyKeysRequires();

                                // Sneaking with shift-insta-open-all multiplies the cost: 2 keys
                                // per opening with openAmount 3 needs 6.
                                if (p2.isSneaking() && crate.isShiftInstaOpenAll()) keysRequired = openAmount*keysRequired;

                                // If the slot holds too few keys the opening is refused.
                                // Not_Enough_Keys can show %has_keys%, %needed_keys% and %crate%.
                                if (p2.getInventory().getItem(keySlot)==null || keysRequired > p2.getInventory().getItem(keySlot).getAmount()) {
                                    if (instance.getMessages().containsKey("Not_Enough_Keys")) {
                                        if (instance.getMessages().get("Not_Enough_Keys") != null) {
                                            Common.tell(sender, instance.getMessages().get("Not_Enough_Keys").replace("%has_keys%", Integer.toString(p2.getInventory().getItem(keySlot).getAmount())).replace("%needed_keys%", Integer.toString(keysRequired)).replace("%crate%", crate.getName()));
                                        }
                                    }
                                    return true;
                                } else if (p2.getInventory().getItem(keySlot).getAmount() > keysRequired) {
                                    p2.getInventory().getItem(keySlot).setAmount(p2.getInventory().getItem(keySlot).clone().getAmount()-keysRequired);
                                } else {
                                    ItemStack item = new ItemStack(Material.AIR);
                                    p2.getInventory().setItem(keySlot, item);
                                }
                            }
                        }

                        // The crate location is the block the target player is looking at within 5
                        // blocks, found as in the open subcommand.
                        Location Location;
                        if (Utils.isVersionOld()) {
                            Location = p2.getTargetBlock((Set<Material>) null, 5).getLocation();
                        } else {
                            try {
                                Location = p2.getTargetBlockExact(5).getLocation();
                            } catch (Exception e) {
                                Location = p2.getTargetBlock((Set<Material>) null, 5).getLocation();
                            }
                        }

                        // NoAnimation crates, and shift-insta-open crates while sneaking, are
                        // opened openAmount times in a row at that location, without marking the
                        // player as opening.
                        if (crate.getAnimation().equalsIgnoreCase("NoAnimation") || (p2.isSneaking() && crate.isShiftInstaOpen())) {
                            for (int i = 0; i < openAmount; i++){
                                MonthlyCrate.openCrate(Location, p2, crate.getName());
                            }

                            return true;
                        }
                        // Animated crates first mark the player data as opening at this location,
                        // and then open once.
                        pd.openCrate(crate);
                        pd.setOpeningCrate(true, Location);


                        MonthlyCrate.openCrate(Location, p2, crate.getName());
                    }
                } catch (Exception x) {
                }
            }
        } else if (args[0].equalsIgnoreCase("key") && args[1].equalsIgnoreCase("giveall")) {
            if (sender instanceof Player) {
                if (!sender.isOp() && !sender.hasPermission("AC.Give")) {
                    Common.tell(sender, ("&cSorry, You Don't Have The Correct Permissions to use This Command."));
                    return true;
                }else if (!((boolean) MonthlyCrate.defaultConfig.get("PhysicalKeys_Enabled"))) {
                    Common.tell(sender, "&cSorry, physical keys are disabled in config.yml. If you feel like this is a mistake, change the PhysicalKeys_Enabled value to true.");
                    return true;
                }
            }
            if (args.length < 3) {
                if (!(sender instanceof Player)) {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                } else {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                }
                return true;
            }
            // The amount comes from args[3] when it is given and is an integer, otherwise it is 1.
            // There is no cap.
            int num = 1;
            if (args.length > 3) {
                try {
                    if (Utils.isStringInt(args[3])) {
                        num = Integer.parseInt(args[3]);
                    }
                } catch (Exception e) {}
            }
            try {
                if (!MonthlyCrate.CrateNames.contains(args[2]))
                    sender.sendMessage(Common.colorize("&d&l [AC] &cThat is not a valid key name! Do &e/" + mainCommand + " &clist and try again."));
                else {
                    Crate crate = MonthlyCrate.getCratesHandler().getCrate(args[2]);
                    if(crate.getKeyBuilder()==null){
                        Common.tell(sender, "&d&l [AC] &cCrate key not found. Please make sure you have it configurated in the crates config file");
                        return true;
                    }
                    // One cloned key stack with the amount set is prepared and handed to each
                    // player in the loop.
                    ItemStack crateItemClone = crate.getKeyBuilder().getItem().clone();
                    crateItemClone.setAmount(num);

                    for (Player player2 : Bukkit.getServer().getOnlinePlayers()) {
                        // Per-address alt filtering through MonthlyCrate.ips, as in the crate
                        // giveall.
                        if (!((boolean) MonthlyCrate.defaultConfig.get("alts_get_giveall"))) {
                            if (MonthlyCrate.ips.contains("" + player2.getAddress().getAddress())) {
                                if (instance.getMessages().get("alt_message") != null && !instance.getMessages().get("alt_message").equals("")) {
                                    Common.tell(player2, instance.getMessages().get("alt_message"));
                                }
                            } else {
                                MonthlyCrate.ips.add("" + player2.getAddress().getAddress());
                                // As in key give, the residue can be credited back as virtual keys
                                // through the dispatched virtualkey give. When that option is on,
                                // num is reduced by the residue.
                                int residue = Utils.addItemAndDropRestPreCrateDropEvent(player2,crateItemClone,true,true);
                                boolean giveAsVirtualKeyIfInventoryFull = (boolean) MonthlyCrate.defaultConfig.get("Give_As_Virtualkey_If_Inventory_Full");
                                if(giveAsVirtualKeyIfInventoryFull){
                                    num=num-residue;
                                }
                                if (instance.getMessages().get("Player_Gets_Key_Message") != null && !instance.getMessages().get("Player_Gets_Key_Message").equals("")) {
                                    Common.tell(player2, instance.getMessages().get("Player_Gets_Key_Message").replaceAll("%key_name%", crate.getKeyBuilder().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)).replaceAll("%crate_name%", crate.getName()).replaceAll("%amount_given%", Integer.toString(num)));
                                }
                                if(giveAsVirtualKeyIfInventoryFull){
                                    Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), mainCommand + " virtualkey give " + player2.getName() + " " + crate.getName() + " " + residue);
                                }
                            }
                        } else {
                            int residue = Utils.addItemAndDropRestPreCrateDropEvent(player2,crateItemClone,true,true);
                            boolean giveAsVirtualKeyIfInventoryFull = (boolean) MonthlyCrate.defaultConfig.get("Give_As_Virtualkey_If_Inventory_Full");
                            if(giveAsVirtualKeyIfInventoryFull){
                                num=num-residue;
                            }
                            if (instance.getMessages().get("Player_Gets_Key_Message") != null && !instance.getMessages().get("Player_Gets_Key_Message").equals("")) {
                                Common.tell(player2, instance.getMessages().get("Player_Gets_Key_Message").replaceAll("%key_name%", crate.getKeyBuilder().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)).replaceAll("%crate_name%", crate.getName()).replaceAll("%amount_given%", Integer.toString(num)));
                            }
                            if(giveAsVirtualKeyIfInventoryFull){
                                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), mainCommand + " virtualkey give " + player2.getName() + " " + crate.getName() + " " + residue);
                            }
                        }
                    }
                    // Clears the shared address set after the loop.
                    MonthlyCrate.ips.clear();
                }
            } catch (Exception x) {
            }
        } else if(args[0].equalsIgnoreCase("giveall")){
            if (!sender.isOp() && !sender.hasPermission("AC.GiveAll")||(sender.hasPermission("AC.GiveAll"))) {
                if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                    Common.tell(sender, instance.getMessages().get("No_Permission"));
                }
                return true;
            }
            int num = 1;
            String a = "";
            if (args.length < 2) {
                if (!(sender instanceof Player)) {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                } else {
                    if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                        Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                    } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                }
                return true;
            }
            try {
                if (MonthlyCrate.isStringInt(args[2])) {
                    num = Integer.parseInt(args[2]);
                }
            } catch (Exception e) {
            }
            if (num > 9 * 256) {
                num = 9 * 256;
            }
            try {
                if (MonthlyCrate.containsCrate(args[1])) {
                    a = args[1];
                } else {
                    if (!(sender instanceof Player)) {
                        System.out.println("[AC] That is not a valid crate name! Do /" + mainCommand + " list and try again.");
                    } else Common.tell(sender, "&d&l [AC] &cThat is not a valid crate name! Do &d/" + mainCommand + " &clist and try again.");
                    return true;
                }
            } catch (Exception x) {
            }
            for (Player p2 : Bukkit.getServer().getOnlinePlayers()) {
                if (!((boolean) MonthlyCrate.defaultConfig.get("alts_get_giveall"))) {
                    if (MonthlyCrate.ips.contains("" + p2.getAddress().getAddress())) {
                        if (instance.getMessages().get("alt_message") != null && !instance.getMessages().get("alt_message").equals("")) {
                            Common.tell(p2, instance.getMessages().get("alt_message"));
                        }
                    } else {
                        if (MonthlyCrate.giveCrate(a, p2) == null) {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors.");
                            } else Common.tell(sender, "&d&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors.");
                            return true;
                        } else if (MonthlyCrate.ErrorsOnCrates.contains(args[1])) {
                            if (!(sender instanceof Player)) {
                                System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors.");
                            } else Common.tell(sender, "&d&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors.");
                            return true;
                        } else {
                            MonthlyCrate.ips.add("" + p2.getAddress().getAddress());
                            ItemStack crate = MonthlyCrate.giveCrate(args[1], p2);
                            crate.setAmount(num);
                            Utils.addItemAndDropRestPreCrateDropEvent(p2, crate);
                            if (instance.getMessages().get("Player_Gets_MCrate_Message") != null && !instance.getMessages().get("Player_Gets_MCrate_Message").equals("")) {
                                Common.tell(p2, instance.getMessages().get("Player_Gets_MCrate_Message").replaceAll("%crate_name%", MonthlyCrate.giveCrate(args[1], p2).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                            }
                        }
                    }
                } else {
                    if (MonthlyCrate.giveCrate(a, p2) == null) {
                        if (!(sender instanceof Player)) {
                            System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors.");
                        } else Common.tell(sender, "&d&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors.");
                        return true;
                    } else if (MonthlyCrate.ErrorsOnCrates.contains(args[1])) {
                        if (!(sender instanceof Player)) {
                            System.out.println("[AC] The crate is not configured properly, please do /" + mainCommand + " errors.");
                        } else Common.tell(sender, "&d&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors.");
                        return true;
                    } else {
                        ItemStack crate = MonthlyCrate.giveCrate(args[1], p2);
                        crate.setAmount(num);
                        Utils.addItemAndDropRestPreCrateDropEvent(p2, crate);
                        if (instance.getMessages().get("Player_Gets_MCrate_Message") != null && !instance.getMessages().get("Player_Gets_MCrate_Message").equals("")) {
                            Common.tell(p2, instance.getMessages().get("Player_Gets_MCrate_Message").replaceAll("%crate_name%", MonthlyCrate.giveCrate(args[1], p2).getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(num)));
                        }
                    }
                }
            }
            MonthlyCrate.ips.clear();
            return true;

        } else if (args[0].equalsIgnoreCase("virtualkey")) {
            if (!((boolean) MonthlyCrate.defaultConfig.get("VirtualKeys_Enabled"))) {
                if (sender.isOp() || sender.hasPermission("AC.Give")) {
                    Common.tell(sender, "&cThis feature is disabled in config.yml");
                }
                return true;
            }

            // Usage. The admin forms are listed only to ops and holders of AC.Give.
            if (args.length < 2) {
                Common.tell(sender, (" &e/" + mainCommand + " virtualkey gift &6<player> <keyName> &2<amount> &7- &fGifts Player a key from your virtual key balance."));
                if (sender.isOp() || sender.hasPermission("AC.Give")) {
                    Common.tell(sender, (" &e/" + mainCommand + " virtualkey give &6<player> <keyName> &2<amount> &7- &fGives Player the specified key."));
                    Common.tell(sender, (" &e/" + mainCommand + " virtualkey set &6<player> <keyName> &2<amount> &7- &fSets the Players virtual key balance to the given amount."));
                }
                return true;
            }
            // withdraw <crate> [amount]: turns virtual keys into key items for the sender. Players
            // need op or AC.Withdraw. A console withdraw that passes the argument check does
            // nothing.
            if (args[1].equalsIgnoreCase("withdraw")) {
                if (sender instanceof Player) {
                    if (!sender.isOp() && !sender.hasPermission("AC.Withdraw")) {
                        Common.tell(sender, ("&cSorry, You Don't Have The Correct Permissions to use This Command."));
                        return true;
                    }
                }
                if (args.length < 3) {
                    if (!(sender instanceof Player)) {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                    } else {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                    }
                    return true;
                } else if (sender instanceof Player) {
                    Player p2 = (Player) sender;

                    int num = 1;
                    if (args.length > 3) {
                        try {
                            if (Utils.isStringInt(args[3])) {
                                num = Integer.parseInt(args[3]);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Zero or negative amounts are refused.
                    if (num <= 0) {
                        Common.tell(sender, ("&e&l [AC] &cPlease enter a valid number to gift!"));
                        return true;
                    }
                    if (!MonthlyCrate.CrateNames.contains(args[2])) {
                        sender.sendMessage(Common.colorize("&e&l [AC] &cThat is not a valid key name! Do &e/" + mainCommand + " &clist and try again."));
                        return true;
                    } else {
                        Crate crate = MonthlyCrate.getCratesHandler().getCrate(args[2]);
                        if (crate.getKeyBuilder() == null) {
                            Common.tell(sender, ("&e&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors."));
                            return true;
                        }
                        int amountOfKeys = 0;
                        PlayerData pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData((p2.getUniqueId().toString()));
                        // The balance counts as 0 when there is no entry for the crate.
                        if (pd.getKeyData().containsKey(args[2])) {
                            amountOfKeys = pd.getKeyAmount(args[2]);
                        }

                        // The balance must cover the whole amount: a balance of 2 cannot withdraw
                        // 3.
                        if (num > amountOfKeys) {
                            Common.tell(sender, ("&e&l [AC] &cYou don't have enough keys to withdraw."));
                            return true;
                        }

                        // The balance is lowered before the items are given: with 5 keys,
                        // withdrawing 3 leaves 2 and gives 3 items.
                        pd.setKeyAmount(args[2],amountOfKeys-num);

                        ItemStack crateItemClone = crate.getKeyBuilder().getItem().clone();
                        crateItemClone.setAmount(num);
                        int residue = Utils.addItemAndDropRestPreCrateDropEvent(p2,crateItemClone,true,true);
                        boolean giveAsVirtualKeyIfInventoryFull = (boolean) MonthlyCrate.defaultConfig.get("Give_As_Virtualkey_If_Inventory_Full");
                        if(giveAsVirtualKeyIfInventoryFull){
                            num=num-residue;
                        }
                        if(giveAsVirtualKeyIfInventoryFull){
                            // Keys the add helper reports as residue go back to the balance
                            // through the dispatched virtualkey give. num is lowered first, so the
                            // Virtualkey_Withdraw message shows what was handed over.
                            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), mainCommand + " virtualkey give " + p2.getName() + " " + crate.getName() + " " + residue);
                        }

                        Common.tell(p2,instance.getMessages().get("Virtualkey_Withdraw").replaceAll("%amount_withdrawn%",Integer.toString(num)).replaceAll("%player%",sender.getName()).replaceAll("%player_name%",sender.getName()).replaceAll("%crate_name%",crate.getName()));
                        return true;
                    }
                }
                return true;
            } else if (args[1].equalsIgnoreCase("gift")) {
                if (!sender.isOp() && !sender.hasPermission("AC.Gift")) {
                    if (instance.getMessages().get("No_Permission") != null && !instance.getMessages().get("No_Permission").equals("")) {
                        Common.tell(sender, instance.getMessages().get("No_Permission"));
                    }
                    return true;
                }
                if (args.length < 4) {
                    if (!(sender instanceof Player)) {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                    } else {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                    }
                    return true;
                } else {
                    OfflinePlayer op = null;
                    try {
                        op = Bukkit.getOfflinePlayer(args[2]);
                        // The target must be in the online player collection; otherwise
                        // Virtualkey_Gift_Failed or a default text is shown.
                        if (op == null || !Bukkit.getOnlinePlayers().contains(op)) {
                            if (!(sender instanceof Player)) {
                                if (instance.getMessages().get("Virtualkey_Gift_Failed") != null && !instance.getMessages().get("Virtualkey_Gift_Failed").equals("")) {
                                    System.out.println(instance.getMessages().get("Virtualkey_Gift_Failed").replaceAll("%main_command%", mainCommand));
                                } else System.out.println("&e&l [AC] &cFailed to gift the key, you can only gift keys to online players.");

                            } else {
                                if (instance.getMessages().get("Virtualkey_Gift_Failed") != null && !instance.getMessages().get("Virtualkey_Gift_Failed").equals("")) {
                                    Common.tell(sender, instance.getMessages().get("Virtualkey_Gift_Failed").replaceAll("%main_command%", mainCommand));
                                } else Common.tell(sender, ("&e&l [AC] &cFailed to gift the key, you can only gift keys to online players."));
                            }
                            return true;

                        }
                    } catch (Exception e) {
                        System.out.println(e);
                    }

                    // The amount comes from args[4] and defaults to 1; zero or less is refused.
                    int num = 1;
                    if (args.length > 4) {
                        try {
                            if (Utils.isStringInt(args[4])) {
                                num = Integer.parseInt(args[4]);
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (num <= 0) {
                        Common.tell(sender, ("&e&l [AC] &cPlease enter a valid number to gift!"));
                        return true;
                    }
                    if (sender instanceof Player) {
                        // Gifting to yourself changes no balance. Only the Gifted_Keys_Received
                        // message is sent, when it is configured.
                        if (sender.getName().equalsIgnoreCase(op.getName())) {
                            if (instance.getMessages().containsKey("Gifted_Keys_Received")) {
                                Common.tell(((Player) op), instance.getMessages().get("Gifted_Keys_Received").replace("%gifter_player_name%", sender.getName()).replace("%gifted_crate_name%", args[3]).replace("%gifted_amount%", Integer.toString(num)));
                            }
                            return true;
                        }
                    }
                    if (MonthlyCrate.CrateNames.contains(args[3])) {
                        if (MonthlyCrate.getCratesHandler().getCrate(args[3]).getKeyBuilder() == null) {
                            Common.tell(sender, ("&e&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors."));
                            return true;
                        }
                        // A player who gifts must cover the amount from their own balance, which
                        // is lowered first. The console skips this, so a console gift only adds
                        // keys.
                        if (sender instanceof Player) {
                            Player p2 = (Player) sender;

                            int amountOfKeys = 0;
                            PlayerData pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData((p2.getUniqueId().toString()));
                            if (pd.getKeyData().containsKey(args[3])) {
                                amountOfKeys = pd.getKeyAmount(args[3]);
                            }

                            if (num > amountOfKeys) {
                                if (instance.getMessages().containsKey("Not_Enough_Keys_Gift")) {
                                    Common.tell(((Player) sender), instance.getMessages().get("Not_Enough_Keys_Gift"));
                                } else Common.tell(sender, ("&e&l [AC] &cYou don't have enough keys to gift."));
                                return true;
                            }


                            pd.setKeyAmount(args[3], amountOfKeys - num);
                        }

                        // The target's balance rises by num: 4 stored keys plus a gift of 3 makes
                        // 7.
                        int amountOfKeys = 0;
                        PlayerData pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData((op.getUniqueId().toString()));
                        if (pd.getKeyData().containsKey(args[3])) {
                            amountOfKeys = pd.getKeyAmount(args[3]);
                        }
                        pd.setKeyAmount(args[3], num + amountOfKeys);

                        if(op.isOnline()){
                            Common.tell(((Player) op), instance.getMessages().get("Gifted_Keys_Received").replaceAll("%gifter_player_name%", sender.getName()).replaceAll("%gifted_crate_name%", args[3]).replaceAll("%gifted_amount%", Integer.toString(num)));
                        }
                        // The sender is told with Gifted_Keys, which fills %gifted_player_name%,
                        // %gifted_crate_name% and %gifted_amount%.
                        Common.tell(sender, instance.getMessages().get("Gifted_Keys").replaceAll("%gifted_player_name%", op.getName()).replaceAll("%gifted_crate_name%", args[3]).replaceAll("%gifted_amount%", Integer.toString(num)));

                    } else {
                        sender.sendMessage(Common.colorize("&e&l [AC] &cThat is not a valid key name! Do &e/" + mainCommand + " &clist and try again."));
                    }
                    return true;
                }
            } else if (args[1].equalsIgnoreCase("give")) {
                if ((sender instanceof Player)) {
                    if ((!sender.isOp() && !sender.hasPermission("AC.VGive"))) {
                        Common.tell(sender, ("&cSorry, You Don't Have The Correct Permissions to use This Command."));
                        return true;
                    }
                }
                if (args.length < 4) {
                    if (!(sender instanceof Player)) {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                    } else {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                    }
                    return true;
                } else {
                    OfflinePlayer op = null;

                    try {
                        op = Bukkit.getOfflinePlayer(args[2]);

                        if (op == null) {
                            Common.tell(sender, ("&e&l [AC] &cFailed to give the key, couldn't find the player!"));
                            return true;
                        }
                    } catch (Exception e) {
                        System.out.println(e);
                    }

                    int num = 1;
                    if (args.length > 4) {
                        try {
                            if (Utils.isStringInt(args[4])) {
                                num = Integer.parseInt(args[4]);
                            }
                        } catch (Exception e) { }
                    }

                    // A zero or negative amount ends the command without a message.
                    if (num <= 0) {
                        return true;
                    }

                    Player plKey = null;

                    if (MonthlyCrate.CrateNames.contains(args[3])) {
                        if (MonthlyCrate.getCratesHandler().getCrate(args[3]).getKeyBuilder() == null) {
                            Common.tell(sender, ("&e&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors."));
                            return true;
                        }

                        int keys = 0;
                        PlayerData pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData((op.getUniqueId().toString()));
                        if (pd.getKeyData().containsKey(args[3])) {
                            keys = pd.getKeyAmount(args[3]);
                        }
                        // total is the new balance, and total - keys equals num, which is the
                        // amount reported: 4 stored plus 3 given stores 7 and reports 3.
                        int total = num + keys;

                        pd.setKeyAmount(args[3], total);

                        // Messages are sent only when the target is online; offline targets still
                        // get the balance.
                        if (op.isOnline()) {
                            plKey = (Player) op;

                            if (instance.getMessages().get("Player_Gets_Virtualkey_Message") != null && !instance.getMessages().get("Player_Gets_Virtualkey_Message").equals("")) {
                                Common.tell(plKey, instance.getMessages().get("Player_Gets_Virtualkey_Message").replaceAll("%key_name%", MonthlyCrate.getCratesHandler().getCrate(args[3]).getKeyBuilder().getItem().getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(total - keys)));
                            }
                            if (instance.getMessages().containsKey("Given_Virtualkeys")) {
                                Common.tell(sender, instance.getMessages().get("Given_Virtualkeys").replace("%player%", op.getName()).replace("%amount%", Integer.toString(total - keys)));
                            } else {
                                Common.tell(sender, "&e&l [AC] &eGiven " + (total - keys) + " virtual key(s) to " + op.getName() + "!");
                            }
                        }
                    } else {
                        sender.sendMessage(Common.colorize("&e&l [AC] &cThat is not a valid key name! Do &e/" + mainCommand + " &clist and try again."));
                    }
                }
            } else if (args[1].equalsIgnoreCase("giveall")) {
                if ((sender instanceof Player)) {
                    if ((!sender.isOp() && !sender.hasPermission("AC.VGive"))) {
                        Common.tell(sender, ("&cSorry, You Don't Have The Correct Permissions to use This Command."));
                        return true;
                    }
                }
                if (args.length < 3) {
                    if (!(sender instanceof Player)) {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                    } else {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                    }
                    return true;
                }

                int num = 1;
                if (args.length > 3) {
                    try {
                        if (Utils.isStringInt(args[3])) {
                            num = Integer.parseInt(args[3]);
                        }
                    } catch (Exception e) { }
                }

                if (num <= 0) {
                    return true;
                }

                if (MonthlyCrate.CrateNames.contains(args[2])) {

                    if (MonthlyCrate.getCratesHandler().getCrate(args[2]).getKeyBuilder() == null) {
                        Common.tell(sender, ("&e&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors."));
                        return true;
                    }

                    // Each player's balance goes from keys to keys + num.
                    for (Player p2 : Bukkit.getServer().getOnlinePlayers()) {

                        int gained = num;
                        int keys = 0;
                        PlayerData pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData((p2.getUniqueId().toString()));
                        if (pd.getKeyData().containsKey(args[2])) {
                            keys = pd.getKeyAmount(args[2]);
                        }
                        int total = gained + keys;
                        pd.setKeyAmount(args[2], total);

                        if (p2.isOnline() && instance.getMessages().get("Player_Gets_Virtualkey_Message") != null && !instance.getMessages().get("Player_Gets_Virtualkey_Message").equals("")) {
                            Common.tell(p2, instance.getMessages().get("Player_Gets_Virtualkey_Message").replaceAll("%key_name%", MonthlyCrate.getCratesHandler().getCrate(args[2]).getKeyBuilder().getItemMeta().getDisplayName()).replaceAll("%amount_given%", Integer.toString(total - keys)));
                        }
                    }
                } else {
                    sender.sendMessage(Common.colorize("&e&l [AC] &cThat is not a valid key name! Do &e/" + mainCommand + " &clist and try again."));
                }

            } else if (args[1].equalsIgnoreCase("set")) {
                if ((sender instanceof Player)) {
                    if ((!sender.isOp() && !sender.hasPermission("AC.VSet"))) {
                        Common.tell(sender, ("&cSorry, You Don't Have The Correct Permissions to use This Command."));
                        return true;
                    }
                }
                if (args.length < 4) {
                    if (!(sender instanceof Player)) {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            System.out.println(instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else System.out.println("[AC] Command arguments are not used correctly, please do /" + mainCommand + " for more information!");

                    } else {
                        if (instance.getMessages().get("Incorrect_Arguments") != null && !instance.getMessages().get("Incorrect_Arguments").equals("")) {
                            Common.tell(sender, instance.getMessages().get("Incorrect_Arguments").replaceAll("%main_command%", mainCommand));
                        } else Common.tell(sender, "&d&l [AC] &cCommand arguments are not used correctly, please do &d/" + mainCommand + " &cfor more information!");
                    }
                    return true;
                }

                OfflinePlayer op = null;

                try {
                    op = Bukkit.getOfflinePlayer(args[2]);
                    if (op == null) {
                        Common.tell(sender, ("&e&l [AC] &cFailed to set the keys, couldn't find the player!"));
                        return true;
                    }
                } catch (Exception e) { System.out.println(e); }

                int num = 1;
                if (args.length > 4) {
                    try {
                        if (Utils.isStringInt(args[4])) {
                            num = Integer.parseInt(args[4]);
                        }
                    } catch (Exception e) { }
                }

                if (MonthlyCrate.CrateNames.contains(args[3])) {
                    if (MonthlyCrate.getCratesHandler().getCrate(args[3]).getKeyBuilder() == null) {
                        Common.tell(sender, ("&e&l [AC] &cThe crate is not configured properly, please do /" + mainCommand + " errors."));
                        return true;
                    }

                    // Negative amounts are stored as 0. A missing or non-integer amount sets the
                    // balance to 1.
                    if (num < 0) {
                        num = 0;
                    }

                    // Replaces the balance outright instead of adding to it: a stored 9 set to 2
                    // becomes 2.
                    PlayerData pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData((op.getUniqueId().toString()));
                    pd.setKeyAmount(args[3], num);
                    if (!(sender instanceof Player)) {
                        if (instance.getMessages().get("Virtualkeys_Set") != null && !instance.getMessages().get("Virtualkeys_Set").equals("")) {
                            System.out.println(instance.getMessages().get("Virtualkeys_Set").replace("%crate%",args[3]).replace("%amount%",Integer.toString(num)).replaceAll("%player%",op.getName()));
                        } else System.out.println("&e&l [AC] &eSuccessfully set the %player% user's %crate%'s virtual key balance to %amount%!".replace("%crate%",args[3]).replace("%amount%",Integer.toString(num)).replaceAll("%player%",op.getName()));
                    } else {
                        if (instance.getMessages().get("Virtualkeys_Set") != null && !instance.getMessages().get("Virtualkeys_Set").equals("")) {
                            Common.tell(sender,instance.getMessages().get("Virtualkeys_Set").replace("%crate%",args[3]).replace("%amount%",Integer.toString(num)).replaceAll("%player%",op.getName()));
                        } else Common.tell(sender,"&e&l [AC] &eSuccessfully set the %player% user's %crate%'s virtual key balance to %amount%!".replace("%crate%",args[3]).replace("%amount%",Integer.toString(num)).replaceAll("%player%",op.getName()));
                    }
                } else {
                    sender.sendMessage(Common.colorize("&e&l [AC] &cThat is not a valid key name! Do &e/" + mainCommand + " &clist and try again."));
                }
            } else {
                Common.tell(sender, (" &e/" + mainCommand + " virtualkey gift &6<player> <keyName> &2<amount> &7- &fGifts Player a key from your virtual key balance."));
                Common.tell(sender, (" &e/" + mainCommand + " virtualkey give &6<player> <keyName> &2<amount> &7- &fGives Player the specified key."));
                Common.tell(sender, (" &e/" + mainCommand + " virtualkey set &6<player> <keyName> &2<amount> &7- &fSets the Players virtual key balance to the given amount."));
            }
            return true;
        }


        // Subcommands that match no branch, and branches that finish without returning, end here.
        return true;
    }

    /**
     * Left empty; this class does all of its handling in onCommand.
     */
    @Override
    protected void run(CommandSender player, String[] args) {

    }
    /**
     * Strips every leading and trailing single or double quote, in any mix, so "'abc'" and ""abc"
     * both give abc. A string made only of quotes becomes empty. text must not be null.
     */
    public static String stripQuotes(String text) {
        while (text.startsWith("'") || text.startsWith("\"")) {
            text = text.substring(1);
        }
        while (text.endsWith("'") || text.endsWith("\"")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
