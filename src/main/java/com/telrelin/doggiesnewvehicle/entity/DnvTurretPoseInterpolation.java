/*
 * Smooths a turret pose between ticks: each advance call moves the current pose to previous and
 * stores the new one, so yaw and pitch can be interpolated by partial tick and the per-tick change
 * reported. Until the first advance, every reader returns the caller's fallback pose instead.
 */
package com.telrelin.doggiesnewvehicle.entity;

import net.minecraft.core.Rotations;
import net.minecraft.util.Mth;

public final class DnvTurretPoseInterpolation {
    private Rotations previous = new Rotations(0F, 0F, 0F);
    private Rotations current = previous;
    private boolean initialized = false;

    /**
     * The first call seeds both poses and reports no motion; later deltas are wrapped, e.g. Y
     * going from 350 to 10 gives 20, not -340.
     */
    public Motion advance(Rotations next) {
        if (next == null) throw new IllegalArgumentException("turret pose is required");
        if (!initialized) {
            previous = next;
            current = next;
            initialized = true;
            return Motion.NONE;
        }
        previous = current;
        current = next;
        return new Motion(
            Mth.wrapDegrees(current.getY() - previous.getY()),
            Mth.wrapDegrees(current.getX() - previous.getX())
        );
    }

    public float yaw(float partialTicks, Rotations fallback) {
        return initialized ? Mth.rotLerp(partialTicks, previous.getX(), current.getX()) : fallback.getX();
    }

    public float pitch(float partialTicks, Rotations fallback) {
        return initialized ? Mth.rotLerp(partialTicks, previous.getY(), current.getY()) : fallback.getY();
    }

    public float currentYaw(Rotations fallback) {
        return initialized ? current.getX() : fallback.getX();
    }

    public float currentPitch(Rotations fallback) {
        return initialized ? current.getY() : fallback.getY();
    }

    public record Motion(float pitchDelta, float yawDelta) {
        private static final Motion NONE = new Motion(0F, 0F);
    }
}
