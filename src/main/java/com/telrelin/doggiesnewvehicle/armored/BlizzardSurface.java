/*
 * Finds the height a tank can rest on along a segment. One collider ray ignores fluids and gives
 * the ground height. When fluids are allowed, a second ray stops at any fluid and wins if it lands
 * on a fluid block higher than that ground, or if there is no ground at all.
 */
package com.telrelin.doggiesnewvehicle.armored;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class BlizzardSurface {
    record Support(double height, boolean fluid) {}

    static Support sample(Entity tank, Vec3 from, Vec3 to, boolean allowFluid) {
        BlockHitResult solid = tank.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, tank
        ));
        // A miss gives NaN, so callers must test the height with Double.isFinite rather than
        // compare it directly.
        double ground = solid.getType() == HitResult.Type.MISS ? Double.NaN : solid.getLocation().y;
        if (allowFluid) {
            BlockHitResult surface = tank.level().clip(new ClipContext(
                    from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, tank
            ));
            // The fluid hit replaces ground only if it is strictly higher; at equal heights the
            // solid ground is kept and fluid is false.
            if (surface.getType() != HitResult.Type.MISS
                    && !tank.level().getFluidState(surface.getBlockPos()).isEmpty()
                    && (!Double.isFinite(ground) || surface.getLocation().y > ground)) {
                return new Support(surface.getLocation().y, true);
            }
        }
        return new Support(ground, false);
    }

    private BlizzardSurface() {}
}
