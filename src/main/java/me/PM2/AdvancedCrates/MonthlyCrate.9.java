package me.PM2.AdvancedCrates;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import me.PM2.AdvancedCrates.playerHandler.PlayerDataManager;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class MonthlyCrate extends JavaPlugin {
    private final List<RepeatingTaskHelper> contrabandBlockProtection = new ArrayList<>();
    private PlayerDataManager playerDataManager = new PlayerDataManager();

    public static ArrayList<Location> getSpawnLocations2(Location center, int total) {
        // With total 4 the step is π/2, giving points at (cx+4.5, cz), (cx, cz+4.5), (cx-4.5, cz)
        // and (cx, cz-4.5). Zero or negative total yields an empty list.
        double angle = 2 * Math.PI / total;
        ArrayList<Location> location = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            double a = i * angle;
            double x = center.getX() + 4.5 * Math.cos(a);
            double z = center.getZ() + 4.5 * Math.sin(a);
            location.add(new Location(center.getWorld(), x, center.getY(), z));
        }
        return location;
    }

    static Location[] getSpawnLocations2(Location center, double radius, int total) {
        double angle = (Math.PI * 2) / total;
        World world = center.getWorld();
        double x = center.getX();
        double y = center.getY();
        double z = center.getZ();
        // A negative total throws NegativeArraySizeException here. Zero gives an empty array.
        Location[] locations = new Location[total];
        for (int i = 0; i < total; i++) {
            double a = i * angle;
            double x2 = x + (radius * Math.cos(a));
            double z2 = z + (radius * Math.sin(a));
            locations[i] = new Location(world, x2, y, z2);
        }
        return locations;
    }

    /**
     * Returns the live list, so callers' changes affect this plugin's state.
     */
    public List<RepeatingTaskHelper> getContrabandBlockProtection() {
        return contrabandBlockProtection;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    private static void loadConfig0() {
        try {
            String resource = "%%__RESOURCE__%%";
            String nonce = "%%__NONCE__%%";
            String user = "%%__USER__%%";

            // Contact ID Verification API
            URL url = new URL("https://api.spigotmc.org/legacy/premium.php?user_id=" + user + "&resource_id=" + resource + "&nonce=" + nonce);
            URLConnection conn = url.openConnection();

            // The one-second limits cap how long this blocks when the API is slow.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            ((HttpURLConnection) conn).setInstanceFollowRedirects(true);

            // API Response
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String s = reader.readLine();
            // Only the exact body "false" blocks loading; any other first line, or null for an
            // empty response, lets it through. The RuntimeException is not an IOException, so the
            // catch below does not swallow it.
            if ("false".equals(s)) {
                throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
            }
        } catch (IOException e) {
            // the check is skipped when the API cannot be reached
        }
    }
}
