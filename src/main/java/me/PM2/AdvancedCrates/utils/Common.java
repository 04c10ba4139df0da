/*
 * Static helpers for chat text and command registration. Outgoing text passes through colorize,
 * which first fills PlaceholderAPI placeholders when MonthlyCrate.isUsingPAPI is set. It then
 * turns hex codes into the section-sign x form through translateHexColorCodes, and finally
 * converts & codes. tell sends that result to a sender unless the sender is a player whose stored
 * data has messages disabled. Other helpers map a player's yaw to a compass word, strip colors,
 * and use reflection to reach the server's CommandMap or build PluginCommand objects bound to the
 * plugin instance.
 */
package me.PM2.AdvancedCrates.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.libs.org.apache.commons.lang3.reflect.FieldUtils;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;

@SuppressWarnings("unused")
public class Common {

    /**
     * Players are looked up by UUID string and getPlayerData is expected to return an entry for
     * them; senders that are not players, such as the console, always receive the message.
     */
    public static void tell(CommandSender s, String string){
        if(s instanceof Player){
            Player p = (Player) s;
            PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(p.getUniqueId().toString());
            if(playerData.isDisabledMessages()){
                return;
            }
        }
        s.sendMessage(colorize(string));
    }

    /**
     * Negative yaw is shifted into 0..360 by adding 360, then split into 90-degree bands centred
     * on the cardinal directions; for example, yaw -100 becomes 260, which falls in 225..315 and
     * gives EAST. The final NORTH is reached only when no comparison holds, as for a NaN yaw.
     */
    public static String getPlayerDirection(Player player) {
        float yaw = player.getLocation().getYaw();
        if (yaw < 0)
            yaw += 360;
        if(yaw >=315 || yaw < 45){
            return "SOUTH";
        } else if(yaw < 135){
            return "WEST";
        } else if(yaw < 225){
            return "NORTH";
        } else if(yaw < 315){
            return "EAST";
        }

        return "NORTH";
    }


    /**
     * Placeholders are filled against the first online player, or null when nobody is online, and
     * any exception from PlaceholderAPI is swallowed so the text continues unchanged.
     */
    public static String colorize(String s){
        if (MonthlyCrate.isUsingPAPI) {
            try {
                s = PlaceHolderAPIHandler.setPlaceHolders(Bukkit.getOnlinePlayers().stream().findFirst().orElse(null), s);
            }catch (Exception ignored){}
        }
        return ChatColor.translateAlternateColorCodes('&', translateHexColorCodes("#", "", s));
    }

    /**
     * Same steps as colorize, but placeholders are filled against the given player.
     */
    public static String colorizePAPIPlayer(String s,Player player){
        if (MonthlyCrate.isUsingPAPI) {
            try {
                s = PlaceHolderAPIHandler.setPlaceHolders(player, s);
            }catch (Exception ignored){}
        }
        return ChatColor.translateAlternateColorCodes('&', translateHexColorCodes("#", "", s));
    }


    /**
     * Every startTag + six hex digits + endTag match becomes COLOR_CHAR x followed by COLOR_CHAR
     * before each digit; with "#" and "", "#FF0000" becomes §x§F§F§0§0§0§0. Null or empty input
     * returns "" rather than null. The tags are placed into the regex unescaped, so they must not
     * contain regex metacharacters.
     */
    public static String translateHexColorCodes(String startTag, String endTag, String message)
    {
        if (message == null || message.isEmpty())
            return "";

        final Pattern hexPattern = Pattern.compile(startTag + "([A-Fa-f0-9]{6})" + endTag);
        final Matcher matcher = hexPattern.matcher(message);
        final StringBuffer buffer = new StringBuffer(message.length() + 4 * 8);

        while (matcher.find())
        {
            final String group = matcher.group(1);

            // appendReplacement treats $ and \ specially, but this replacement holds only section
            // signs, x and hex digits.
            matcher.appendReplacement(buffer, COLOR_CHAR + "x"
                    + COLOR_CHAR + group.charAt(0) + COLOR_CHAR + group.charAt(1)
                    + COLOR_CHAR + group.charAt(2) + COLOR_CHAR + group.charAt(3)
                    + COLOR_CHAR + group.charAt(4) + COLOR_CHAR + group.charAt(5)
            );
        }

        return matcher.appendTail(buffer).toString();
    }

    public static final char COLOR_CHAR = '\u00A7';



    /**
     * Builds a new list and leaves the input untouched; an empty list gives an empty list.
     */
    public static List<String> colorizeList(List<String> list){
        int size = list.size();
        List<String> finishedList = new ArrayList<>();
        for(int i = 0; i < size; i++){
            finishedList.add(colorize(list.get(i)));
        }
        return finishedList;
    }

    public static String removeColors(String s){
        return ChatColor.stripColor(s);
    }



    /**
     * Reads the private commandMap field from the server's runtime class and registers the command
     * using its label as the fallback prefix; on any failure the trace is printed and nothing is
     * registered.
     */
    public static void registerCommand(Command command) {
        try {
            Field commandMapFiled = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapFiled.setAccessible(true);
            CommandMap commandMap = (CommandMap) commandMapFiled.get(Bukkit.getServer());
            commandMap.register(command.getLabel(), command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The (String, Plugin) constructor is not public, so it is opened with setAccessible; the
     * result is not registered here and is null on failure.
     */
    public static PluginCommand createPluginCommand(@Nonnull String name) {
        try {
            Constructor<PluginCommand> c = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);

            c.setAccessible(true);
            return c.newInstance(name, MonthlyCrate.getInstance());

        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns null when the plugin manager is not a SimplePluginManager; forceAccess true lets
     * FieldUtils read the private field, and a read failure becomes a RuntimeException.
     */
    public static CommandMap getCommandMapInstance() {
        if ( Bukkit.getPluginManager() instanceof SimplePluginManager ) {
            SimplePluginManager spm = (SimplePluginManager) Bukkit.getPluginManager();
            try {
                Class<?> clazz = spm.getClass();
                Field field = FieldUtils.getDeclaredField(clazz, "commandMap", true);
                CommandMap commandMap = (CommandMap) field.get(spm);
                return commandMap;
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Can't get the Bukkit CommandMap instance.");
            }
        }
        return null;
    }



}
