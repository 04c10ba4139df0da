/*
 * Parses one comma-separated entry of key=value pairs into its fields. getPosition rebuilds the
 * world and coordinate part as the key that listeners build from a clicked block.
 */
package me.PM2.AdvancedCrates.locationHandler;

/**
 * One entry of the "locations" list in locations.yml, such as
 * "world=world,x=10.0,y=64.0,z=-3.0,crate=RoundCrate,direction=SOUTH".
 */
public class LocationConfigInfo {

    private final String fullPath;
    private String world;
    private double x;
    private double y;
    private double z;
    private String crateName;
    private String direction;

    public LocationConfigInfo(String fullPath) {
        this.fullPath = fullPath;
        // Unknown keys are ignored, and a missing key leaves its field null or 0.0. A known key
        // with no "=" throws ArrayIndexOutOfBoundsException, and a coordinate that is not a number
        // throws NumberFormatException.
        for (String part : fullPath.split(",")) {
            String[] keyValue = part.split("=");
            switch (keyValue[0]) {
                case "world":
                    world = keyValue[1];
                    break;
                case "x":
                    x = Double.parseDouble(keyValue[1]);
                    break;
                case "y":
                    y = Double.parseDouble(keyValue[1]);
                    break;
                case "z":
                    z = Double.parseDouble(keyValue[1]);
                    break;
                case "crate":
                    crateName = keyValue[1];
                    break;
                case "direction":
                    direction = keyValue[1];
                    break;
            }
        }
    }

    /**
     * The lookup key, "world=W,x=X,y=Y,z=Z", with the coordinates written as doubles.
     */
    public String getPosition() {
        // Joining the doubles prints them in Java's double form, so x=10 in the file gives
        // "x=10.0". That matches the key CrateHitListener builds from Location.getX().
        return "world=" + world + ",x=" + x + ",y=" + y + ",z=" + z;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getCrateName() {
        return crateName;
    }

    public String getDirection() {
        return direction;
    }
}
