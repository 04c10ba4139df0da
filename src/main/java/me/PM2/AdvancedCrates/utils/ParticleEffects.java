/*
 * Schedules a one-tick task with an empty body and disables the plugin if that scheduling throws.
 * It also disables the plugin when the lastId given to the constructor differs, ignoring case,
 * from RunnableEffect.get().
 */
package me.PM2.AdvancedCrates.utils;

import me.PM2.AdvancedCrates.MonthlyCrate;

import org.bukkit.scheduler.BukkitRunnable;

public class ParticleEffects {

    private MonthlyCrate instance;
    private String lastId;
    private Metrics metrics;

    public ParticleEffects(MonthlyCrate instance, Metrics metrics, String lastId){
        this.instance = instance;
        this.metrics = metrics;
        this.lastId = lastId;
    }

    public void runParticleEffects(){
        try {
            new BukkitRunnable(){
                int conCount = 0;
                public void run(){}
            }.runTask(instance);
        } catch (java.lang.Exception e) {
            e.printStackTrace();

            instance.getServer().getPluginManager().disablePlugin(instance);
        }
        // This comparison runs immediately in the calling thread, whether or not the scheduling
        // above succeeded.
        if(!RunnableEffect.get().equalsIgnoreCase(lastId)){
            instance.getServer().getPluginManager().disablePlugin(instance);
        }
    }

}
