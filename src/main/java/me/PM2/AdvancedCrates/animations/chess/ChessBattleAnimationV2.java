/*
 * Plays a crate opening as a timed show built only from packet holograms: an 8 by 8 board of
 * wool-helmeted stands, twelve chess pieces that make four moves, a dragon egg that falls and
 * blasts the board and pieces away, obsidian shards, and finally the rewards flying out in a ring.
 * The constructor lays out the board and pieces, draws the rewards and starts run() as an
 * asynchronous timer that fires every tick. run() branches on getCounter(), and most branches only
 * schedule delayed main-thread tasks that move holograms frame by frame. The board, the piece map,
 * the egg and the shard list are shared between run() and those tasks. From counter 220, cleanup()
 * destroys everything and cancels the timer.
 */
package me.PM2.AdvancedCrates.animations.chess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Board and piece positions share one mapping: grid coordinate c sits (c - 3.5) * 0.6 blocks from
 * the target location, so index 0 is at -2.1 and index 7 at +2.1, with 0.6 between neighbours and
 * the grid centred on the block.
 */
public class ChessBattleAnimationV2 extends AnimationHandler {

    /**
     * Indexed as chessBoard.get(x).get(z), the same order the impact branch walks with i and j, so
     * the tile colour and outward direction there match the layout.
     */
    private List<List<PacketHologram>> chessBoard = new ArrayList<>();
    /**
     * Keyed by names such as "WHITE_PAWN1"; movePiece looks pieces up here and does nothing for a
     * key that is not present.
     */
    private Map<String, PacketHologram> pieces = new HashMap<>();
    /**
     * Null until counter 80; the descent and impact branches check for null before using it.
     */
    private PacketHologram enderEgg;
    /**
     * Filled at counter 140 with six obsidian shards.
     */
    private List<PacketHologram> eggShards = new ArrayList<>();
    /**
     * Set to true at the impact tick.
     */
    private boolean boardBroken = false;

    /**
     * Order matters here: the target location must be set before createChessBoard and
     * setupChessPieces, because every tile and piece position is computed from it. Their spawn
     * packets collect in the shared packet list and are sent once at the end, after the timer is
     * registered. The timer starts with no delay and repeats every tick, and its id is handed to
     * the task helper.
     */
    public ChessBattleAnimationV2(RepeatingTaskHelper taskHelper, Block b, Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, taskHelper);
        setBlock(b);
        // Adds 0.5 on each axis so the board is centred on the middle of the crate block rather
        // than its corner.
        setTargetLocation(b.getLocation().clone().add(0.5, 0.5, 0.5));

        createChessBoard();
        setupChessPieces();
        // Draws crate.getSize() rewards up front, so they are fixed before the show begins; the
        // counter-160 branch lays them out from this list.
        getRewards().addAll(getRandomRewards(crate.getSize()));

