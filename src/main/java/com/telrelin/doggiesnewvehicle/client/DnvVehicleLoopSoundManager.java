/*
 * Keeps looping client-side sounds attached to nearby vehicles of one entity class. Each tick it
 * drops loops the sound engine reports as stopped. Once every twenty player ticks, at an offset
 * set per manager, it scans a box around the player and starts an idle loop, plus optional engine
 * and track loops, for each operational vehicle not already tracked by entity id. Each loop ticks
 * itself: it stops when its vehicle stops being operational or leaves the retention range, and
 * otherwise follows the vehicle, with drive loops easing volume and pitch toward values taken from
 * the drive intensity. Losing the level or player stops and forgets every loop.
 */
package com.telrelin.doggiesnewvehicle.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public final class DnvVehicleLoopSoundManager<T extends Entity> {
    /**
     * Ticks between discovery scans; the constructor reduces the phase modulo this value.
     */
    public static final int DISCOVERY_INTERVAL = 20;

    /**
     * Live loops keyed by entity id, so a vehicle has at most one loop of each kind; entries leave
     * only through removeStopped or stopAll.
     */
    private final Map<Integer, IdleLoop<T>> idleLoops = new HashMap<>();
    private final Map<Integer, DriveLoop<T>> engineLoops = new HashMap<>();
    private final Map<Integer, DriveLoop<T>> trackLoops = new HashMap<>();
    private final Class<T> entityType;
    private final int discoveryPhase;
    private final SoundEvent idleSound;
    private final SoundEvent engineSound;
    private final SoundEvent trackSound;
    private final Predicate<T> operational;
    private final ToDoubleFunction<T> driveIntensity;
    private final double discoveryRange;
    /**
     * Stored squared so it compares directly with distanceToSqr.
     */
    private final double retentionRangeSqr;
    private final boolean fixedPitch;

    public DnvVehicleLoopSoundManager(Class<T> entityType, int discoveryPhase,
            SoundEvent idleSound, SoundEvent engineSound, SoundEvent trackSound,
            Predicate<T> operational, ToDoubleFunction<T> driveIntensity) {
        // Defaults to 27 blocks for discovery and 30 for retention, so a vehicle just inside
        // discovery range is not dropped the moment it moves slightly.
        this(entityType, discoveryPhase, idleSound, engineSound, trackSound,
                operational, driveIntensity, 27.0D, 30.0D);
    }

    public DnvVehicleLoopSoundManager(Class<T> entityType, int discoveryPhase,
            SoundEvent idleSound, SoundEvent engineSound, SoundEvent trackSound,
            Predicate<T> operational, ToDoubleFunction<T> driveIntensity,
            double discoveryRange, double retentionRange) {
        this(entityType, discoveryPhase, idleSound, engineSound, trackSound,
                operational, driveIntensity, discoveryRange, retentionRange, false);
    }

    /**
     * Ranges must be finite, discovery positive, and retention between discovery and 256, else
     * IllegalArgumentException. A null engine or track sound turns that loop kind off; the other
     * references are required.
     */
    public DnvVehicleLoopSoundManager(Class<T> entityType, int discoveryPhase,
            SoundEvent idleSound, SoundEvent engineSound, SoundEvent trackSound,
            Predicate<T> operational, ToDoubleFunction<T> driveIntensity,
            double discoveryRange, double retentionRange, boolean fixedPitch) {
        if (!Double.isFinite(discoveryRange) || discoveryRange <= 0.0D
                || !Double.isFinite(retentionRange) || retentionRange < discoveryRange || retentionRange > 256.0D) {
            throw new IllegalArgumentException("Sound range");
        }
        this.discoveryRange = discoveryRange;
        this.retentionRangeSqr = retentionRange * retentionRange;
        this.fixedPitch = fixedPitch;
        this.entityType = Objects.requireNonNull(entityType, "entityType");
        // floorMod keeps the phase in 0..19 even for negative input, e.g. -3 becomes 17, so it can
        // match the check in tick.
        this.discoveryPhase = Math.floorMod(discoveryPhase, DISCOVERY_INTERVAL);
        this.idleSound = Objects.requireNonNull(idleSound, "idleSound");
        this.engineSound = engineSound;
        this.trackSound = trackSound;
        this.operational = Objects.requireNonNull(operational, "operational");
        this.driveIntensity = Objects.requireNonNull(driveIntensity, "driveIntensity");
    }

    public void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // With nothing to attach to, stopping everything also empties the maps, so the next level
        // starts with no stale ids.
        if (minecraft.level == null || minecraft.player == null) {
            stopAll(minecraft);
            return;
        }
        // Pruning runs every tick and before the scan, so a vehicle whose loop stopped can get a
        // fresh loop at the next scan once it qualifies again.
        removeStopped(idleLoops);
        removeStopped(engineLoops);
        removeStopped(trackLoops);
        // Scan for new vehicles only once per interval, offset by this manager's phase.
        if (Math.floorMod(minecraft.player.tickCount, DISCOVERY_INTERVAL) != discoveryPhase) {
            return;
        }
        // inflate widens the player box by discoveryRange on every side, a cube that is looser
        // than the spherical retention test.
        for (T entity : minecraft.level.getEntitiesOfClass(
                entityType, minecraft.player.getBoundingBox().inflate(discoveryRange))) {
            if (!operational.test(entity)) {
                continue;
            }
            // computeIfAbsent plays a sound only when the id has no live loop, so repeated scans
            // do not stack copies.
            idleLoops.computeIfAbsent(entity.getId(), ignored -> {
                IdleLoop<T> sound = new IdleLoop<>(idleSound, entity,
                        operational, retentionRangeSqr, fixedPitch);
                minecraft.getSoundManager().play(sound);
                return sound;
            });
            if (engineSound != null) {
                engineLoops.computeIfAbsent(entity.getId(), ignored -> {
                    DriveLoop<T> sound = DriveLoop.engine(engineSound, entity,
                            operational, driveIntensity, retentionRangeSqr, fixedPitch);
                    minecraft.getSoundManager().play(sound);
                    return sound;
                });
            }
            if (trackSound != null) {
                trackLoops.computeIfAbsent(entity.getId(), ignored -> {
                    DriveLoop<T> sound = DriveLoop.track(trackSound, entity,
                            operational, driveIntensity, retentionRangeSqr, fixedPitch);
                    minecraft.getSoundManager().play(sound);
                    return sound;
                });
            }
        }
    }

    /**
     * A loop becomes stopped after calling stop() in its own tick.
     */
    private static void removeStopped(Map<Integer, ? extends AbstractTickableSoundInstance> loops) {
        loops.entrySet().removeIf(entry -> entry.getValue().isStopped());
    }

    /**
     * Stops each instance through the sound manager before clearing, so none keeps playing
     * untracked.
     */
    private void stopAll(Minecraft minecraft) {
        idleLoops.values().forEach(minecraft.getSoundManager()::stop);
        engineLoops.values().forEach(minecraft.getSoundManager()::stop);
        trackLoops.values().forEach(minecraft.getSoundManager()::stop);
        idleLoops.clear();
        engineLoops.clear();
        trackLoops.clear();
    }

    /**
     * True when there is no player, the entity is in another level or removed, or it lies beyond
     * the squared range, e.g. beyond 900 for a 30-block range.
     */
    private static boolean outOfRange(Entity entity, Minecraft minecraft, double retentionRangeSqr) {
        return minecraft.player == null
                || entity.level() != minecraft.level
                || entity.isRemoved()
                || entity.distanceToSqr(minecraft.player) > retentionRangeSqr;
    }

    /**
     * Steady-volume loop that ignores drive intensity, placed 1.6 blocks above the entity origin.
     */
    private static final class IdleLoop<T extends Entity> extends AbstractTickableSoundInstance {
        private final T entity;
        private final Predicate<T> operational;
        private final double retentionRangeSqr;

        private IdleLoop(
                SoundEvent sound, T entity, Predicate<T> operational,
                double retentionRangeSqr, boolean fixedPitch) {
            super(sound, SoundSource.HOSTILE, RandomSource.create());
            this.entity = entity;
            this.operational = operational;
            this.retentionRangeSqr = retentionRangeSqr;
            // Looping with zero delay repeats the sound with no gap until stop is called.
            this.looping = true;
            this.delay = 0;
            this.volume = 1.05F;
            this.pitch = fixedPitch ? 1.0F : 0.82F;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            updatePosition();
        }

        @Override
        public void tick() {
            Minecraft minecraft = Minecraft.getInstance();
            if (!operational.test(entity) || outOfRange(entity, minecraft, retentionRangeSqr)) {
                stop();
                return;
            }
            updatePosition();
        }

        private void updatePosition() {
            x = entity.getX();
            y = entity.getY() + 1.6D;
            z = entity.getZ();
        }
    }

    /**
     * Loop whose volume and pitch follow drive intensity; the engine flag selects the engine or
     * the track curve.
     */
    private static final class DriveLoop<T extends Entity> extends AbstractTickableSoundInstance {
        private final T entity;
        private final Predicate<T> operational;
        private final ToDoubleFunction<T> driveIntensity;
        private final boolean engine;
        private final boolean fixedPitch;
        private final double retentionRangeSqr;

        private DriveLoop(
                SoundEvent sound, T entity, Predicate<T> operational,
                ToDoubleFunction<T> driveIntensity, boolean engine,
                double retentionRangeSqr, boolean fixedPitch) {
            super(sound, SoundSource.AMBIENT, RandomSource.create());
            this.entity = entity;
            this.operational = operational;
            this.driveIntensity = driveIntensity;
            this.engine = engine;
            this.fixedPitch = fixedPitch;
            this.retentionRangeSqr = retentionRangeSqr;
            this.looping = true;
            this.delay = 0;
            // Starts at zero volume and fades in through tick.
            this.volume = 0.0F;
            // These starting pitches equal the zero-intensity targets in tick, so a new loop does
            // not glide in pitch.
            this.pitch = fixedPitch ? 1.0F : engine ? 0.70F : 0.78F;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            updatePosition();
        }

        private static <T extends Entity> DriveLoop<T> engine(
                SoundEvent sound, T entity, Predicate<T> operational,
                ToDoubleFunction<T> driveIntensity, double retentionRangeSqr,
                boolean fixedPitch) {
            return new DriveLoop<>(sound, entity, operational, driveIntensity, true, retentionRangeSqr, fixedPitch);
        }

        private static <T extends Entity> DriveLoop<T> track(
                SoundEvent sound, T entity, Predicate<T> operational,
                ToDoubleFunction<T> driveIntensity, double retentionRangeSqr,
                boolean fixedPitch) {
            return new DriveLoop<>(sound, entity, operational, driveIntensity, false, retentionRangeSqr, fixedPitch);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            Minecraft minecraft = Minecraft.getInstance();
            if (!operational.test(entity) || outOfRange(entity, minecraft, retentionRangeSqr)) {
                stop();
                return;
            }
            // Clamping to 0..1 keeps any supplier value inside the volume and pitch curves.
            float intensity = Mth.clamp((float) driveIntensity.applyAsDouble(entity), 0.0F, 1.0F);
            // The engine is silent below 0.02, then runs from 0.34 up to 1.0, e.g. intensity 0.5
            // gives 0.67. The track is linear, so 0.5 gives 0.43.
            float targetVolume = engine
                    ? (intensity < 0.02F ? 0.0F : 0.34F + 0.66F * intensity)
                    : 0.86F * intensity;
            // At full intensity, engine pitch reaches 0.86 and track pitch reaches 0.92.
            float targetPitch = fixedPitch
                    ? 1.0F
                    : engine ? 0.70F + 0.16F * intensity : 0.78F + 0.14F * intensity;
            // approach moves at most one step per tick, so engine volume takes about 23 ticks to
            // go from 0 to 1.0, and engine pitch takes 8 ticks to go from 0.70 to 0.86.
            volume = Mth.approach(volume, targetVolume, 0.045F);
            pitch = Mth.approach(pitch, targetPitch, 0.02F);
            updatePosition();
        }

        private void updatePosition() {
            x = entity.getX();
            // Sits lower than the idle loop's 1.6-block offset.
            y = entity.getY() + 0.8D;
            z = entity.getZ();
        }
    }
}
