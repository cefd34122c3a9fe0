/*
 * Runs the idle, engine and track looping sounds for NoiseVehicleEntity instances through a shared
 * loop manager, which is given the shouldOperate gate and the entity's drive intensity. The loops
 * update only when tick is called.
 */
package com.telrelin.noise.client;

import com.telrelin.doggiesnewvehicle.client.DnvVehicleLoopSoundManager;
import com.telrelin.noise.entity.NoiseVehicleEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class NoiseSoundManager {

    /**
     * A fixed audible range, in blocks, shared by all three loop events.
     */
    private static final float LOOP_RANGE = 25.0F;

    private static final DnvVehicleLoopSoundManager<NoiseVehicleEntity> LOOPS =
            new DnvVehicleLoopSoundManager<>(
                    NoiseVehicleEntity.class,
                    3,
                    sound("idle_loop"),
                    sound("engine_loop"),
                    sound("track_loop"),
                    NoiseSoundManager::shouldOperate,
                    NoiseVehicleEntity::getDriveIntensity
            );

    private NoiseSoundManager() {
    }

    public static void tick() {
        LOOPS.tick();
    }

    /**
     * All four checks must pass, so removed, dead and wrecked entities are silenced as well.
     */
    private static boolean shouldOperate(NoiseVehicleEntity boss) {
        // Boss 入场阶段不播行驶音。
        return !boss.isRemoved() && boss.isAlive() && !boss.isWreck() && !boss.isEntering();
    }

    /**
     * Each loop event is created in the noise namespace with the shared fixed range.
     */
    private static SoundEvent sound(String path) {
        return SoundEvent.createFixedRangeEvent(
                ResourceLocation.fromNamespaceAndPath("noise", path),
                LOOP_RANGE
        );
    }
}
