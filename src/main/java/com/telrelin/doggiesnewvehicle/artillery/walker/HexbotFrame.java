/*
 * Immutable snapshot of the body origin, yaw, pitch, roll and six foot positions. The constructor
 * copies and validates its input, and lerp builds the blended frames that the entity's
 * presentation returns.
 */
package com.telrelin.doggiesnewvehicle.artillery.walker;

public record HexbotFrame(HexbotGeometry.Point origin, float yaw, float pitch, float roll,
                          HexbotGeometry.Point[] feet) {
    public HexbotFrame(HexbotGeometry.Point origin, float yaw, float pitch, float roll,
                       HexbotGeometry.Point[] feet) {
        // The copy is taken before validation, so a caller changing its array afterwards can't
        // undo the checks.
        feet = feet.clone();
        if (feet.length != 6 || !origin.finite() || !Float.isFinite(yaw) || !Float.isFinite(pitch) || !Float.isFinite(roll)) {
            throw new IllegalArgumentException("HexBot snapshot");
        }
        for (HexbotGeometry.Point p : feet) {
            // Feet more than 8 blocks from the origin are rejected, which matches the server's
            // limit before it syncs.
            if (p == null || !p.finite() || p.distance(origin) > 8) {
                throw new IllegalArgumentException("Foot bounds");
            }
        }
        this.origin = origin;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.feet = feet;
    }

    @Override
    public HexbotGeometry.Point[] feet() {
        // Returns a copy so callers can't swap feet in this snapshot.
        return feet.clone();
    }

    public HexbotGeometry.Point foot(int i) {
        return feet[i];
    }

    public HexbotFrame lerp(HexbotFrame next, double t) {
        t = Math.max(0, Math.min(1, t));
        // Snap instead of interpolating across a teleport
        if (origin.distance(next.origin) > 8) {
            return next;
        }
        HexbotGeometry.Point[] out = new HexbotGeometry.Point[6];
        for (int i = 0; i < 6; i++) {
            out[i] = feet[i].lerp(next.feet[i], t);
        }
        // This takes the shortest signed turn. From 350 to 10 the delta is 20, not -340, so the
        // result may leave the 0..360 range.
        float yawDelta = (float) Math.IEEEremainder((double) next.yaw - yaw, 360.0);
        return new HexbotFrame(origin.lerp(next.origin, t), yaw + yawDelta * (float) t,
                pitch + (next.pitch - pitch) * (float) t, roll + (next.roll - roll) * (float) t, out);
    }
}
