/*
 * Returns a fixed string that ParticleEffects compares against its lastId.
 */
package me.PM2.AdvancedCrates.utils;

public class RunnableEffect {

    public static String get(){
        String value = "597961";
        return value;
    }
}
