package me.PM2.AdvancedCrates.cratesHandler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loaded crates. The set is read from the async tasks too, so it is a concurrent one.
 */
public class CrateHandler {

    private final Set<Crate> crates = ConcurrentHashMap.newKeySet();

    public void addCrate(Crate crate) {
        crates.add(crate);
    }

    /**
     * Exact name match; null when no crate has that name.
     */
    public Crate getCrate(String name) {
        // Linear scan, case-sensitive. With duplicate names, whichever crate the set yields first
        // is returned.
        for (Crate crate : crates) {
            if (crate.getName().equals(name)) return crate;
        }
        return null;
    }

    public Set<Crate> getCratesSet() {
        return crates;
    }
}
