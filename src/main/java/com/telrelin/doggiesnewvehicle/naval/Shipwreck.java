/*
 * Drives a wrecked ship entity on each server tick: it lowers the ship toward the bed below its
 * keel, emits smoke or bubbles, and finally fires a row of explosions and discards the ship.
 * Sinking wrecks settle until they have been grounded for a while or lie far below the world.
 * Other wrecks fall faster, stop at the world floor and detonate after YUE_DETONATION_TICKS. Age
 * and a detonated flag live in the entity's persistent data, so progress survives saving.
 */
package com.telrelin.doggiesnewvehicle.naval;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Shipwreck {
    private static final String AGE = "DnvShipwreckAge";
    private static final String DETONATED = "DnvShipwreckDetonated";
    private static final int YUE_DETONATION_TICKS = 100;

    private Shipwreck() {}

    public static void playBreakup(ServerLevel level, Vec3 c) {
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 2f, 0.85f);
    }

    public static void tick(Entity ship, ServerLevel level, boolean sinking) {
        CompoundTag tag = ship.getPersistentData();
        // A ship already flagged as detonated is discarded at once and does not explode again.
        if (tag.getBoolean(DETONATED)) {
            ship.discard();
            return;
        }
        // Age is capped at 10000 so the stored counter stops growing.
        int age = Math.min(10_000, tag.getInt(AGE) + 1);
        tag.putInt(AGE, age);
        if (!sinking && age == 1) playBreakup(level, ship.position().add(0, 16, 0));

        // Fall speed grows with age up to a cap. A non-sinking wreck moves 0.092 blocks at age 1
        // and reaches the 1.85 cap at age 56; a sinking one reaches its 0.34 cap at age 88.
        double descend = sinking ? Math.min(0.34D, 0.035D + age * 0.0035D)
            : Math.min(1.85D, 0.06D + age * 0.032D);
        double keelFromOrigin = sinking ? -5.19D : 3.2690439000000002D;
        Vec3 keel = ship.position().add(0, keelFromOrigin, 0);
        BlockHitResult bed = level.clip(new ClipContext(
            keel.add(0, 0.05D, 0), keel.add(0, -descend, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ship));
        boolean grounded = bed.getType() == HitResult.Type.BLOCK;
        // When a block is hit within this tick's drop, the keel is set on it. Taking the minimum
        // means the ship never moves up.
        double y = grounded ? Math.min(ship.getY(), bed.getLocation().y - keelFromOrigin)
            : ship.getY() - descend;
        if (!sinking) y = Math.min(ship.getY(), Math.max(y, level.getMinBuildHeight() - keelFromOrigin));
        ship.setDeltaMovement(Vec3.ZERO);
        ship.setPos(ship.getX(), y, ship.getZ());

        if (age % 4 == 0) level.sendParticles(
            sinking && ship.isUnderWater() ? ParticleTypes.BUBBLE : ParticleTypes.CAMPFIRE_COSY_SMOKE,
            ship.getX(), y + 4, ship.getZ(), 8, 5, 2, 9, 0.04D);
        boolean belowWorld = y + keelFromOrigin < level.getMinBuildHeight() - 8;
        // Here && binds before ||, so a sinking wreck explodes once it is grounded at age 12 or
        // later, or whenever its keel is more than 8 blocks under the minimum build height.
        boolean explode = sinking ? grounded && age >= 12 || belowWorld : age >= YUE_DETONATION_TICKS;
        if (explode) {
            tag.putBoolean(DETONATED, true);
            Vec3 center = ship.position().add(0, keelFromOrigin + 3, 0);
            Vec3 right = Vec3.directionFromRotation(0, ship.getYRot());
            for (int i = -3; i <= 3; i++) {
                Vec3 p = center.add(right.scale(i * (sinking ? 11 : 8)));
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, p.x, p.y, p.z, 1, 1, 1, 1, 0);
            }
            // ExplosionInteraction.NONE means the blast breaks no blocks.
            level.explode(ship, center.x, center.y, center.z, 12f, Level.ExplosionInteraction.NONE);
            ship.discard();
        }
    }
}
