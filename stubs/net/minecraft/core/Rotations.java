// Stand-in for Minecraft's Rotations: three float angles (x, y, z) kept as given.
package net.minecraft.core;

public class Rotations {
    private final float x;
    private final float y;
    private final float z;

    public Rotations(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Rotations r && x == r.x && y == r.y && z == r.z;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(x) * 961 + Float.hashCode(y) * 31 + Float.hashCode(z);
    }
}
