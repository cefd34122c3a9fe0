// Stand-in for Superb Warfare's ParticleTool: particle and explosion-effect spawning (spawns nothing here).
package com.atsuishio.superbwarfare.tools;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ParticleTool {
    public static final ParticleTool INSTANCE = new ParticleTool();

    private ParticleTool() {
    }

    public enum ParticleType {
        SMALL, MEDIUM, LARGE, HUGE, EPIC
    }

    public static ParticleType particleTypeForRadius(float radius) {
        if (radius < 4) return ParticleType.SMALL;
        if (radius < 8) return ParticleType.MEDIUM;
        if (radius < 16) return ParticleType.LARGE;
        if (radius < 32) return ParticleType.HUGE;
        return ParticleType.EPIC;
    }

    /**
     * Empty in this stub, so no particles reach any player, unlike Superb Warfare's version, which
     * sends them; the other spawn and shake methods below are empty too, so no effect ever
     * appears.
     */
    public static void sendParticle(ServerLevel level, ParticleOptions particle, double x, double y, double z, int count,
                                    double xOffset, double yOffset, double zOffset, double speed, boolean force) {
    }

    public static void spawnExplosionParticles(ParticleType type, Level level, Vec3 position) {
        if (level instanceof ServerLevel server) INSTANCE.playExplosionShake(type, server, position);
    }

    public void playExplosionShake(ParticleType type, ServerLevel level, Vec3 center) {
    }

    public static void spawnHugeExplosionParticles(Level level, Vec3 position) {
    }

    public static void spawnBigCannonMuzzleParticles(Vec3 direction, Vec3 position, Level level, Entity source) {
    }

    public static void spawnMediumCannonMuzzleParticles(Vec3 direction, Vec3 position, Level level, Entity source) {
    }

    public static void spawnBarrelSmoke(int count, Level level, Vec3 direction, Vec3 position) {
    }

    public static void spawnDirectionalParticles(int count, double speed, Level level, ParticleOptions particle,
                                                 Vec3 direction, Vec3 position, double spread) {
    }
}
