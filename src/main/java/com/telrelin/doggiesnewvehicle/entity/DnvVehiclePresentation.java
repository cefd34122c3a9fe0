package com.telrelin.doggiesnewvehicle.entity;

import net.minecraft.world.entity.Entity;

/**
 * Read-only view of a vehicle's animation state for rendering: timing counters, angles for the
 * main gun, paired autocannons and missile pods, a halo, track and wheel motion, and combat flags.
 * Defaults report zero or false, so vehicles without teleport, a second phase or a halo can omit
 * them.
 */
public interface DnvVehiclePresentation {
    Entity asEntity();

    default int getTransitionTick() { return 0; }
    int getEntranceTicks();
    default int getTeleportTicks() { return 0; }
    boolean isEntering();

    float getCoreYaw();
    float getMainGunPitch();
    float getAutocannonLYaw();
    float getAutocannonLPitch();
    float getAutocannonRYaw();
    float getAutocannonRPitch();
    float getMissilePodLYaw();
    float getMissilePodLPitch();
    float getMissilePodRYaw();
    float getMissilePodRPitch();
    default float getHaloAngle() { return 0F; }
    default boolean isPhaseTwo() { return false; }
    default boolean isTransitioning() { return false; }
    default boolean isHaloVisible() { return false; }

    float getDriveIntensity();
    float getTrackPhaseL();
    float getTrackPhaseR();
    float getTrackSpeedL();
    float getTrackSpeedR();
    float getRoadWheelAngleL();
    float getRoadWheelAngleR();

    boolean hasCombatTarget();
    boolean isCriticalState();
}
