/*
 * Registers a PlaceholderAPI expansion under the identifier advancedcrates and offers a static
 * pass-through to PlaceholderAPI.setPlaceholders, which Common uses. Identifiers are split on
 * underscores, and only three-part ones are answered. virtual_keys_total and total_virtual_keys
 * sum all of the player's stored key counts. virtual_keys_<crate> returns the count for a crate
 * matched by name, ignoring case. onPlaceholderRequest and onRequest apply the same rules for
 * online and offline players, and any other identifier returns null.
 */
package me.PM2.AdvancedCrates.utils;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class PlaceHolderAPIHandler extends PlaceholderExpansion{

    private final MonthlyCrate instance;

    public PlaceHolderAPIHandler(MonthlyCrate instance){
        this.instance = instance;
    }

    public static String setPlaceHolders(Player player,String s){
        return PlaceholderAPI.setPlaceholders(player, s);
    }


    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override
    public boolean persist(){
        return true;
    }

    @Override
    public boolean canRegister(){
        return true;
    }

    @Override
    public String getIdentifier(){
        return "advancedcrates";
    }

    @Override
    public String getAuthor(){
        // The authors list's toString gives a bracketed, comma-separated form such as "[a, b]".
        return instance.getDescription().getAuthors().toString();
    }

    @Override
    public String getVersion(){
        return instance.getDescription().getVersion();
    }

    @Override
    public String onPlaceholderRequest(Player player, String identifier){

        // A missing player yields an empty string rather than null.
        if(player == null){
            return "";
        }

        // For example, "virtual_keys_gold" splits into virtual, keys, gold; a crate name
        // containing underscores gives more than three parts and ends in null.
        String[] args = identifier.split("_");

        PlayerData playerData = instance.getPlayerDataManager().getPlayerData(player.getUniqueId().toString());
        if(args.length == 3) {
            if (args[0].equalsIgnoreCase("virtual")) {
                if (args[2].equalsIgnoreCase("total") && (args[1].equalsIgnoreCase("keys"))) {
                    // A one-element array lets the lambda add into a captured value; key data
                    // {a=2, b=3} returns "5".
                    final int[] number = {0};
                    playerData.getKeyData().values().forEach(i -> number[0] += i);

                    return Integer.toString(number[0]);
                }

                // Under virtual, an unknown crate name returns a readable message even when the
                // middle part is not keys.
                if (MonthlyCrate.getCratesHandler().getCratesSet().stream().noneMatch(s -> s.getName().equalsIgnoreCase(args[2]))) {
                    return "[" + args[2] + " is an invalid crate]";
                }
                // The noneMatch check above ensures a matching crate exists for get().
                Crate crate = MonthlyCrate.getCratesHandler().getCratesSet().stream().filter(s -> s.getName().equalsIgnoreCase(args[2])).findFirst().get();

                if (args[1].equalsIgnoreCase("keys")) {
                    String placeholder = "0";

                    // Any exception from getKeyAmount leaves the result at "0".
                    try {
                        placeholder = "" + playerData.getKeyAmount(crate.getName());
                    } catch (Exception ignored) {
                    }

                    return placeholder;
                }
            }else if(args[0].equalsIgnoreCase("total")){
                // Same sum as virtual_keys_total, written in a different word order.
                if(args[1].equalsIgnoreCase("virtual") && args[2].equalsIgnoreCase("keys")){
                    final int[] number = {0};
                    playerData.getKeyData().values().forEach(i -> number[0] += i);

                    return Integer.toString(number[0]);
                }
            }
        }

        return null;
    }

    /**
     * Same parsing and results as onPlaceholderRequest, but the player data is looked up by an
     * OfflinePlayer's UUID.
     */
    public String onRequest(OfflinePlayer player, String identifier){

        if(player == null){
            return "";
        }

        String[] args = identifier.split("_");

        PlayerData playerData = instance.getPlayerDataManager().getPlayerData(player.getUniqueId().toString());
        if(args.length == 3) {
            if (args[0].equalsIgnoreCase("virtual")) {
                if (args[2].equalsIgnoreCase("total") && (args[1].equalsIgnoreCase("keys"))) {
                    final int[] number = {0};
                    playerData.getKeyData().values().forEach(i -> number[0] += i);

                    return Integer.toString(number[0]);
                }

                if (MonthlyCrate.getCratesHandler().getCratesSet().stream().noneMatch(s -> s.getName().equalsIgnoreCase(args[2]))) {
                    return "[" + args[2] + " is an invalid crate]";
                }
                Crate crate = MonthlyCrate.getCratesHandler().getCratesSet().stream().filter(s -> s.getName().equalsIgnoreCase(args[2])).findFirst().get();

                if (args[1].equalsIgnoreCase("keys")) {
                    String placeholder = "0";

                    try {
                        placeholder = "" + playerData.getKeyAmount(crate.getName());
                    } catch (Exception ignored) {
                    }

                    return placeholder;
                }
            }else if(args[0].equalsIgnoreCase("total")){
                if(args[1].equalsIgnoreCase("virtual") && args[2].equalsIgnoreCase("keys")){
                    final int[] number = {0};
                    playerData.getKeyData().values().forEach(i -> number[0] += i);

                    return Integer.toString(number[0]);
                }
            }
        }

        return null;
    }

}
