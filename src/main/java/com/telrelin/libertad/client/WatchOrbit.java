/*
 * Holds the orbit in the ship's frame: bearing in degrees around the ship, elevation in degrees,
 * range in blocks, and fore, a shift along the deck. orbit and scroll change these until lock
 * freezes them. rotation and position turn them into a world yaw and pitch and a world point,
 * given the ship's bow yaw.
 */
package com.telrelin.libertad.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Third-person camera orbiting a ship; its offsets are kept in the ship's frame. */
final class WatchOrbit {
    private double bearing;
    private double elevation = 14D;
    private double range = 86D;
    private double fore = 20D;
    private boolean locked;

    WatchOrbit(int seat) {
        // Seat 1 starts 62 degrees to one side and the other seat mirrors it.
        bearing = seat == 1 ? 62D : -62D;
    }

    boolean locked() {
        return locked;
    }

    void lock() {
        locked = true;
    }

    void orbit(double horizontal, double vertical) {
        if (locked) return;
        bearing = Mth.wrapDegrees(bearing + horizontal);
        elevation = Mth.clamp(elevation + vertical, 3D, 75D);
    }

    void scroll(double steps, boolean frameAlongDeck) {
        if (locked) return;
        if (frameAlongDeck) fore = Mth.clamp(fore + steps * 4D, -48D, 48D);
        else range = Mth.clamp(range * Math.pow(0.92D, steps), 25D, 170D);
    }

    Vec2 rotation(float bow) {
        return new Vec2(Mth.wrapDegrees((float) (bow + 180F - bearing)),
                (float) elevation);
    }

    Vec3 position(Vec3 origin, float bow) {
        double a = Math.toRadians(bearing), e = Math.toRadians(elevation);
        double x = Math.sin(a) * Math.cos(e), z = Math.cos(a) * Math.cos(e);
        double y = Math.sin(e);
        // clearance is where the view ray leaves a box 14 wide on each side, reaching 80 fore and
        // aft from the fore point, and 14 high. The camera stays at least one block beyond it.
        // Example: bearing 90 at elevation 0 gives x = 1 and z = 0, so clearance is 14 and
        // distance is max(86, 15) = 86.
        double clearance = Math.min(14D / Math.abs(x), (z > 0D ? 80D - fore : 80D + fore)
                / Math.abs(z));
        clearance = Math.min(clearance, 14D / y);
        double distance = Math.max(range, clearance + 1D);
        return origin.add(new Vec3(x * distance, 8D + y * distance, fore + z * distance)
                .yRot((float) -Math.toRadians(bow)));
    }
}
