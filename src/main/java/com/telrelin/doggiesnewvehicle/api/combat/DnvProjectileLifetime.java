/*
 * Stamps a projectile's persistent data with an absolute game-tick expiry, optionally adding a
 * water-sensitivity flag, under the two public keys.
 */
package com.telrelin.doggiesnewvehicle.api.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class DnvProjectileLifetime {
    /** Absolute server game-tick expiry. */
    public static final String EXPIRY = "DnvTurretShellExpiry";
    /** Marks projectiles as sensitive to water. */
    public static final String WATER_SENSITIVE = "DnvWaterSensitive";

    private DnvProjectileLifetime() {}

    public static void track(Entity projectile, long lifetimeTicks) {
        track(projectile.getPersistentData(), projectile.level().getGameTime(), lifetimeTicks);
    }

    /**
     * Writes the expiry first and then sets the water flag, both in the entity's persistent tag.
     */
    public static void trackKinetic(Entity projectile, long lifetimeTicks) {
        track(projectile, lifetimeTicks);
        projectile.getPersistentData().putBoolean(WATER_SENSITIVE, true);
    }

    /** Stores the absolute expiry tick: at least one tick of lifetime plus a one-tick margin. */
    public static void track(CompoundTag data, long currentGameTime, long lifetimeTicks) {
        // Example: game time 1000 with lifetime 20 stores 1021; a lifetime of 0 or below is raised
        // to 1, storing 1002.
        data.putLong(EXPIRY, currentGameTime + Math.max(1L, lifetimeTicks) + 1L);
    }
}
