/*
 * Decides whether the boss may fire a vertical launch and hands armed missiles to the ejection
 * flight logic. clearLaunch builds a vertical corridor from the muzzle up to a clearance height.
 * It rejects the launch if the targeting budget denies the check, the corridor's chunks are not
 * loaded, another live pickable entity is inside it, or any of five vertical rays hits a block
 * collider. arm passes an ejection height above the hull to DnvVlsFlight.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;
import com.telrelin.doggiesnewvehicle.compat.DnvVlsFlight;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Launch clearance and ejection rules for the boss's VLS. */
public final class DnvBossVlsGuidance {
    /**
     * Height above the hull top for ejection; it also sets part of the corridor's top.
     */
    public static final double CLEARANCE = 5.5D;

    private DnvBossVlsGuidance() {
    }

    /**
     * A launch needs loaded chunks and a column above the muzzle free of other entities and
     * blocks. The geometry checks are admitted through the targeting budget.
     */
    public static boolean clearLaunch(Entity boss, Entity target, Vec3 muzzle, UUID geometryOwner) {
        // Runs only on a server level, and the budget is asked before any geometry work is done.
        if (!(boss.level() instanceof ServerLevel level)
                || !DnvTargetingBudget.admitGeometryCheck(level, geometryOwner)) {
            return false;
        }
        // Highest of hull top plus 29.5, muzzle plus 3, or target top plus 2; e.g. hull top 10,
        // muzzle 8 and target top 40 give 42.
        double top = Math.max(boss.getBoundingBox().maxY + CLEARANCE + 24.0D,
                Math.max(muzzle.y + 3.0D, target.getBoundingBox().maxY + 2.0D));
        Vec3 clearPoint = new Vec3(muzzle.x, top, muzzle.z);
        AABB corridor = new AABB(muzzle, clearPoint).inflate(0.65D, 0.0D, 0.65D);
        // The boss is excluded as the query source and the target by the filter, so only other
        // entities block the launch.
        if (!level.hasChunksAt(BlockPos.containing(corridor.minX, corridor.minY, corridor.minZ),
                BlockPos.containing(corridor.maxX, corridor.maxY, corridor.maxZ))
                || !level.getEntities(boss, corridor, entity -> entity != target && entity.isAlive()
                        && !entity.isSpectator() && entity.isPickable()).isEmpty()) {
            return false;
        }
        // The centre and four corners 0.6 off the axis sit just inside the corridor's 0.65
        // inflation; with fluids ignored, only block colliders block a ray.
        double[][] samples = {{0.0D, 0.0D}, {-0.6D, -0.6D}, {-0.6D, 0.6D}, {0.6D, -0.6D}, {0.6D, 0.6D}};
        for (double[] sample : samples) {
            Vec3 start = muzzle.add(sample[0], 0.0D, sample[1]);
            Vec3 end = clearPoint.add(sample[0], 0.0D, sample[1]);
            if (level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, boss)).getType() != HitResult.Type.MISS) {
                return false;
            }
        }
        return true;
    }

    public static void arm(JavelinMissileEntity missile, Entity target, double hullTop, float speed) {
        DnvVlsFlight.armEjection(missile, target, hullTop + CLEARANCE, speed);
    }
}
