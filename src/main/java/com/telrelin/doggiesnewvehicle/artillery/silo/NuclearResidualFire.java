/*
 * Fire block for nuclear residue, registered as nuclear_residual_fire. It thins placement to a
 * fixed pattern of columns before handing off to DnvControlledFire's shared rules.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.telrelin.doggiesnewvehicle.world.DnvControlledFire;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NuclearResidualFire extends DnvControlledFire {
    public static final DeferredRegister<net.minecraft.world.level.block.Block> BLOCKS =
            DeferredRegister.create(BuiltInRegistries.BLOCK, "doggiesnewvehicle");
    public static final DeferredHolder<net.minecraft.world.level.block.Block, Block> FIRE =
            BLOCKS.register("nuclear_residual_fire", NuclearResidualFire::new);

    private NuclearResidualFire() {
    }

    public static boolean eligible(ServerLevel level, BlockPos pos) {
        // floorMod keeps the result non-negative for negative coordinates. Only x and z count, so
        // whole columns qualify, e.g. x=1, z=1 gives 48, which qualifies, while x=1, z=0 gives 31,
        // which does not.
        return Math.floorMod(pos.getX() * 31 + pos.getZ() * 17, 4) == 0 && DnvControlledFire.eligible(level, pos);
    }

    public static void place(ServerLevel level, BlockPos pos, Entity actor) {
        // Rechecks the pattern, so callers that skip eligible still place only in qualifying
        // columns.
        if (eligible(level, pos))
            DnvControlledFire.place(level, pos, actor, FIRE.get());
    }
}
