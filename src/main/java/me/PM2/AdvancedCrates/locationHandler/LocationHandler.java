package me.PM2.AdvancedCrates.locationHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The placed crate locations, keyed by "world=W,x=X,y=Y,z=Z".
 */
public class LocationHandler {

    /**
     * A null position or info makes put throw, as ConcurrentHashMap holds no nulls.
     */
    private final Map<String, LocationConfigInfo> locations = new ConcurrentHashMap<>();

    public void addLocation(LocationConfigInfo info) {
        // A second crate at the same position replaces the first.
        locations.put(info.getPosition(), info);
    }

    /**
     * Removes the entry; null removes nothing.
     */
    public void removeLocation(LocationConfigInfo info) {
        locations.values().remove(info);
    }

    /**
     * Null when no crate is placed there.
     */
    public LocationConfigInfo getLocationInfo(String position) {
        return locations.get(position);
    }
}
