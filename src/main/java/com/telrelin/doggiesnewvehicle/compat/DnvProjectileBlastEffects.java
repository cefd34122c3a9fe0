/*
 * Tags projectiles in persistent data with a blast particle style and an optional camera-shake
 * opt-out, then reads those tags when an explosion is built or its particles are spawned. apply
 * maps style 1 to medium particles and style 2 to large ones. cameraShakeAllowed checks the source
 * and, for projectiles, also the owner. spawnExplosionParticles holds the shake decision in a
 * thread-local for the length of the particle call, so particleShakeSuppressed can read it on the
 * same thread during that call.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.tools.CustomExplosion;
import com.atsuishio.superbwarfare.tools.ParticleTool;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCameraShakeSource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DnvProjectileBlastEffects {
    private static final String KEY = "DnvBlastPresentation";
    private static final String NO_SHAKE = "DnvSuppressCameraShake";
    /**
     * Holds a value only during spawnExplosionParticles; TRUE means shake is suppressed.
     */
    private static final ThreadLocal<Boolean> PARTICLE_NO_SHAKE = new ThreadLocal<>();

    private DnvProjectileBlastEffects() {
    }

    public static void rocket(Entity projectile) {
        projectile.getPersistentData().putInt(KEY, 1);
    }

    public static void cannon(Entity projectile) {
        projectile.getPersistentData().putInt(KEY, 2);
    }

    public static void suppressCameraShake(Entity projectile) {
        projectile.getPersistentData().putBoolean(NO_SHAKE, true);
    }

    /**
     * Shake is denied when the source has the opt-out tag or is a DnvCameraShakeSource that
     * refuses it. A projectile's owner is checked the same way, so a shooter's opt-out covers what
     * it fires. A null source allows shake.
     */
    public static boolean cameraShakeAllowed(Entity source) {
        if (suppressed(source)) {
            return false;
        }
        return !(source instanceof Projectile projectile) || !suppressed(projectile.getOwner());
    }

    private static boolean suppressed(Entity source) {
        return source != null
                && (source.getPersistentData().getBoolean(NO_SHAKE)
                || source instanceof DnvCameraShakeSource policy && !policy.dnvCameraShakeAllowed());
    }

    /** Spawns Superb Warfare explosion particles while exposing the source's camera-shake policy to this thread. */
    public static void spawnExplosionParticles(
            Entity source, ParticleTool.ParticleType particleType, Level level, Vec3 position) {
        // Saves the outer value so nested calls restore it, and removes the entry when there was
        // none, so the thread keeps no value afterward.
        Boolean previous = PARTICLE_NO_SHAKE.get();
        PARTICLE_NO_SHAKE.set(!cameraShakeAllowed(source));
        try {
            ParticleTool.spawnExplosionParticles(particleType, level, position);
        } finally {
            if (previous == null) {
                PARTICLE_NO_SHAKE.remove();
            } else {
                PARTICLE_NO_SHAKE.set(previous);
            }
        }
    }

    public static boolean particleShakeSuppressed() {
        return Boolean.TRUE.equals(PARTICLE_NO_SHAKE.get());
    }

    /**
     * Non-projectile sources and untagged projectiles, whose style reads as 0, leave the builder's
     * particle type unchanged.
     */
    public static void apply(CustomExplosion.Builder builder, Entity source) {
        if (!(source instanceof Projectile)) {
            return;
        }
        int style = source.getPersistentData().getInt(KEY);
        if (style == 1) {
            builder.withParticleType(ParticleTool.ParticleType.MEDIUM);
        } else if (style == 2) {
            builder.withParticleType(ParticleTool.ParticleType.LARGE);
        }
    }
}
