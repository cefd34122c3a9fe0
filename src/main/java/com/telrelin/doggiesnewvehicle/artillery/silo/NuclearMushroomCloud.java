/*
 * Sends campfire smoke particles shaped like a mushroom cloud, only to players within
 * VIEW_DISTANCE blocks of the origin. spawn draws two opening puffs. advance is called again with
 * a growing radius and draws a ground ring, a stem and a crown that all scale with that radius.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class NuclearMushroomCloud {
    /**
     * Compared against the squared player distance, so the cutoff is a sphere of 160 blocks.
     */
    private static final int VIEW_DISTANCE = 160;

    private NuclearMushroomCloud() {
    }

    static void spawn(ServerLevel level, Vec3 origin) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(origin) > VIEW_DISTANCE * VIEW_DISTANCE) {
                continue;
            }
            smoke(level, player, origin.add(0.0D, 3.0D, 0.0D), 24, 2.1D, 2.6D);
            smoke(level, player, origin.add(0.0D, 8.0D, 0.0D), 18, 2.1D, 2.6D);
        }
    }

    /**
     * growth is the radius as a fraction of maximumRadius, capped at 1. For radius 20 of 40,
     * growth is 0.5, which gives a cap height of 8 + 9.5 = 17.5 and a crown spread of 2 + 3 = 5
     * blocks.
     */
    static void advance(ServerLevel level, Vec3 origin, double radius, int maximumRadius) {
        double growth = Math.min(1.0D, radius / maximumRadius);
        double height = 8.0D + 19.0D * growth;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(origin) > VIEW_DISTANCE * VIEW_DISTANCE) {
                continue;
            }
            for (int i = 0; i < 24; i++) {
                double angle = 2.0D * Math.PI * i / 24.0D;
                smoke(level, player, origin.add(Math.cos(angle) * radius, 1.0D, Math.sin(angle) * radius), 2, 0.8D, 0.8D);
            }
            smoke(level, player, origin.add(0.0D, height / 2.0D, 0.0D), 8, 1.8D, 3.0D);
            for (int i = 0; i < 6; i++) {
                double angle = 2.0D * Math.PI * i / 6.0D;
                double crown = 2.0D + growth * 6.0D;
                smoke(level, player, origin.add(Math.cos(angle) * crown, height, Math.sin(angle) * crown), 6, 2.5D, 1.8D);
            }
        }
    }

    /**
     * Sent to one player with the override flag set. horizontalSpread is used for both x and z,
     * and every puff uses a speed of 0.012.
     */
    private static void smoke(ServerLevel level, ServerPlayer player, Vec3 position, int count, double horizontalSpread, double verticalSpread) {
        level.sendParticles(player, ParticleTypes.CAMPFIRE_COSY_SMOKE, true, position.x, position.y, position.z,
                count, horizontalSpread, verticalSpread, horizontalSpread, 0.012D);
    }
}