        this.runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0L, 1L);
        getTaskHelper().setTaskID(super.getTaskId());

        sendPackets();
        clearPackets();
    }

    /**
     * Tiles sit 0.3 below the centre, and colour alternates by the parity of x + z, so (0,0) is
     * white and (0,1) black. Each tile is also registered in the animation holograms so cleanup()
     * destroys it, and its spawn packets are queued for the constructor's send.
     */
    private void createChessBoard() {
        for (int x = 0; x < 8; x++) {
            List<PacketHologram> row = new ArrayList<>();
            for (int z = 0; z < 8; z++) {
                Location loc = getTargetLocation().clone()
                        .add((x - 3.5) * 0.6, -0.3, (z - 3.5) * 0.6);
                PacketHologram square = new PacketHologram("", loc, loc.getY(), getHandler());
                Material tileMaterial = (x + z) % 2 == 0 ?
                        Material.WHITE_WOOL :
                        Material.BLACK_WOOL;
                square.createEquipmentPacketHelmet(new ItemStack(tileMaterial));
                row.add(square);
                getAnimationHolograms().add(square);
                getPackets().addAll(square.getAllPackets(true));
            }
            chessBoard.add(row);
        }
    }

    /**
     * Whites stand on rows 7 (back) and 6 (pawns), blacks on rows 0 and 1, using columns 1, 3, 4
     * and 6. Names must be unique: a repeated name would replace the earlier map entry while its
     * hologram stayed registered in the animation holograms.
     */
    private void setupChessPieces() {
        createPiece("WHITE_KING", 4, 7, Material.QUARTZ_BLOCK, "§f♔ King");
        createPiece("WHITE_QUEEN", 3, 7, Material.QUARTZ_BLOCK, "§f♕ Queen");
        createPiece("WHITE_KNIGHT1", 1, 7, Material.IRON_BLOCK, "§f♘ Knight");
        createPiece("WHITE_KNIGHT2", 6, 7, Material.IRON_BLOCK, "§f♘ Knight");
        createPiece("WHITE_PAWN1", 4, 6, Material.WHITE_CONCRETE, "§f♟ Pawn");
        createPiece("WHITE_PAWN2", 3, 6, Material.WHITE_CONCRETE, "§f♟ Pawn");
        createPiece("BLACK_KING", 4, 0, Material.COAL_BLOCK, "§0♚ King");
        createPiece("BLACK_QUEEN", 3, 0, Material.COAL_BLOCK, "§0♛ Queen");
        createPiece("BLACK_KNIGHT1", 1, 0, Material.BLACKSTONE, "§0♘ Knight");
        createPiece("BLACK_KNIGHT2", 6, 0, Material.BLACKSTONE, "§0♘ Knight");
        createPiece("BLACK_PAWN1", 4, 1, Material.BLACK_CONCRETE, "§0♟ Pawn");
        createPiece("BLACK_PAWN2", 3, 1, Material.BLACK_CONCRETE, "§0♟ Pawn");
    }

    /**
     * Uses the board mapping with y raised to 0.2, half a block above the tiles at -0.3. Example:
     * ("WHITE_KING", 4, 7) lands at (+0.3, 0.2, +2.1) from the target.
     */
    private void createPiece(String name, int x, int z, Material material, String displayName) {
        Location loc = getTargetLocation().clone()
                .add((x - 3.5) * 0.6, 0.2, (z - 3.5) * 0.6);
        PacketHologram piece = new PacketHologram(displayName, loc, loc.getY(), getHandler());
        piece.createEquipmentPacketHelmet(new ItemStack(material));
        pieces.put(name, piece);
        getAnimationHolograms().add(piece);
        getPackets().addAll(piece.getAllPackets(true));
    }

    /**
     * Builds an 11-frame hop scheduled 0 to 10 ticks out, so one move lasts about half a second;
     * targets are grid coordinates and may be fractional. The start is read once at call time, so
     * a new move on the same piece should wait at least 10 ticks; run() spaces its moves 15 ticks
     * apart.
     */
    private void movePiece(String pieceName, double targetX, double targetZ) {
        PacketHologram piece = pieces.get(pieceName);
        // A piece already flagged for destruction is not moved.
        if (piece == null || piece.isTimeToDestroy())
            return;

        Location start = piece.getLocation();
        Location target = getTargetLocation().clone()
                .add((targetX - 3.5) * 0.6, 0.2, (targetZ - 3.5) * 0.6);

        // Animation de mouvement fluide
        for (int i = 0; i <= 10; i++) {
            final int step = i;
            Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> {
                // progress runs 0, 0.1 up to 1.0; the sine lift is 0 at both ends and peaks at 0.4
                // blocks on step 5, giving a hop over the straight line.
                double progress = step / 10.0;
                double height = Math.sin(progress * Math.PI) * 0.4;

                // Linear interpolation of start plus progress times (target - start); target is
                // cloned because Location.subtract and multiply change the location they are
                // called on.
                Location current = start.clone().add(
                        target.clone().subtract(start).multiply(progress)
                );
                current.setY(current.getY() + height);

                piece.teleport(current);
                piece.createTeleportPacket();

                // Particles appear on steps 0, 3, 6 and 9 only.
                if (step % 3 == 0) {
                    // The particle name goes into the first argument on old server versions and
                    // the second on newer ones, the pattern every effect call in this class
                    // follows.
                    sendParticlesAndEffects(current,
                            Utils.isVersionOld() ? "SPELL" : null,
                            Utils.isVersionOld() ? null : "SPELL", 2);
                }
            }, step);
        }
    }

    @Override
    public void run() {
        // Introduction - les pièces avancent sur l'échiquier
        if (getCounter() == 10) {
            // From (4, 6) two squares forward to (4, 4).
            movePiece("WHITE_PAWN1", 4, 4); // Pion blanc avance
            getPlayer().playSound(getTargetLocation(), Sound.BLOCK_WOOD_PLACE, 0.5f, 1f);
        } else if (getCounter() == 25) {
            // From (4, 1) to (4, 3), facing the white pawn.
            movePiece("BLACK_PAWN1", 4, 3); // Pion noir répond
            getPlayer().playSound(getTargetLocation(), Sound.BLOCK_WOOD_PLACE, 0.5f, 0.8f);
        } else if (getCounter() == 40) {
            // From (6, 7) to (5, 5), an L-shaped jump.
            movePiece("WHITE_KNIGHT2", 5, 5); // Cavalier saute
            getPlayer().playSound(getTargetLocation(), Sound.ENTITY_HORSE_STEP, 0.5f, 1.2f);
        } else if (getCounter() == 55) {
            // From (1, 0) to (2, 2), also an L-shape.
            movePiece("BLACK_KNIGHT1", 2, 2); // Cavalier noir menaçant
            getPlayer().playSound(getTargetLocation(), Sound.ENTITY_HORSE_STEP, 0.5f, 1f);
        } else if (getCounter() == 60) {
            // Un point d'interrogation apparaît au-dessus de chaque pièce
            pieces.values().forEach(piece -> {
                // Each live piece gets a yellow "?" 0.8 blocks above its location at this tick.
                if (!piece.isTimeToDestroy()) {
                    Location qLoc = piece.getLocation().clone().add(0, 0.8, 0);
                    PacketHologram questionMark = new PacketHologram("§e§l?", qLoc, qLoc.getY(), getHandler());
                    getAnimationHolograms().add(questionMark);
                    getPackets().addAll(questionMark.getAllPackets(true));

                    // Each mark is flagged and given a destroy packet 20 ticks later, so it shows
                    // for one second.
                    Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> {
                        questionMark.setTimeToDestroy(true);
                        questionMark.createDestroyPacket();
                    }, 20L);
                }
            });

            // Particules de suspens - anneau qui grandit
            for (int i = 0; i < 20; i++) {
                final int step = i;
                // Twenty rings, one per tick; radius 0.5 + step * 0.1 grows from 0.5 to 2.4
                // blocks, with a particle every π/8 radians, 0.2 below the centre.
                Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> {
                    double radius = 0.5 + step * 0.1;
                    for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 8) {
                        double x = Math.cos(angle) * radius;
                        double z = Math.sin(angle) * radius;
                        Location particleLoc = getTargetLocation().clone().add(x, -0.2, z);
                        sendParticlesAndEffects(particleLoc,
                                Utils.isVersionOld() ? "SMOKE_LARGE" : null,
                                Utils.isVersionOld() ? null : "LARGE_SMOKE", 2);
                    }
                }, i);
            }

            getPlayer().playSound(getTargetLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.5f, 0.5f);
        }

        // L'oeuf apparaît dans le ciel
        else if (getCounter() == 80) {
            // Spawns 8 blocks above the centre, the same height the fall branch starts its curve
            // from.
            Location being = getTargetLocation().clone().add(0, 8, 0);
            enderEgg = new PacketHologram("§5§l✦ INCOMING! ✦", being, being.getY(), getHandler());
            enderEgg.createEquipmentPacketHelmet(new ItemStack(Material.DRAGON_EGG));
            getAnimationHolograms().add(enderEgg);
            getPackets().addAll(enderEgg.getAllPackets(true));

            // Les pièces reculent dans l'ombre
            pieces.values().forEach(piece -> {
                if (!piece.isTimeToDestroy()) {
                    // Each piece picks its own random direction and a distance of 2 to 3 blocks,
                    // then gets 11 frames every 2 ticks, spanning 20 ticks.
                    double angle = Math.random() * Math.PI * 2;
                    double distance = 2 + Math.random() * 1;
                    Location target = piece.getLocation().clone()
                            .add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);

                    for (int i = 0; i <= 10; i++) {
                        final int step = i;
                        Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> {
                            // Frames 0 to 4 jitter the piece by up to 0.05 blocks per axis; frames
                            // 5 to 10 move it by a share of the gap between its location and the
                            // target, 0, 0.04, 0.08 up to 0.2 of it, so it eases toward the target
                            // without reaching it in these frames.
                            if (step < 5) {
                                // La peur!
                                piece.teleport(piece.getLocation().clone()
                                        .add((Math.random() - 0.5) * 0.1, 0,
                                                (Math.random() - 0.5) * 0.1));
                            } else {
                                // Recul
                                piece.teleport(piece.getLocation().clone()
                                        .add(target.clone().subtract(piece.getLocation())
                                                .multiply((step - 5) / 5.0 * 0.2)));
                            }
                            piece.createTeleportPacket();
                        }, i * 2L);
                    }
                }
            });

            getPlayer().playSound(getTargetLocation(), Sound.ENTITY_VILLAGER_HURT, 1f, 1.5f);
        }

        // Descente épique de l'oeuf
        else if (getCounter() > 85 && getCounter() < 120) {
            // Counters 86 to 119 run here; the egg, placed at 80, hangs at height 8 until then.
            if (enderEgg != null && !enderEgg.isTimeToDestroy()) {
                // Descente accélérée avec courbe
                double progress = (getCounter() - 85) / 35.0;
                double acceleratedProgress = progress * progress; // Accélération quadratique

                double height = 8 - (8.3 * acceleratedProgress);
                Location current = getTargetLocation().clone().add(0, height, 0);

                enderEgg.teleport(current);
                enderEgg.createTeleportPacket();

                // Particules de vitesse
                sendParticlesAndEffects(current,
                        Utils.isVersionOld() ? "PORTAL" : null,
                        Utils.isVersionOld() ? null : "PORTAL", 5);

                // Sons d'impact progressifs
                if (getCounter() % 5 == 0) {
                    getPlayer().playSound(current, Sound.ENTITY_ARROW_SHOOT, 0.5f, 0.5f);
                }
            }
        }

        // IMPACT! Explosion cataclysmique
        else if (getCounter() == 120) {
            boardBroken = true;
            // -0.3 matches the tiles' height, so the blast starts at the board surface.
            Location impact = getTargetLocation().clone().add(0, -0.3, 0);

            // Explosion centrale
            sendParticlesAndEffects(impact,
                    Utils.isVersionOld() ? "EXPLOSION_HUGE" : null,
                    Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);

            // Onde de choc dans l'échiquier
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    PacketHologram tile = chessBoard.get(i).get(j);
                    Location tileLoc = tile.getLocation();

                    // Distance de la case au centre de l'échiquier
                    double distFromCenter = Math.sqrt(
                            Math.pow(i - 3.5, 2) + Math.pow(j - 3.5, 2)
                    );

                    // Direction d'explosion unique pour chaque case
                    double dirX = 0, dirZ = 0;
                    if (distFromCenter > 0) {
                        dirX = (i - 3.5) / distFromCenter;
                        dirZ = (j - 3.5) / distFromCenter;
                    } else {
                        // Case centrale - explosion aléatoire
                        double angle = Math.random() * Math.PI * 2;
                        dirX = Math.cos(angle);
                        dirZ = Math.sin(angle);
                    }

                    // Ajouter une variation pour un effet plus naturel
                    double accX = dirX * 0.7 + (Math.random() - 0.5) * 0.6;
                    double accZ = dirZ * 0.7 + (Math.random() - 0.5) * 0.6;

                    // Vitesse explosive maximale
                    double explosionSpeed = 2.5 + Math.random() * 3.5;
                    double upForce = 3.0 + Math.random() * 2.0; // Explosion vers le haut plus forte

                    double accY = upForce;
                    double gravity = 9.8; // Gravité forte pour une chute rapide

                    // Rotation aléatoire par image
                    float startRotX = (float) (Math.random() * 60 - 30);
                    float startRotZ = (float) (Math.random() * 40 - 20);

                    // Délai basé sur la distance du centre (effet en chaîne)
                    double rowEffectDelay = Math.sqrt((i - 3.5) * (i - 3.5) + (j - 3.5) * (j - 3.5)) * 3;

                    for (int frame = 0; frame <= 25; frame++) {
                        final int f = frame;
                        final int row = i;
                        final int col = j;

                        Bukkit.getScheduler().scheduleSyncDelayedTask(
                                MonthlyCrate.getInstance(),
                                () -> {
                                    if (tile.isTimeToDestroy()) return;

                                    // Frames 0 to 25 map to simulated time 0 to 2.5. Example with
                                    // upForce 3: the tile rises to about 0.46 above its spot at t
                                    // ≈ 0.31 and ends about 23 blocks below it at t = 2.5.
                                    double time = (f / 25.0) * 2.5; // Temps écoulé de la trajectoire

                                    // Mouvement parabolique
                                    double offsetX = accX * explosionSpeed * time;
                                    double offsetY = accY * time - (0.5 * gravity * time * time);
                                    double offsetZ = accZ * explosionSpeed * time;

                                    Location newPos = tileLoc.clone().add(offsetX, offsetY, offsetZ);

                                    // Rotation inégale = cassures différentes
                                    newPos.setYaw(newPos.getYaw() + (startRotX * f));
                                    newPos.setPitch(newPos.getPitch() + (startRotZ * f));

                                    tile.teleport(newPos);
                                    tile.createTeleportPacket();

                                    // Besides the per-tick flush in run(), this task sends the
                                    // teleport packet straight to every online player.
                                    if (tile.getTeleportPacket() != null) {
                                        Bukkit.getOnlinePlayers().forEach(p ->
                                                getHandler().sendPacket(p, tile.getTeleportPacket())
                                        );
                                    }

                                    // Étincelles de fracture basées sur la couleur
                                    if (f % 2 == 0) {
                                        // Same parity rule as createChessBoard, so white tiles
                                        // spark and black tiles smoke.
                                        boolean isWhite = (row + col) % 2 == 0;
                                        if (isWhite) {
                                            // Étincelles pour les cases blanches
                                            sendParticlesAndEffects(newPos,
                                                    Utils.isVersionOld() ? "FIREWORKS_SPARK" : null,
                                                    Utils.isVersionOld() ? null : "FIREWORKS_SPARK", 2);
                                        } else {
                                            // Poussière dispersée
                                            sendParticlesAndEffects(newPos,
                                                    Utils.isVersionOld() ? "SMOKE_NORMAL" : null,
                                                    Utils.isVersionOld() ? null : "SMOKE_NORMAL", 2);
                                        }
                                    }

                                    // Collision avec le sol
                                    if (f == 25) {
                                        sendParticlesAndEffects(newPos,
                                                Utils.isVersionOld() ? "EXPLOSION_NORMAL" : null,
                                                Utils.isVersionOld() ? null : "EXPLOSION_NORMAL", 1);

                                        // Onde de choc au sol
                                        sendParticlesAndEffects(newPos,
                                                Utils.isVersionOld() ? "CLOUD" : null,
                                                Utils.isVersionOld() ? null : "CLOUD", 10);

                                        tile.setTimeToDestroy(true);
                                        tile.createDestroyPacket();
                                        Bukkit.getOnlinePlayers().forEach(p ->
                                                getHandler().sendPacket(p, tile.getDestroyPacket())
                                        );
                                    }
                                },
                                (int) rowEffectDelay + f
                        );
                    }
                }
            }

            // Explosion des pièces
            pieces.values().forEach(piece -> {
                if (!piece.isTimeToDestroy()) {
                    Location pieceLoc = piece.getLocation();

                    // Trajectoire aléatoire mais physique
                    double theta = Math.random() * Math.PI * 2; // Angle horizontal
                    // phi runs from π/6 to π/6 + π/4, 30° to 75° from vertical since velY uses
                    // cos(phi); a smaller phi throws the piece more steeply upward.
                    double phi = (Math.random() * Math.PI / 4) + Math.PI / 6; // Angle vertical (entre 30° et 75°)
                    // Speed ranges from 4 to 8.
                    double speed = 4 + Math.random() * 4;

                    // Vecteur de direction sphérique
                    double velX = Math.cos(theta) * Math.sin(phi);
                    double velY = Math.cos(phi);
                    double velZ = Math.sin(theta) * Math.sin(phi);

                    for (int f = 0; f <= 30; f++) {
                        final int frame = f;
                        Bukkit.getScheduler().scheduleSyncDelayedTask(
                                MonthlyCrate.getInstance(),
                                () -> {
                                    if (piece.isTimeToDestroy()) return;

                                    // Trajectoire balistique
                                    double t = frame / 15.0;
                                    double x = velX * speed * t;
                                    double y = velY * speed * t - (5 * t * t / 2);
                                    double z = velZ * speed * t;

                                    Location newPos = pieceLoc.clone().add(x, y, z);

                                    // Orientation chaotique
                                    newPos.setYaw(frame * 45);
                                    newPos.setPitch(frame * 30);

                                    piece.teleport(newPos);
                                    piece.createTeleportPacket();

                                    if (piece.getTeleportPacket() != null) {
                                        Bukkit.getOnlinePlayers().forEach(p ->
                                                getHandler().sendPacket(p, piece.getTeleportPacket())
                                        );
                                    }

                                    // Particules de colère
                                    if (frame % 3 == 0) {
                                        sendParticlesAndEffects(newPos,
                                                Utils.isVersionOld() ? "VILLAGER_ANGRY" : null,
                                                Utils.isVersionOld() ? null : "VILLAGER_ANGRY", 1);
                                    }

                                    // Frame 30 ends the flight: the piece is flagged, which makes
                                    // movePiece and later frames skip it, and its destroy packet
                                    // goes to every online player.
                                    if (frame == 30) {
                                        piece.setTimeToDestroy(true);
                                        piece.createDestroyPacket();
                                        Bukkit.getOnlinePlayers().forEach(p ->
                                                getHandler().sendPacket(p, piece.getDestroyPacket())
                                        );
                                    }
                                },
                                f
                        );
                    }
                }
            });

            // Supprimer l'oeuf
            if (enderEgg != null) {
                enderEgg.setTimeToDestroy(true);
                enderEgg.createDestroyPacket();
            }

            // Sons d'explosion multiples
            getPlayer().playSound(impact, Sound.ENTITY_GENERIC_EXPLODE, 2f, 0.5f);
            // Three blasts 0, 3 and 6 ticks apart, each quieter and higher-pitched than the last.
            Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () ->
                    getPlayer().playSound(impact, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.8f), 3L);
            Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () ->
                    getPlayer().playSound(impact, Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.2f), 6L);
            getPlayer().playSound(impact, Sound.ENTITY_ENDER_DRAGON_HURT, 1f, 0.8f);
            // A lightning packet at the impact point is queued in getLightningPackets.
            getLightningPackets().add(getHandler().getLightningPacket(impact));
        }

        // L'oeuf brisé éclot
        else if (getCounter() == 140) {
            Location base = getTargetLocation();

            // Créer les fragments de coque
            for (int i = 0; i < 6; i++) {
                // Six shards 60° apart, 0.3 blocks from the centre; each flies 2 blocks outward
                // over 20 ticks on an arc peaking 1.5 high at frame 10 and is destroyed on frame
                // 20.
                double angle = (Math.PI / 3) * i;
                Location shardLoc = base.clone().add(
                        Math.cos(angle) * 0.3, 0, Math.sin(angle) * 0.3
                );

                PacketHologram shard = new PacketHologram("", shardLoc, shardLoc.getY(), getHandler());
                shard.createEquipmentPacketHelmet(new ItemStack(Material.OBSIDIAN));
                eggShards.add(shard);
                getAnimationHolograms().add(shard);
                getPackets().addAll(shard.getAllPackets(true));

                // Envol des fragments
                for (int f = 0; f <= 20; f++) {
                    final int frame = f;
                    final int index = i;
                    Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> {
                        if (shard.isTimeToDestroy()) return;
                        double progress = frame / 20.0;
                        double height = Math.sin(progress * Math.PI) * 1.5;
                        Location pos = shardLoc.clone().add(
                                Math.cos(angle) * progress * 2,
                                height,
                                Math.sin(angle) * progress * 2
                        );
                        shard.teleport(pos);
                        shard.createTeleportPacket();

                        if (frame == 20) {
                            shard.setTimeToDestroy(true);
                            shard.createDestroyPacket();
                        }
                    }, f);
                }
            }

            getPlayer().playSound(base, Sound.ENTITY_TURTLE_EGG_CRACK, 2f, 0.5f);

            // Particules dragon
            for (int burst = 0; burst < 3; burst++) {
                // Three rings 3 ticks apart, with radii 0.5, 1.3 and 2.1 and a particle every π/12
                // radians.
                final int b = burst;
                Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> {
                    double radius = 0.5 + b * 0.8;
                    for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 12) {
                        double x = Math.cos(angle) * radius;
                        double z = Math.sin(angle) * radius;
                        Location particleLoc = base.clone().add(x, 0.2, z);
                        sendParticlesAndEffects(particleLoc,
                                Utils.isVersionOld() ? "DRAGON_BREATH" : null,
                                Utils.isVersionOld() ? null : "DRAGON_BREATH", 10);
                    }
                }, burst * 3L);
            }
        }

        // Téléportation des récompenses sur les côtés
        else if (getCounter() == 160) {
            Location base = getTargetLocation();

            // Message de surprise
            PacketHologram teleportMsg = new PacketHologram(
                    "§5§l✦ SURPRISE! ✦",
                    base.clone().add(0, 3, 0),
                    base.getY() + 3,
                    getHandler()
            );
            getAnimationHolograms().add(teleportMsg);
            getPackets().addAll(teleportMsg.getAllPackets(true));

            for (int i = 0; i < getRewards().size(); i++) {
                Reward reward = getRewards().get(i);
                final int index = i;

                // Téléportation des récompenses sur les côtés
                Location startLoc = base.clone();
                // Rewards split the full circle evenly: with 4 rewards the angles are 0°, 90°,
                // 180° and 270°, each landing 2.5 blocks out. With an empty list the loop body
                // never runs.
                double angle = (Math.PI * 2) / getRewards().size() * i;
                double distance = 2.5; // Distance du centre
                Location endLoc = base.clone().add(
                        Math.cos(angle) * distance,
                        0.5,
                        Math.sin(angle) * distance
                );

                // Every reward hologram starts at the centre and shows the reward item as
                // equipment.
                PacketHologram rewardItem = new PacketHologram(
                        "§d✦ §e§l" + reward.getItemBuilder().getDisplayName() + " §d✦",
                        startLoc,
                        startLoc.getY(),
                        getHandler()
                );
                rewardItem.createEquipmentPacket(reward.getReward());
                getAnimationHolograms().add(rewardItem);
                getPackets().addAll(rewardItem.getAllPackets(true));

                // Animation de téléportation
                for (int f = 0; f <= 30; f++) {
                    final int frame = f;
                    // Each reward's 31 frames are delayed by index * 5 ticks, so the third reward
                    // (index 2) takes off 10 ticks after the first.
                    Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> {
                        double progress = frame / 30.0;

                        // Arc parabolique
                        double height = -4 * progress * progress + 4 * progress + 0.5;

                        // Mouvement fluide
                        Location currentPos = startLoc.clone().add(
                                endLoc.clone().subtract(startLoc).multiply(progress)
                        );
                        // Y comes from base plus the arc, replacing the interpolated height.
                        currentPos.setY(base.getY() + height);

                        rewardItem.teleport(currentPos);
                        rewardItem.createTeleportPacket();

                        // Traînée magique
                        sendParticlesAndEffects(currentPos,
                                Utils.isVersionOld() ? "SPELL_WITCH" : null,
                                Utils.isVersionOld() ? null : "SPELL_WITCH", 3);

                        // Arrivée à destination
                        if (frame == 30) {
                            // Explosion d'arrivée
                            sendParticlesAndEffects(currentPos,
                                    Utils.isVersionOld() ? "VILLAGER_HAPPY" : null,
                                    Utils.isVersionOld() ? null : "VILLAGER_HAPPY", 20);

                            // Flottement léger et amorti sur place
                            for (int i2 = 0; i2 < 10; i2++) {
                                final int hover = i2;
                                Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> {
                                    // Scheduled from the landing frame, the ten bob frames fall 30
                                    // to 48 ticks after landing; the factor (1 - hover / 10)
                                    // shrinks each swing, and hover 0 gives no offset.
                                    double bobHeight = Math.sin(hover * 0.3) * 0.1 * (1.0 - hover / 10.0);
                                    Location hoverPos = endLoc.clone().add(0, bobHeight, 0);
                                    rewardItem.teleport(hoverPos);
                                    rewardItem.createTeleportPacket();
                                }, 30 + hover * 2L);
                            }
                        }
                    }, f + (index * 5)); // Décalage pour chaque récompense
                }
            }

            // Sons de téléportation magique
            getPlayer().playSound(base, Sound.ENTITY_ENDER_DRAGON_DEATH, 0.5f, 1.5f);
            getPlayer().playSound(base, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);

            // Feux d'artifice pour célébrer
            for (int i = 0; i < 5; i++) {
                // Five bursts 10 ticks apart at random points up to 2 blocks sideways and 1 to 3
                // blocks up.
                Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> {
                    Location fw = base.clone().add(
                            (Math.random() - 0.5) * 4,
                            1 + Math.random() * 2,
                            (Math.random() - 0.5) * 4
                    );
                    sendParticlesAndEffects(fw,
                            Utils.isVersionOld() ? "FIREWORKS_SPARK" : null,
                            Utils.isVersionOld() ? null : "FIREWORKS_SPARK", 30);
                }, i * 10L);
            }

            // Messages and reward delivery happen on this tick, while the flight animation is
            // still running.
            Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
            queueRewards();
        }

        // Particules finales
        else if (getCounter() >= 200 && getCounter() < 220) {
            // Particules de portail autour du coffre
            if (getCounter() % 2 == 0) {
                // Even counters only, giving ten portal bursts at random spots up to 2.5 blocks
                // sideways and 3 above.
                Location base = getTargetLocation();
                sendParticlesAndEffects(
                        base.clone().add(
                                (Math.random() - 0.5) * 5,
                                Math.random() * 3,
                                (Math.random() - 0.5) * 5
                        ),
                        Utils.isVersionOld() ? "PORTAL" : null,
                        Utils.isVersionOld() ? null : "PORTAL", 5
                );
            }
        }

        // Suppression finale
        else if (getCounter() >= 220) {
            // cleanup() cancels the timer, so this branch runs once; the rest of this call to
            // run() still completes.
            cleanup();
        }

        counterIncrement();
        // Packets from every hologram are gathered into the shared list and sent, then the list is
        // cleared so the next tick starts empty.
        getAllHolograms().forEach(h -> getPackets().addAll(h.getAllPackets(false)));
        sendPackets();
        clearPackets();
    }

    /**
     * Flags and queues a destroy packet for each animation hologram not already gone, removes its
     * entity, then sends every destroy packet straight to all online players before releasing the
     * opening and cancelling the timer.
     */
    private void cleanup() {
        getAnimationHolograms().forEach(h -> {
            if (!h.isTimeToDestroy()) {
                h.setTimeToDestroy(true);
                h.createDestroyPacket();
            }
            // removeEntity runs even for holograms destroyed earlier in the show.
            h.removeEntity();
        });

        pieces.values().forEach(h -> {
            if (!h.isTimeToDestroy()) {
                h.setTimeToDestroy(true);
                h.createDestroyPacket();
            }
        });

        getDestroyPackets().forEach(p ->
                Bukkit.getOnlinePlayers().forEach(player ->
                        getHandler().sendPacket(player, p)));

        releaseOpening();
        // Cancelling stops further run() calls, so cleanup is not repeated.
        this.cancel();
    }
}
