/*
 * Server-side terrain effects for Blizzard impacts. apply builds a radius-4 vanilla explosion,
 * lets NeoForge start and detonate listeners cancel or edit it, and fills its block list with
 * breakable non-liquid blocks in a sphere. It then filters the list again and finalizes it.
 * clearLiquids gathers fluid positions in a radius-10 sphere and drains each one. Both consult
 * DnvBlockDamagePolicy before and after the detonate event, and every position must be in a loaded
 * chunk, inside build height and inside the world border.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.telrelin.doggiesnewvehicle.compat.DnvBlockDamagePolicy;

import java.util.ArrayList;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

final class BlizzardTerrainBlast {
    static final int RADIUS = 4;

    private BlizzardTerrainBlast() {
    }

    /**
     * Returns false only when a start listener cancels the explosion; a policy refusal still
     * returns true, but no blocks break.
     */
    static boolean apply(ServerLevel level, Entity source, Vec3 point) {
        Explosion explosion = new Explosion(level, source, point.x, point.y, point.z, RADIUS, false, Explosion.BlockInteraction.DESTROY);
        if (EventHooks.onExplosionStart(level, explosion)) {
            return false;
        }
        // Checked before the cube scan, so refused sources skip the 729-position loop and the
        // detonate event entirely.
        if (!DnvBlockDamagePolicy.allowed(level, source)) {
            return true;
        }
        BlockPos center = BlockPos.containing(point);
        // RADIUS 4 scans offsets -4..4, a 9x9x9 cube, which eligible trims to a sphere.
        for (int x = -RADIUS; x <= RADIUS; x++) for (int y = -RADIUS; y <= RADIUS; y++) for (int z = -RADIUS; z <= RADIUS; z++) {
            BlockPos pos = center.offset(x, y, z);
            if (eligible(level, pos, point)) {
                BlockState state = level.getBlockState(pos);
                // Negative destroy speed marks unbreakable blocks; air and liquid blocks are also
                // never queued.
                if (!state.isAir() && state.getDestroySpeed(level, pos) >= 0.0F && !(state.getBlock() instanceof LiquidBlock)) {
                    explosion.getToBlow().add(pos);
                }
            }
        }
        // Listeners may add or remove queued positions; the entity list passed is a fresh empty
        // one.
        EventHooks.onExplosionDetonate(level, explosion, new ArrayList<>(), RADIUS);
        // The policy is asked again after listeners ran, so a refusal at this point still prevents
        // any block from breaking.
        if (!DnvBlockDamagePolicy.allowed(level, source)) {
            return true;
        }
        // Positions that listeners added are held to the same sphere, chunk, height and border
        // limits, and unbreakable blocks are dropped again.
        explosion.getToBlow().removeIf(pos -> !eligible(level, pos, point) || level.getBlockState(pos).getDestroySpeed(level, pos) < 0.0F);
        explosion.finalizeExplosion(false);
        return true;
    }

    private static boolean eligible(ServerLevel level, BlockPos pos, Vec3 point) {
        // Measures from the block's centre to the exact impact point, squared against 16. Example:
        // a block centred 3.9 blocks away gives 15.21, which is at most 16, so it qualifies.
        return Vec3.atCenterOf(pos).distanceToSqr(point) <= RADIUS * RADIUS
                && level.hasChunkAt(pos) && !level.isOutsideBuildHeight(pos)
                && level.getWorldBorder().isWithinBounds(pos);
    }

    static void clearLiquids(ServerLevel level, Entity source, Vec3 point) {
        if (!DnvBlockDamagePolicy.allowed(level, source)) {
            return;
        }
        // The sphere test here uses integer offsets from the centre block, x*x+y*y+z*z at most
        // 100, not distances to the exact point as in apply.
        int radius = 10;
        Explosion blast = new Explosion(level, source, point.x, point.y, point.z, radius, false, Explosion.BlockInteraction.DESTROY);
        BlockPos center = BlockPos.containing(point);
        for (int x = -radius; x <= radius; x++) for (int y = -radius; y <= radius; y++) for (int z = -radius; z <= radius; z++) {
            BlockPos target = center.offset(x, y, z);
            if (x * x + y * y + z * z <= radius * radius && liquidSite(level, target)) {
                blast.getToBlow().add(target);
            }
        }
        // Snapshot taken before listeners run. Positions added by listeners fail the allowed
        // check, and seen skips duplicates.
        HashSet<BlockPos> allowed = new HashSet<>(blast.getToBlow());
        HashSet<BlockPos> seen = new HashSet<>();
        EventHooks.onExplosionDetonate(level, blast, new ArrayList<>(), radius);
        for (BlockPos hit : blast.getToBlow()) {
            // liquidSite is rechecked because earlier block updates in this loop may already have
            // removed the fluid. The policy is asked again for each position.
            if (!allowed.contains(hit) || !seen.add(hit) || !liquidSite(level, hit)
                    || !DnvBlockDamagePolicy.allowed(level, source)) {
                continue;
            }
            BlockState state = level.getBlockState(hit);
            // Waterlogged blocks keep their block and only lose the water.
            if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
                level.setBlock(hit, state.setValue(BlockStateProperties.WATERLOGGED, false), Block.UPDATE_ALL);
            } else if (state.getBlock() instanceof LiquidBlock || state.canBeReplaced()
                    || state.getFluidState().createLegacyBlock().getBlock() == state.getBlock()) {
                level.setBlock(hit, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            } else if (state.getBlock() instanceof BucketPickup pickup) {
                // Remaining fluid holders are emptied through bucket pickup with no player.
                pickup.pickupBlock(null, level, hit, state);
            }
        }
    }

    private static boolean liquidSite(ServerLevel level, BlockPos position) {
        return level.hasChunkAt(position) && !level.isOutsideBuildHeight(position)
                && level.getWorldBorder().isWithinBounds(position)
                && !level.getBlockState(position).getFluidState().isEmpty();
    }
}
