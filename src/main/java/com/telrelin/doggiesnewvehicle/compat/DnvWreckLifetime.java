/*
 * Settles wrecks after a number of server ticks, counted in the entity's persistent data. Settling
 * ejects the passengers, discards the wreck and drops its loot once.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.TurretWreckEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.api.combat.DnvWreckLifecycle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class DnvWreckLifetime {
    public static final int LOADED_TICKS = 1200;
    private static final String AGE = "DnvWreckLoadedTicks";
    private static final String DONE = "DnvWreckSettled";

    private DnvWreckLifetime() {
    }

    /** Counts loaded ticks of a wreck and settles it once its lifetime is used up. */
    public static boolean tick(Entity entity) {
        if (entity.level().isClientSide || entity.isRemoved()) return false;
        boolean wreck = entity instanceof VehicleEntity vehicle && vehicle.isWreck()
                || entity instanceof TurretWreckEntity;
        // The counter is cleared for non-wrecks, so a vehicle that becomes a wreck again starts
        // counting from zero.
        if (!wreck) {
            entity.getPersistentData().remove(AGE);
            return false;
        }
        // A lifecycle wreck that is not ready is not counted at all and keeps its age until it is
        // ready.
        if (entity instanceof DnvWreckLifecycle lifecycle && !lifecycle.dnvWreckReadyForCleanup()) return false;

        // Lifecycle lifetimes are clamped to 1..1200, so a lifetime of 0 or less settles the wreck
        // on its first counted tick.
        int limit = entity instanceof DnvWreckLifecycle lifecycle
                ? Math.max(1, Math.min(LOADED_TICKS, lifecycle.dnvWreckLifetimeTicks()))
                : LOADED_TICKS;
        CompoundTag data = entity.getPersistentData();
        // Example: with the default limit of 1200, ages 1 to 1199 return false and age 1200
        // settles the wreck.
        int age = Math.max(0, Math.min(LOADED_TICKS, data.getInt(AGE))) + 1;
        data.putInt(AGE, age);
        if (age < limit) return false;

        finish(entity);
        return true;
    }

    /** Settles a wreck once: ejects passengers, discards it, then drops its loot. */
    public static void finish(Entity entity) {
        if (entity.level().isClientSide || entity.isRemoved()) return;
        CompoundTag data = entity.getPersistentData();
        // DONE is set before the discard and the loot drop, so a repeated call only discards and
        // the loot is dropped once.
        if (data.getBoolean(DONE)) {
            entity.discard();
            return;
        }
        data.putBoolean(DONE, true);
        entity.ejectPassengers();
        entity.discard();
        if (entity instanceof VehicleEntity vehicle) vehicle.generateWreckageLoot();
        else if (entity instanceof TurretWreckEntity turret) turret.generateWreckageLoot();
    }
}
