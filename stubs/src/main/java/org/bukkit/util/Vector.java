// Stand-in for the Paper server API: a mutable 3D vector.
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x, y, z;

    public Vector() {}

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector add(Vector v)        { x += v.x; y += v.y; z += v.z; return this; }
    public Vector multiply(double m)   { x *= m; y *= m; z *= m; return this; }
    public double lengthSquared()      { return x * x + y * y + z * z; }
    public Vector normalize()          { return multiply(1 / Math.sqrt(lengthSquared())); }

    @Override public Vector clone()    { return new Vector(x, y, z); }
    /**
     * Formats two decimals per axis in this stub; Bukkit's Vector prints each coordinate in full.
     */
    @Override public String toString() { return String.format("%.2f,%.2f,%.2f", x, y, z); }
}
