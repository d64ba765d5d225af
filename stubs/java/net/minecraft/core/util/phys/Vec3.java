// Stand-in for the game's vector, used for colours.
package net.minecraft.core.util.phys;

public class Vec3 {
    public double x;
    public double y;
    public double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The game pools these; a fresh one serves the same callers. */
    public static Vec3 getTempVec3(double x, double y, double z) {
        return new Vec3(x, y, z);
    }
}
