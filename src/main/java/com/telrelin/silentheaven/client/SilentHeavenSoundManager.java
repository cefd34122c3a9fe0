/*
 * Keeps looping idle, engine and track sounds for Silent Heaven vehicles on the client through one
 * shared DnvVehicleLoopSoundManager, which tick() advances. The manager gets a predicate that
 * requires the vehicle to be unremoved, alive and not a wreck, plus an intensity function that
 * reports 0.0 while the vehicle is transitioning.
 */
package com.telrelin.silentheaven.client;

import com.telrelin.doggiesnewvehicle.client.DnvVehicleLoopSoundManager;
import com.telrelin.silentheaven.entity.SilentHeavenVehicleEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class SilentHeavenSoundManager {
    private static final float LOOP_RANGE = 25.0F;
    private static final DnvVehicleLoopSoundManager<SilentHeavenVehicleEntity> LOOPS =
            new DnvVehicleLoopSoundManager<>(SilentHeavenVehicleEntity.class, 9,
                    sound("idle_loop"), sound("engine_loop"), sound("track_loop"),
                    SilentHeavenSoundManager::shouldOperate,
                    boss -> boss.isTransitioning() ? 0.0D : boss.getDriveIntensity());

    private SilentHeavenSoundManager() {}

    public static void tick() {
        LOOPS.tick();
    }

    private static boolean shouldOperate(SilentHeavenVehicleEntity boss) {
        return !boss.isRemoved() && boss.isAlive() && !boss.isWreck();
    }

    private static SoundEvent sound(String path) {
        // Fixed-range events give each loop a set audible distance of LOOP_RANGE, 25 blocks,
        // rather than range taken from volume.
        return SoundEvent.createFixedRangeEvent(ResourceLocation.fromNamespaceAndPath("silent_heaven", path),
                LOOP_RANGE);
    }
}
