package me.PM2.AdvancedCrates;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.cratesHandler.Pouch;
import me.PM2.AdvancedCrates.files.FileHandler;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.utils.ArmorStandBuilder;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.DynamicMaterial;
import me.PM2.HologramPackets.INMSHandler;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class MonthlyCrate extends JavaPlugin {

   /**
    * Values are read with casts, so each key must hold the type its reader expects.
    */
   public static HashMap<String, Object> defaultConfig = new HashMap<>();
   /**
    * Crate positions checked by GetRadius; only locations in the same world as the point are
    * compared.
    */
   public static List<Location> CratesLocations = new ArrayList<>();
   public static FileHandler MysteryItems;
    public static List<ItemStack> Round2MysteryItems(){
        List<ItemStack> reList = new ArrayList<>();
        List<String> Items = MysteryItems.getStringList("Round2_Mystery_Items");
        // One entry per config line, in config order; an entry is a material name, optionally
        // followed by a comma and a numeric data value.
        for (int x = 0; x < Items.size(); x++){
            ItemStack item = null;
            if(Items.get(x).split(",") != null){
                String[] itemSer = Items.get(x).split(",");
                if(itemSer.length > 1){
                    if(isStringInt(itemSer[1])){
                        try{
                            // The data value is cast to a byte, so 300 becomes 44 and 255 becomes
                            // -1.
                            item = DynamicMaterial.requestXMaterial(itemSer[0], (byte) Integer.parseInt(itemSer[1])).parseItem();
                        }catch (Exception e){
                            if (item == null){
                                // Whenever the material lookup throws or yields null, the whole
                                // raw entry and the name part go to createItem.
                                item = createItem(Items.get(x), itemSer[0]);
                            }
                        }
                        if(item == null){
                            item = createItem(Items.get(x), itemSer[0]);
                        }
                    }else{
                        try{
                            item = DynamicMaterial.fromString(itemSer[0]).parseItem();
                        }catch (Exception e){
                            if (item == null){
                                item = createItem(Items.get(x), itemSer[0]);
                            }
                        }
                        if(item == null){
                            item = createItem(Items.get(x), itemSer[0]);
                        }
                    }
                }else{
                    try{
                        item = DynamicMaterial.fromString(itemSer[0]).parseItem();
                    }catch (Exception e){
                        if (item == null){
                            item = createItem(Items.get(x), itemSer[0]);
                        }
                    }
                    if(item == null){
                        item = createItem(Items.get(x), itemSer[0]);
                    }
                }
            }else{
                try{
                    item = DynamicMaterial.fromString(Items.get(x)).parseItem();
                }catch (Exception e){
                    if (item == null){
                        item = createItem(Items.get(x), Items.get(x));
                    }
                }
                if(item == null){
                    item = createItem(Items.get(x), Items.get(x));
                }
            }
            reList.add(item);
        }
        return reList;
    }

    public static List<String> Round2MysteryNames(){
        List<String> re = new ArrayList<>();
        List<String> names =  MysteryItems.getStringList("Round2_Mystery_Item_Names");
        for (int x = 0; x < names.size(); x++){
            // Names keep config order, so index x lines up with the entry at x in
            // Round2MysteryItems.
            re.add(Common.colorize(names.get(x)));
        }
        return re;
    }

    // Lines are placed bottom-up: the last line lowest, each earlier one 0.25 higher.
    public static List<Object> publicHologram(Location location, Player player, List<String> Lines, INMSHandler nmsHandler){
        List<String> Copy = Lines;
        List<Object> reList = new ArrayList<>();
            // The first line sits at y-1.35: three lines land at y-1.35, y-1.10 and y-0.85.
            Location skLoc = new Location(location.getWorld(), location.getX() - 0.20,  location.getY() - 1.6, location.getZ() - 0.25);
            // Blank lines still advance the height before being skipped, so they leave a gap; the
            // returned list runs bottom line first.
            for(int x = Copy.size() - 1; x > -1; x--){
                skLoc.add(0, 0.25, 0);
                if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                    reList.add(nmsHandler.getEntityArmorStand(Copy.get(x).replaceAll("%player%",
                            player.getName()).replaceAll("%player_name%",
                            player.getName()).replaceAll("%player_displayname%",
                            player.getDisplayName()).replaceAll("\\{player_name\\}",
                            player.getName()), skLoc, true));
                }
            }
            return reList;
    }
    public static List<PacketHologram> publicHologramPacket(Location location, Player player, List<String> Lines, INMSHandler nmsHandler){
        List<String> Copy = Lines;
        List<PacketHologram> reList = new ArrayList<>();
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() - 1.6, location.getZ());
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                reList.add(new PacketHologram(Copy.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()), skLoc, nmsHandler, true));
            }
        }
        return reList;
    }

    public static List<ArmorStands> publicHologramPacketReal(Location location, Player player, List<String> Lines){
        List<String> Copy = Lines;
        List<ArmorStands> reList = new ArrayList<>();
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() - 1.6, location.getZ());
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                // Stands are spawned as real entities here, so each one must be removed by whoever
                // holds the returned list.
                reList.add(new ArmorStands(new ArmorStandBuilder(skLoc).withNoGravity().withSmall().withInvisible().withCustomName(true, Common.colorize(Copy.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()))).spawn())) ;

            }
        }
        return reList;
    }
    public static List<PacketHologram> publicHologramCosmicPacket(Location location, Player player, List<String> Lines, INMSHandler nmsHandler){
        List<String> Copy = Lines;
        List<PacketHologram> reList = new ArrayList<>();
        // Starts higher than publicHologramPacket: the last line sits at y+0.65, and each earlier
        // one 0.25 above it.
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() + 0.4, location.getZ());
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                reList.add(new PacketHologram(Copy.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()), skLoc, nmsHandler, true));
            }
        }
        return reList;
    }
    public static List<ArmorStands> publicHologramCosmicReal(Location location, Player player, List<String> Lines){
        List<String> Copy = Lines;
        List<ArmorStands> reList = new ArrayList<>();
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() + 0.4, location.getZ());
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                reList.add(new ArmorStands(new ArmorStandBuilder(skLoc).withInvisible().withNoGravity().withCustomName(true,
                        Common.colorize(Copy.get(x).replaceAll("%player%",
                                player.getName()).replaceAll("%player_name%",
                                player.getName()).replaceAll("%player_displayname%",
                                player.getDisplayName()).replaceAll("\\{player_name\\}",
                                player.getName()))).spawn()));
            }
        }
        return reList;
    }

    public static List<PacketHologram> CustomHolgorams(Location location, Player player, String crateTypeName, int amount, INMSHandler nmsHandler){
        Crate crateType = getCratesHandler().getCrate(crateTypeName);
        // Moves from the block corner to its centre and one block down before the crate's own text
        // offset is added.
        Location location1 = location.clone().add(0.5, -1, 0.5);
        if(crateType.getClosedCrateTextLocation() != null){
            location1.add(crateType.getClosedCrateTextLocation().getX(), crateType.getClosedCrateTextLocation().getY(), crateType.getClosedCrateTextLocation().getZ());
        }
        int Size = crateType.getClosedCrateText().size();
        List<PacketHologram> holograms = new ArrayList<>();

        // Walks the closed-crate text bottom-up like the other builders; blank lines get no
        // hologram but still leave a 0.25 gap.
        for (int x = Size - 1; x > -1; x--){
            location1.add(0, 0.25, 0);
            if(!crateType.getClosedCrateText().get(x).isEmpty()){
                PacketHologram hologram = new PacketHologram(crateType.getClosedCrateText().get(x).replaceAll("%virtualkeys_available%",
                        Integer.toString(amount)).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("\\{player_name\\}",
                        player.getName()), location1, nmsHandler, true);
                // Packets go to this player only, as soon as each hologram is built.
                hologram.sendAllPackets(player, true);
                holograms.add(hologram);
            }
        }
        return holograms;
    }

    public static void UpdateCustomVirtualKeys(Location crateLocation, Player player, Crate crateType, int alterAmount) {
        // Nothing to update when this player has no holograms at this crate.
        if(crateType.getHolograms(player.getUniqueId(), crateLocation).isEmpty()){
            return;
        }
        List<String> Copy = crateType.getClosedCrateText();
        List<String> Copy2 = new ArrayList<>();
        for (String s : Copy){
            if(s.isEmpty()){
                continue;
            }
            Copy2.add(s);
        }
        // Only as many lines as there are holograms for this player are visited.
        int Size = Copy.size();
        if(Size > crateType.getHolograms(player.getUniqueId(), crateLocation).size()){
             Size = crateType.getHolograms(player.getUniqueId(), crateLocation).size();
        }
        for (int x = Size - 1; x > -1; x--) {
            // Blank lines get no hologram, so they are dropped before indexing; x indexes both the
            // non-blank lines and this player's holograms at the crate.
            if(!Copy2.get(x).isEmpty() && Copy2.get(x).contains("%virtualkeys_available%")){
                // Only lines holding %virtualkeys_available% are renamed and resent; the metadata
                // packet is rebuilt before sending and goes to this player alone.
                crateType.getHolograms(player.getUniqueId(), crateLocation).get(x).setCustomName(Copy2.get(x).replaceAll("%virtualkeys_available%",
                        Integer.toString(alterAmount)).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("\\{player_name\\}",
                        player.getName()));
                crateType.getHolograms(player.getUniqueId(), crateLocation).get(x).createMetadataPacket();
                crateType.getHolograms(player.getUniqueId(), crateLocation).get(x).sendMetaDataPacket(player);
            }
        }
    }

    public static List<ArmorStands> publicPouchHologram(Location location, Player player, Pouch pouchType, double amount) {
        // Works on a copy, so the pouch's own hologram lines are never changed.
        List<String> Lines = new ArrayList<>(pouchType.getEndHologram());
        List<ArmorStands> reList = new ArrayList<>();
            String replace = null;
            Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() + 0.4, location.getZ());
            for(int x = Lines.size() - 1; x > -1; x--){
                skLoc.add(0, 0.25, 0);
                if(!Lines.get(x).isEmpty() && !(Lines.get(x).equals(""))) {
                    replace = Lines.get(x).replaceAll("%player%",
                            player.getName()).replaceAll("%player_name%",
                            player.getName()).replaceAll("%player_displayname%",
                            player.getDisplayName()).replaceAll("\\{player_name\\}",
                            player.getName()).replaceAll("\\{random_number\\}", NumberFormat.getInstance().format(amount));

                    reList.add(new ArmorStands(new ArmorStandBuilder(skLoc).withInvisible().withNoGravity().withCustomName(true,
                            Common.colorize(replace)).spawn()));
                }
            }
            return reList;
    }
    public static List<PacketHologram> publicPouchHologramPacket(Location location, Player player, Pouch pouchType, double amount, INMSHandler nmsHandler, int multiplyBy) {
        List<String> Lines = new ArrayList<>(pouchType.getEndHologram());
        List<PacketHologram> reList = new ArrayList<>();
        String replace = null;
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() + 0.4, location.getZ());
        for(int x = Lines.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Lines.get(x).isEmpty() && !(Lines.get(x).equals(""))) {
                replace = Lines.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()).replaceAll("\\{random_number\\}", NumberFormat.getInstance().format(amount)).replaceAll("%pouch_multiplier%", pouchType.getPouchMultiplierPlaceholder().replace("%amount%", ""+multiplyBy));
                reList.add(new PacketHologram(replace, skLoc, skLoc.getY(), nmsHandler));
            }
        }
        return reList;
    }
    /**
     * Same as publicPouchHologramPacket, but the amount is inserted exactly as given, with no
     * number formatting.
     */
    public static List<PacketHologram> publicPouchHologram2Packet(Location location, Player player, Pouch pouchType, String amount, INMSHandler nmsHandler, int multiplyBy) {
        List<String> Lines = new ArrayList<>(pouchType.getEndHologram());
        List<PacketHologram> reList = new ArrayList<>();
        String replace = null;
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() + 0.4, location.getZ());
        for(int x = Lines.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Lines.get(x).isEmpty() && !(Lines.get(x).equals(""))) {
                replace = Lines.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()).replaceAll("\\{random_number\\}", amount).replaceAll("%pouch_multiplier%", pouchType.getPouchMultiplierPlaceholder().replace("%amount%", ""+multiplyBy));
                reList.add(new PacketHologram(replace, skLoc, skLoc.getY(), nmsHandler));
            }
        }
        return reList;
    }
    /**
     * Same as publicPouchHologram, but the amount text is inserted as given and no
     * %pouch_multiplier% is replaced.
     */
    public static List<ArmorStands> publicPouchHologram2(Location location, Player player, Pouch pouchType, String amount) {
        List<String> Lines = new ArrayList<>(pouchType.getEndHologram());
        List<ArmorStands> reList = new ArrayList<>();
        String replace = null;
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() + 0.4, location.getZ());
        for(int x = Lines.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Lines.get(x).isEmpty() && !(Lines.get(x).equals(""))) {
                replace = Lines.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()).replaceAll("\\{random_number\\}", amount);

                reList.add(new ArmorStands(new ArmorStandBuilder(skLoc).withNoGravity().withInvisible().withCustomName(true, Common.colorize(replace)).spawn()));
            }
        }
        return reList;
    }

    // The start offset depends on which side of the pyramid the text faces.
    public static List<Object> publicHologramPyramid(Location location, Player player, List<String> Lines, String piece, INMSHandler nmsHandler){
        List<String> Copy = Lines;
        List<Object> reList = new ArrayList<>();
        Location skLoc = null;
        // Side names match case-insensitively; any other value, including null-free unknown names,
        // takes the last offset.
        if(piece.equalsIgnoreCase("South")){
            skLoc = new Location(location.getWorld(), location.getX() - 1.35, location.getY() + 0.9, location.getZ() - 0.5);
        }else if(piece.equalsIgnoreCase("East")){
            skLoc = new Location(location.getWorld(), location.getX() - 1.2, location.getY() + 0.9, location.getZ());
        }else if(piece.equalsIgnoreCase("North")){
            skLoc = new Location(location.getWorld(), location.getX() - 0.9, location.getY() + 0.9, location.getZ() - 1.45);
        }else{
            skLoc = new Location(location.getWorld(), location.getX() - 2.2, location.getY() + 0.9, location.getZ() - 0.25);
        }

        // All sides start at y+0.9, so the last line sits at y+1.15 with earlier lines 0.25 above
        // it.
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                reList.add(nmsHandler.getEntityArmorStand(Copy.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()), skLoc, skLoc.getY()));
            }
        }
        return reList;
    }
    public static List<PacketHologram> publicHologramPyramidPacket(Location location, Player player, List<String> Lines, String piece, INMSHandler nmsHandler){
        List<String> Copy = Lines;
        List<PacketHologram> reList = new ArrayList<>();
        Location skLoc = null;
        if(piece.equalsIgnoreCase("South")){
            skLoc = new Location(location.getWorld(), location.getX() - 1.35, location.getY() + 0.9, location.getZ() - 0.5);
        }else if(piece.equalsIgnoreCase("East")){
            skLoc = new Location(location.getWorld(), location.getX() - 1.2, location.getY() + 0.9, location.getZ());
        }else if(piece.equalsIgnoreCase("North")){
            skLoc = new Location(location.getWorld(), location.getX() - 0.9, location.getY() + 0.9, location.getZ() - 1.45);
        }else{
            skLoc = new Location(location.getWorld(), location.getX() - 2.2, location.getY() + 0.9, location.getZ() - 0.25);
        }
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                reList.add(new PacketHologram(Copy.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()), skLoc, skLoc.getY(), nmsHandler));
            }
        }
        return reList;
    }
    public static List<ArmorStands> publicHologramPyramidPacketReal(Location location, Player player, List<String> Lines, String piece){
        List<String> Copy = Lines;
        List<ArmorStands> reList = new ArrayList<>();
        Location skLoc = null;
        if(piece.equalsIgnoreCase("South")){
            skLoc = new Location(location.getWorld(), location.getX() - 1.35, location.getY() + 0.9, location.getZ() - 0.5);
        }else if(piece.equalsIgnoreCase("East")){
            skLoc = new Location(location.getWorld(), location.getX() - 1.2, location.getY() + 0.9, location.getZ());
        }else if(piece.equalsIgnoreCase("North")){
            skLoc = new Location(location.getWorld(), location.getX() - 0.9, location.getY() + 0.9, location.getZ() - 1.45);
        }else{
            skLoc = new Location(location.getWorld(), location.getX() - 2.2, location.getY() + 0.9, location.getZ() - 0.25);
        }
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                // Unlike the other builders, this stand is not made small.
                reList.add(new ArmorStands(new ArmorStandBuilder(skLoc).withCustomName(true,
                        Common.colorize(Copy.get(x).replaceAll("%player%",
                                player.getName()).replaceAll("%player_name%",
                                player.getName()).replaceAll("%player_displayname%",
                                player.getDisplayName()).replaceAll("\\{player_name\\}",
                                player.getName()))).withInvisible().withNoGravity().spawn()));
            }
        }
        return reList;
    }
    public static void StrikeLightning(Location loc){
        new BukkitRunnable(){
            @Override
            public void run() {
                // The setting is read when the task runs, not when it is queued, and must be a
                // Boolean present in the map.
                if((Boolean) defaultConfig.get("Spinning_Lightning")){
                    loc.getWorld().spigot().strikeLightningEffect(loc,isLightningSilent());
                }
            }
        }.runTask(getInstance());
    }
    public static void removeItems(final Inventory inv, final ItemStack item, int remaining) {
        // A zero or negative count removes nothing.
        if (remaining <= 0)
            return;
        final int size = inv.getSize();
        for (int slot = 0; slot < size; slot++) {
            final ItemStack is = inv.getItem(slot);
            if (is == null)
                continue;
            // Matches by identity, not by equals or isSimilar, so only slots holding this exact
            // ItemStack object count.
            if (item != is)
                continue;
            // Example: a stack of 10 with 4 to remove becomes 6 and stops; a stack of 4 with 4 to
            // remove gives 0, so the slot is cleared and the loop ends.
            final int newAmount = is.getAmount() - remaining;
            if (newAmount > 0) {
                is.setAmount(newAmount);
                break;
            } else {
                inv.clear(slot);
                // newAmount is zero or negative here, so its negation is what is still left to
                // remove after clearing this slot.
                remaining = -newAmount;
                if (remaining == 0)
                    break;
            }
        }
    }
    /**
     * Above version id 1121 the one-argument lookup is used; otherwise the second argument is
     * passed as true.
     */
    public static Material getMaterial(String name){
        try {
            if(MinecraftVersion.getVersion().getVersionId() > 1121){
                return Material.matchMaterial(name);
            }else{
                return Material.matchMaterial(name, true);
            }

        }catch (Exception exception){
            exception.printStackTrace();
        }
        // Null when no material matches or when the lookup throws; the stack trace is printed.
        return null;
    }
    /**
     * True for anything Integer.parseInt accepts, such as "-5" or "+7"; false for "3.0", blanks,
     * null, or values outside int range such as "3000000000".
     */
    public static boolean isStringInt(String s)
    {
        try
        {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException ex)
        {
            return false;
        }
    }

    public static boolean GetRadius(Location deliver) {
        // The value must be stored as a Double; the unboxing cast fails on an Integer or a missing
        // key.
        double Radius = (double)defaultConfig.get("Crate_Radius");
        boolean canceled = false;
        for(int x = 0; x < CratesLocations.size(); x++){
            // Same world is checked first because Bukkit's distance throws across worlds.
            if(deliver.getWorld().equals(CratesLocations.get(x).getWorld())){
                // Strictly inside: with a radius of 5, a point exactly 5.0 away does not count.
                if(deliver.distance(CratesLocations.get(x)) < Radius){
                    return true;
                }
            }
        }
        return canceled;
    }

}
