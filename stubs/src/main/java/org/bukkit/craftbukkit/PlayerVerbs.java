// Stand-in console verbs that do a player's part on the stand-in server (no counterpart in CraftBukkit).
package org.bukkit.craftbukkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.craftbukkit.v1_21_R7.CraftOfflinePlayer;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventoryView;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

/**
 * The console verbs that do a player's part. Each fires the event a real server fires and applies
 * the outcome unless a listener cancelled it:
 * join NAME [op] | quit NAME | cmd NAME LINE... | hold NAME MATERIAL [AMOUNT] | hold NAME slot N |
 * look NAME X Y Z | place NAME X Y Z [sneak] | click NAME right|left [X Y Z] [sneak] |
 * clickentity NAME right|left ID [sneak] | slot NAME RAWSLOT [left|right|shift] | drag NAME RAWSLOT... | close NAME |
 * chat NAME TEXT... | tab NAME COMMAND LINE | wait TICKS | inv NAME | menu NAME | chatlog NAME | entities NAME [RADIUS] | sees NAME
 */
public final class PlayerVerbs {
    private static final List<String> VERBS = List.of("join", "quit", "cmd", "hold", "look", "place", "click", "clickentity", "slot", "drag", "close",
            "chat", "tab", "wait", "inv", "menu", "chatlog", "entities", "sees");

    private PlayerVerbs() {
    }

    /** Runs the verb on the main thread; false when the line is no verb. */
    public static boolean run(CraftServer server, String[] words) {
        if (!VERBS.contains(words[0])) {
            return false;
        }
        try {
            if (words[0].equals("wait")) {
                server.getScheduler().waitTicks(Integer.parseInt(words[1]));
            } else if (words[0].equals("join")) {
                join(server, words);
            } else {
                CraftPlayer player = (CraftPlayer) server.getPlayerExact(words[1]);
                if (player == null) {
                    out("No player online named " + words[1]);
                } else {
                    runFor(server, player, words);
                }
            }
        } catch (RuntimeException e) {
            out("Usage: " + usage(words[0]) + " (" + e + ")");
        }
        return true;
    }

