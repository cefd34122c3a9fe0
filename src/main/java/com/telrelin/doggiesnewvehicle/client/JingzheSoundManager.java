/*
 * Starts and tracks looping sounds for Jingzhe turrets near the local player: an idle hum for
 * active, powered, deployed turrets and a warning loop for wrecked ones. tick scans turrets in a
 * box around the player. It starts a sound for each turret whose state calls for one and that has
 * none yet, keyed by entity id in one of two maps. Each LoopSound then checks the same condition
 * and the distance on every tick and stops when either fails, and the next scan drops stopped
 * entries so a sound can start again later.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.entity.JingzheTurretEntity;
import com.telrelin.doggiesnewvehicle.init.ModSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class JingzheSoundManager {

    /**
     * Sounds start within 28 blocks of the player's bounding box but stop only beyond 64 blocks,
     * so a turret near the edge does not start and stop repeatedly.
     */
    private static final double DISCOVERY_RANGE = 28.0;
    private static final double RETENTION_RANGE = 64.0;

    /**
     * Keyed by entity id; shouldIdle and shouldWarn exclude each other through isWreck, so a
     * turret calls for at most one of the two sounds at a time.
     */
    private static final Map<Integer, LoopSound> IDLE_SOUNDS = new HashMap<>();
    private static final Map<Integer, LoopSound> WRECK_SOUNDS = new HashMap<>();

    private JingzheSoundManager() {
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level or player, for example after leaving a world, every sound is stopped and
        // both maps are emptied.
        if (minecraft.level == null || minecraft.player == null) {
            stopAll(minecraft);
            return;
        }

        // Pruning before the scan lets a turret whose loop has stopped get a new one in the same
        // call.
        IDLE_SOUNDS.entrySet().removeIf(entry -> entry.getValue().isStopped());
        WRECK_SOUNDS.entrySet().removeIf(entry -> entry.getValue().isStopped());

        for (JingzheTurretEntity turret : minecraft.level.getEntitiesOfClass(
                JingzheTurretEntity.class,
                minecraft.player.getBoundingBox().inflate(DISCOVERY_RANGE)
        )) {
            if (shouldIdle(turret) && !IDLE_SOUNDS.containsKey(turret.getId())) {
                LoopSound sound = new LoopSound(turret, false);
                IDLE_SOUNDS.put(turret.getId(), sound);
                minecraft.getSoundManager().play(sound);
            }
            if (shouldWarn(turret) && !WRECK_SOUNDS.containsKey(turret.getId())) {
                LoopSound sound = new LoopSound(turret, true);
                WRECK_SOUNDS.put(turret.getId(), sound);
                minecraft.getSoundManager().play(sound);
            }
        }
    }

    private static boolean shouldIdle(JingzheTurretEntity turret) {
        return !turret.isRemoved() && !turret.isWreck() && turret.isTurretActivated() && turret.hasOperationalPower() && turret.isCombatDeployed();
    }

    private static boolean shouldWarn(JingzheTurretEntity turret) {
        return !turret.isRemoved() && turret.isWreck();
    }

    private static void stopAll(Minecraft minecraft) {
        for (LoopSound sound : IDLE_SOUNDS.values()) {
            minecraft.getSoundManager().stop(sound);
        }
        for (LoopSound sound : WRECK_SOUNDS.values()) {
            minecraft.getSoundManager().stop(sound);
        }
        IDLE_SOUNDS.clear();
        WRECK_SOUNDS.clear();
    }

    private static final class LoopSound extends AbstractTickableSoundInstance {

        private final JingzheTurretEntity turret;
        private final boolean wreckWarning;

        private LoopSound(JingzheTurretEntity turret, boolean wreckWarning) {
            super(soundFor(wreckWarning), SoundSource.BLOCKS, RandomSource.create());
            this.turret = turret;
            this.wreckWarning = wreckWarning;
            // The sound loops with no delay, the wreck warning plays quieter than the idle loop,
            // and linear attenuation fades it with distance.
            this.looping = true;
            this.delay = 0;
            this.volume = wreckWarning ? 0.52F : 0.65F;
            this.pitch = 1.0F;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            // The position is set before play, so the sound starts at the turret.
            updatePosition();
        }

        @Override
        public void tick() {
            Minecraft minecraft = Minecraft.getInstance();
            // The loop rechecks the condition that started it, so a turret that powers down, is
            // wrecked or is removed loses its idle loop on the next sound tick.
            boolean validState = wreckWarning ? JingzheSoundManager.shouldWarn(turret) : JingzheSoundManager.shouldIdle(turret);
            if (!validState
                    || minecraft.player == null
                    || turret.distanceToSqr(minecraft.player) > RETENTION_RANGE * RETENTION_RANGE) {
                stop();
                return;
            }
            updatePosition();
        }

        private void updatePosition() {
            this.x = turret.getX();
            this.y = turret.getY();
            this.z = turret.getZ();
        }

        private static SoundEvent soundFor(boolean wreckWarning) {
            return wreckWarning ? ModSounds.JINGZHE_WRECK_WARNING.get() : ModSounds.JINGZHE_IDLE.get();
        }
    }
}
