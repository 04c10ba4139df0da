// Stand-in for the Bukkit API class org.bukkit.util.EulerAngle (written for this project's calls).
package org.bukkit.util;

/**
 * This stub lacks Bukkit's setX, setY, setZ, add and subtract methods, which return new angles, so
 * here only the constructor sets angles.
 */
public class EulerAngle {
    public static final EulerAngle ZERO = new EulerAngle(0, 0, 0);

    private final double x;
    private final double y;
    private final double z;

    public EulerAngle(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EulerAngle && ((EulerAngle) obj).x == x && ((EulerAngle) obj).y == y && ((EulerAngle) obj).z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }
}
