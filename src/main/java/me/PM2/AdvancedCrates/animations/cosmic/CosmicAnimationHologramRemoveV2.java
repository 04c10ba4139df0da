/*
 * Trims the reward holograms held by the animation handler tick by tick, working through queued
 * packets rather than a separate Bukkit task. Each third executeTasks call shortens every live
 * hologram's name by one visible character at each end while keeping up to four leading color
 * codes, and it marks holograms whose text runs out for destruction. Updated packets go into the
 * handler's shared packet list.
 */
package me.PM2.AdvancedCrates.animations.cosmic;

import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.utils.Common;

public class CosmicAnimationHologramRemoveV2 extends AnimationHandler {

    private String coloring;

    private int counter;

    public CosmicAnimationHologramRemoveV2(AnimationHandler handler) {

        super(handler);

        coloring = "";

        counter = 0;
    }

    public void executeTasks() {

        // Counter values 0, 3, 6 and so on trigger a trim, so names shrink once every three ticks.
        if (counter % 3 == 0) {

            for (PacketHologram hologram : getRewardStands()) {

                // Holograms already marked are skipped, so each is destroyed only once.
                if (hologram.isTimeToDestroy()) continue;

                // An empty name is marked and hidden without a destroy packet.
                if (hologram.getName() == null || hologram.getName().isEmpty()) {

                    hologram.setTimeToDestroy(true);

                    hologram.setCustomNameVisible(false);

                    continue;
                }

                String name = hologram.getName().replaceAll("\ufffd", "&");

                // Only this branch queues its destroy packet here; the other destroy branches
                // create one and continue.
                if (name.length() <= 1) {
                    hologram.setTimeToDestroy(true);

                    hologram.createDestroyPacket();

                    getPackets().add(hologram.getDestroyPacket());
                    continue;
                } else if (name.length() == 2) {
                    if ((name.charAt(name.length() - 1) + "").equals("&")) {
                        hologram.setTimeToDestroy(true);

                        hologram.createDestroyPacket();
                        continue;
                    } else {
                        hologram.setCustomName(Common.colorize(name.substring(0, name.length() - 1)));

                        hologram.createMetadataPacket();
                    }
                } else {
                    coloring = "";
                    // Up to four leading two-character color codes are kept as a prefix, for
                    // example "&l&a".
                    if ((name.charAt(0) + "").equals("&")) {
                        coloring = name.charAt(0) + "" + name.charAt(1);

                        if (name.length() >= 4 && (name.charAt(2) + "").equals("&")) {
                            coloring = name.substring(0, 4);

                            if (name.length() >= 6 && (name.charAt(4) + "").equals("&")) {
                                coloring = name.substring(0, 6);

                                if (name.length() >= 8 && (name.charAt(6) + "").equals("&"))
                                    coloring = name.substring(0, 8);
                            }
                        }
                    }

                    if (name.length() - coloring.length() <= 1) {
                        hologram.setTimeToDestroy(true);

                        hologram.createDestroyPacket();

                        continue;
                    } else if (name.length() - coloring.length() == 2) {
                        hologram.setCustomName(Common.colorize(coloring + name.substring(0, name.length() - 1)));

                        hologram.createMetadataPacket();
                        // This continue also skips the getAllPackets queue at the end of the loop.
                        continue;
                    } else {
                        // Example "&aHello" becomes "&aell": the prefix is removed, the first and
                        // last visible characters are dropped, and the prefix is restored.
                        name = name.substring(coloring.length(), name.length());
                        name = name.substring(1);

                        if (name.length() >= 3)
                            if ((name.charAt(name.length() - 2) + "").equals("&"))
                                name = name.substring(0, name.length() - 2);
                        if (name.length() >= 2)
                            name = name.substring(0, name.length() - 1);
                        if ((name.charAt(name.length() - 1) + "").equals("&"))
                            name = name.substring(0, name.length() - 1);
                        hologram.setCustomName(Common.colorize(coloring + name));
                        hologram.createMetadataPacket();
                        coloring = "";
                    }
                }

                // Reached only after a two-character trim or the general trim; it queues all of
                // the hologram's current packets.
                getPackets().addAll(hologram.getAllPackets(false));

            }
        }

        counter++;
    }
}
