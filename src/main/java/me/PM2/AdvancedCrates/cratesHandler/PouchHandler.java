package me.PM2.AdvancedCrates.cratesHandler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loaded pouches.
 */
public class PouchHandler {

    private final Set<Pouch> pouches = ConcurrentHashMap.newKeySet();

    public void addPouch(Pouch pouch) {
        pouches.add(pouch);
    }

    /**
     * Exact name match; null when no pouch has that name.
     */
    public Pouch getPouch(String name) {
        // Linear scan, case-sensitive. With duplicate names, whichever pouch the set yields first
        // is returned.
        for (Pouch pouch : pouches) {
            if (pouch.getName().equals(name)) return pouch;
        }
        return null;
    }

    public Set<Pouch> getPouchSet() {
        return pouches;
    }
}