    private static void runFor(CraftServer server, CraftPlayer player, String[] words) {
        switch (words[0]) {
            case "quit" -> quit(server, player);
            case "cmd" -> command(server, player, String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            case "hold" -> hold(player, words);
            case "look" -> look(player, block(player, words, 2));
            case "place" -> sneaking(player, words, () -> place(player, block(player, words, 2)));
            case "click" -> sneaking(player, words, () -> click(player, words));
            case "clickentity" -> sneaking(player, words, () -> clickEntity(player, words[2].equals("right"), Integer.parseInt(words[3])));
            case "slot" -> slot(player, Integer.parseInt(words[2]), words.length > 3 ? words[3] : "left");
            case "drag" -> drag(player, Arrays.copyOfRange(words, 2, words.length));
            case "close" -> {
                if (player.getOpenInventory().getTopInventory().getType() == org.bukkit.event.inventory.InventoryType.CRAFTING) {
                    out(player.getName() + " has no menu open");
                } else {
                    player.closeInventory();
                }
            }
            case "chat" -> chat(server, player, String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            case "tab" -> out("Completions: " + server.getCommandMap().tabComplete(player, String.join(" ", Arrays.copyOfRange(words, 2, words.length))));
            case "inv" -> printInventory(player);
            case "menu" -> printMenu(player);
            case "chatlog" -> player.getChatLog().forEach(line -> out(strip(line)));
            case "entities" -> printEntities(player, words.length > 2 ? Double.parseDouble(words[2]) : 10);
            case "sees" -> sees(player);
            default -> throw new IllegalArgumentException(words[0]);
        }
    }

    private static String usage(String verb) {
        return switch (verb) {
            case "join" -> "join NAME [op]";
            case "cmd" -> "cmd NAME COMMAND LINE";
            case "hold" -> "hold NAME MATERIAL [AMOUNT] | hold NAME slot N";
            case "look" -> "look NAME X Y Z";
            case "place" -> "place NAME X Y Z [sneak]";
            case "click" -> "click NAME right|left [X Y Z] [sneak]";
            case "clickentity" -> "clickentity NAME right|left ENTITYID [sneak]";
            case "slot" -> "slot NAME RAWSLOT [left|right|shift]";
            case "drag" -> "drag NAME RAWSLOT...";
            case "chat" -> "chat NAME TEXT";
            case "tab" -> "tab NAME COMMAND LINE";
            case "wait" -> "wait TICKS";
            case "entities" -> "entities NAME [RADIUS]";
            default -> verb + " NAME";
        };
    }

    private static void out(String line) {
        synchronized (System.out) {
            System.out.println(line);
        }
    }

    private static String strip(String text) {
        return text == null ? null : ChatColor.stripColor(text);
    }

    private static <T extends Event> T call(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    private static void join(CraftServer server, String[] words) {
        if (server.getPlayerExact(words[1]) != null) {
            out(words[1] + " is already online");
            return;
        }
        CraftWorld world = (CraftWorld) server.getWorld("world");
        CraftPlayer player = new CraftPlayer(world, words[1]);
        if (words.length > 2 && words[2].equals("op")) {
            player.setOp(true);
        }
        // Only the join event is fired here; a real server fires its login events
        // (AsyncPlayerPreLoginEvent, PlayerLoginEvent) before it, so listeners of those never see
        // a player who joins through this verb.
        world.addEntity(player);
        server.addPlayer(player);
        PlayerJoinEvent event = call(new PlayerJoinEvent(player, ChatColor.COLOR_CHAR + "e" + player.getName() + " joined the game"));
        CraftOfflinePlayer.PLAYED.add(player.getUniqueId());
        if (event.getJoinMessage() != null) {
            server.broadcastMessage(event.getJoinMessage());
        }
    }

    private static void quit(CraftServer server, CraftPlayer player) {
        player.closeInventory();
        PlayerQuitEvent event = call(new PlayerQuitEvent(player, ChatColor.COLOR_CHAR + "e" + player.getName() + " left the game"));
        server.removePlayer(player);
        player.getWorld().removeEntity(player);
        if (event.getQuitMessage() != null) {
            server.broadcastMessage(event.getQuitMessage());
        }
    }

    private static void command(CraftServer server, CraftPlayer player, String line) {
        PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(player, line.startsWith("/") ? line : "/" + line));
        if (!event.isCancelled()) {
            server.dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    private static void hold(CraftPlayer player, String[] words) {
        if (words[2].equals("slot")) {
            player.getInventory().setHeldItemSlot(Integer.parseInt(words[3]));
        } else {
            Material material = Material.matchMaterial(words[2]);
            if (material == null) {
                throw new IllegalArgumentException("unknown material " + words[2]);
            }
            player.getInventory().setItemInMainHand(new ItemStack(material, words.length > 3 ? Integer.parseInt(words[3]) : 1));
        }
        out(player.getName() + " holds " + describe(player.getInventory().getItemInMainHand()) + " in slot " + player.getInventory().getHeldItemSlot());
    }

    private static Block block(CraftPlayer player, String[] words, int from) {
        return player.getWorld().getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** Turns the player's head to the centre of the block, as a player does before clicking it. */
    private static void look(CraftPlayer player, Block block) {
        Location at = player.getLocation();
        Vector toBlock = block.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(player.getEyeLocation().toVector());
        at.setDirection(toBlock);
        player.teleport(at);
    }

    private static void place(CraftPlayer player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!hand.getType().isBlock() || hand.getType() == Material.AIR) {
            out(player.getName() + " holds no block to place");
            return;
        }
        look(player, block);
        BlockState replaced = block.getState();
        block.setType(hand.getType());
        // A real server passes the block whose face was clicked as the placed-against block and
        // its own build check as canBuild, but here the block below and true are always passed.
        // The new type is set before the event, so a cancel restores the saved state.
        BlockPlaceEvent event = call(new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), hand, player, true, EquipmentSlot.HAND));
        if (event.isCancelled()) {
            replaced.update(true);
            out("The place was cancelled");
            return;
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
        }
        out(player.getName() + " placed " + block.getType() + " at " + block.getX() + " " + block.getY() + " " + block.getZ());
    }

    private static void sneaking(CraftPlayer player, String[] words, Runnable action) {
        player.setSneaking(words[words.length - 1].equals("sneak"));
        try {
            action.run();
        } finally {
            player.setSneaking(false);
        }
    }

    private static void click(CraftPlayer player, String[] words) {
        boolean right = words[2].equals("right");
        Block block = words.length > 5 ? block(player, words, 3) : null;
        if (block != null) {
            look(player, block);
        }
        Action action = block == null ? right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR : right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK;
        ItemStack hand = player.getInventory().getItemInMainHand();
        // When a block is given, the clicked face is always UP here, where a real server passes
        // the face the player actually hit.
        PlayerInteractEvent event = call(new PlayerInteractEvent(player, action, hand.getType() == Material.AIR ? null : hand, block,
                block == null ? null : BlockFace.UP, EquipmentSlot.HAND));
        out(player.getName() + " " + action + (event.isCancelled() ? " (cancelled)" : ""));
        // A right click on a container, anvil or enchanting table opens its inventory, unless
        // cancelled or sneaking.
        if (right && block != null && !event.isCancelled() && !player.isSneaking()) {
            Inventory open = block.getState() instanceof Container container ? container.getInventory()
                    : block.getType() == Material.ANVIL ? Bukkit.createInventory(player, InventoryType.ANVIL)
                    : block.getType() == Material.ENCHANTING_TABLE ? Bukkit.createInventory(player, InventoryType.ENCHANTING) : null;
            if (open != null) {
                player.openInventory(open);
            }
        }
    }

    private static void clickEntity(CraftPlayer player, boolean right, int id) {
        Entity target = null;
        for (Entity entity : player.getWorld().getEntities()) {
            if (entity.getEntityId() == id) {
                target = entity;
            }
        }
        if (target == null) {
            out("No entity with id " + id + " in " + player.getWorld().getName());
            return;
        }
        boolean cancelled;
        if (right) {
            // This difference is always the zero vector, while a real server passes the point hit
            // relative to the entity's position.
            Vector position = target.getLocation().toVector().subtract(target.getLocation().toVector());
            cancelled = call(new PlayerInteractAtEntityEvent(player, target, position, EquipmentSlot.HAND)).isCancelled();
            cancelled |= call(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND)).isCancelled();
        } else {
            // The damage is a fixed 1 whatever is held, and nothing is applied to the target
            // afterwards, unlike a real attack, which hurts the entity when the event is not
            // cancelled.
            cancelled = call(new EntityDamageByEntityEvent(player, target, DamageCause.ENTITY_ATTACK, 1)).isCancelled();
        }
        out(player.getName() + (right ? " interacted with " : " hit ") + target.getType() + " " + id + (cancelled ? " (cancelled)" : ""));
    }

    private static void slot(CraftPlayer player, int rawSlot, String how) {
        InventoryView view = player.getOpenInventory();
        ClickType click = how.equals("shift") ? ClickType.SHIFT_LEFT : how.equals("right") ? ClickType.RIGHT : ClickType.LEFT;
        ItemStack current = view.getItem(rawSlot);
        ItemStack cursor = view.getCursor() == null || view.getCursor().getType() == Material.AIR ? null : view.getCursor();
        InventoryAction action;
        if (click.isShiftClick()) {
            action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (current == null) {
            action = cursor == null || rawSlot == CraftInventoryView.OUTSIDE ? InventoryAction.NOTHING : click.isRightClick() ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        } else if (cursor == null) {
            action = click.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        } else if (current.isSimilar(cursor)) {
            // A real server picks PLACE_SOME when only part of the cursor fits on a similar stack;
            // here PLACE_ALL is still chosen, and the amount moved is capped by the room left in
            // the branch that applies it.
            action = click.isRightClick() ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        } else {
            action = InventoryAction.SWAP_WITH_CURSOR;
        }
        SlotType type = rawSlot == CraftInventoryView.OUTSIDE ? SlotType.OUTSIDE
                : rawSlot >= view.getTopInventory().getSize() && ((CraftInventoryView) view).convertSlot(rawSlot) < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
        InventoryClickEvent event = call(new InventoryClickEvent(view, type, rawSlot, click, action));
        if (event.isCancelled()) {
            out("The click was cancelled");
            return;
        }
        if (player.getOpenInventory() != view) {
            return;
        }
        current = view.getItem(rawSlot);
        switch (action) {
            case PICKUP_ALL -> {
                view.setCursor(current);
                view.setItem(rawSlot, null);
            }
            case PICKUP_HALF -> {
                ItemStack half = current.clone();
                half.setAmount((current.getAmount() + 1) / 2);
                current.setAmount(current.getAmount() - half.getAmount());
                view.setCursor(half);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int moved = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                if (current == null) {
                    ItemStack placed = cursor.clone();
                    placed.setAmount(moved);
                    view.setItem(rawSlot, placed);
                } else {
                    moved = Math.min(moved, current.getMaxStackSize() - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                }
                cursor.setAmount(cursor.getAmount() - moved);
                view.setCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(rawSlot, cursor);
                view.setCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
                ItemStack left = other.addItem(current.clone()).get(0);
                view.setItem(rawSlot, left);
            }
            default -> {
            }
        }
    }

    /** A left drag: the cursor stack is spread evenly over the given slots that are empty. */
    private static void drag(CraftPlayer player, String[] rawSlots) {
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = view.getCursor();
        Map<Integer, ItemStack> added = new HashMap<>();
        for (String rawSlot : rawSlots) {
            if (view.getItem(Integer.parseInt(rawSlot)) == null) {
                added.put(Integer.parseInt(rawSlot), null);
            }
        }
        if (cursor == null || added.isEmpty() || cursor.getAmount() < added.size()) {
            out("Nothing to drag");
            return;
        }
        int each = cursor.getAmount() / added.size();
        // Only empty slots take part and the drag is always the even kind (rightClick false); a
        // real server also fills similar stacks and has a one-per-slot right drag.
        added.replaceAll((slot, none) -> {
            ItemStack part = cursor.clone();
            part.setAmount(each);
            return part;
        });
        ItemStack left = cursor.clone();
        left.setAmount(cursor.getAmount() - each * added.size());
        InventoryDragEvent event = call(new InventoryDragEvent(view, left.getAmount() > 0 ? left : null, cursor, false, added));
        if (event.isCancelled()) {
            out("The drag was cancelled");
            return;
        }
        added.forEach(view::setItem);
        view.setCursor(event.getCursor());
    }

    private static void chat(CraftServer server, CraftPlayer player, String message) {
        Set<Player> recipients = new HashSet<>(server.getOnlinePlayers());
        // The chat event runs on the main thread with async false, whereas a real server fires it
        // for a player's chat off the main thread with async true.
        AsyncPlayerChatEvent event = call(new AsyncPlayerChatEvent(false, player, message, recipients));
        if (event.isCancelled()) {
            out("The chat message was cancelled");
            return;
        }
        String line = String.format(event.getFormat(), player.getName(), event.getMessage());
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(line);
        }
        server.getConsoleSender().sendMessage(line);
    }

    private static String describe(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return "nothing";
        }
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                text.append(" name=\"").append(strip(meta.getDisplayName())).append('"');
            }
            if (meta.hasLore()) {
                text.append(" lore=").append(strip(String.valueOf(meta.getLore())));
            }
        }
        return text.toString();
    }

    private static void printItems(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                out("  " + slot + ": " + describe(item));
            }
        }
    }

    private static void printInventory(CraftPlayer player) {
        out(player.getName() + "'s inventory (held slot " + player.getInventory().getHeldItemSlot() + "):");
        printItems(player.getInventory());
    }

    private static void printMenu(CraftPlayer player) {
        InventoryView view = player.getOpenInventory();
        if (view.getTopInventory().getType() == org.bukkit.event.inventory.InventoryType.CRAFTING) {
            out(player.getName() + " has no menu open");
            return;
        }
        out("Menu \"" + strip(view.getTitle()) + "\" (" + view.getTopInventory().getSize() + " slots), cursor: " + describe(view.getCursor()));
        printItems(view.getTopInventory());
    }

    private static void printEntities(CraftPlayer player, double radius) {
        for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
            Location at = entity.getLocation();
            out(entity.getEntityId() + " " + entity.getType() + String.format(" %.2f %.2f %.2f", at.getX(), at.getY(), at.getZ())
                    + (entity.getCustomName() == null ? "" : " name=\"" + strip(entity.getCustomName()) + "\"")
                    + (entity instanceof org.bukkit.entity.Item item ? " item=" + describe(item.getItemStack()) : ""));
        }
    }

    private static void sees(CraftPlayer player) {
        try {
            Object text = Class.forName("net.minecraft.server.network.PlayerConnection").getMethod("describe", Player.class).invoke(null, player);
            out(String.valueOf(text));
        } catch (ReflectiveOperationException e) {
            out("Cannot show what " + player.getName() + " sees: " + e);
        }
    }
}
