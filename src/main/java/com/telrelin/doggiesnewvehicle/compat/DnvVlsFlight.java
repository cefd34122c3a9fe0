/*
 * Drives a Javelin missile through a vertical-launch flight that this mod owns, and keeps all of
 * its flight state in the missile's persistent data. armEjection marks the missile owned and
 * pending, stores the target and climb settings, and switches off native targeting. tick then
 * holds the missile on a vertical climb, hands the target over to native guidance, and after that
 * steers it every tick through DnvMissileIntercept. beforeNativeTick removes a missile whose
 * target is lost and also works as a proximity fuse. discardIfTargetLost, beforeNativeTick and
 * tick do nothing on the client or for missiles without OWNED.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.projectile.JavelinMissileEntity;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DnvVlsFlight {
    public static final String ACTIVE = "DnvVlsFlight";
    public static final String OWNED = "DnvVlsOwned";

    private static final String TURNS = "DnvVlsFlightTicks";
    private static final String PENDING = "DnvVlsPending";
    private static final String TARGET = "DnvVlsTarget";
    private static final String CLEARANCE_Y = "DnvVlsClearanceY";
    private static final String LAUNCH_SPEED = "DnvVlsLaunchSpeed";
    private static final String CLIMB = "DnvVlsClimb";
    private static final String NEAR_TICKS = "DnvVlsNearTicks";
    private static final String NEAR_TARGET = "DnvVlsNearTarget";
    private static final String NEAR_TIME = "DnvVlsNearTime";

    private DnvVlsFlight() {
    }

    /**
     * Must run before tick sees the missile. Setting PENDING makes loadedTarget read the stored
     * TARGET instead of the native target UUID. Resetting CLIMB and clearing ACTIVE makes a
     * re-armed missile start again in the climb phase.
     */
    public static void armEjection(JavelinMissileEntity missile, Entity target, double clearanceY, float launchSpeed) {
        CompoundTag data = missile.getPersistentData();
        data.putBoolean(OWNED, true);
        data.putBoolean(PENDING, true);
        data.putUUID(TARGET, target.getUUID());
        data.putDouble(CLEARANCE_Y, clearanceY);
        data.putFloat(LAUNCH_SPEED, launchSpeed);
        data.putInt(CLIMB, 0);
        data.remove(ACTIVE);
        // No native target or guidance while the missile climbs out vertically.
        missile.setAttackMode(false);
        missile.setTargetUuid("none");
        missile.setGuideType(2);
    }

    public static boolean discardIfTargetLost(JavelinMissileEntity missile) {
        if (!(missile.level() instanceof ServerLevel level) || missile.isRemoved()
                || !missile.getPersistentData().getBoolean(OWNED)) {
            return false;
        }
        if (loadedTarget(missile, level) != null) {
            return false;
        }
        level.sendParticles(ParticleTypes.EXPLOSION, missile.getX(), missile.getY(), missile.getZ(),
                1, 0.0, 0.0, 0.0, 0.0);
        missile.discard();
        return true;
    }

    public static boolean beforeNativeTick(JavelinMissileEntity missile) {
        if (discardIfTargetLost(missile)) return true;
        if (!(missile.level() instanceof ServerLevel level) || missile.isRemoved()
                || !missile.getPersistentData().getBoolean(OWNED)) {
            return false;
        }

        CompoundTag data = missile.getPersistentData();
        Entity target = loadedTarget(missile, level);
        // The fuse only runs after handover, and only once the missile is at least 12 ticks old;
        // in every other case the count is cleared so it cannot carry over.
        if (target == null || !active(missile) || data.getBoolean(PENDING) || missile.tickCount < 12) {
            data.putInt(NEAR_TICKS, 0);
            return false;
        }
        // A change of target restarts the count, so ticks spent near an earlier target do not
        // count toward this one.
        if (!data.hasUUID(NEAR_TARGET) || !target.getUUID().equals(data.getUUID(NEAR_TARGET))) {
            data.putUUID(NEAR_TARGET, target.getUUID());
            data.putInt(NEAR_TICKS, 0);
            data.remove(NEAR_TIME);
        }

        AABB box = target.getBoundingBox();
        Vec3 missilePos = missile.position();
        // Clamping each coordinate to the box gives the point of the target's bounding box nearest
        // the missile, which is the missile's own position when it is inside the box.
        Vec3 nearest = new Vec3(
                Math.max(box.minX, Math.min(box.maxX, missilePos.x)),
                Math.max(box.minY, Math.min(box.maxY, missilePos.y)),
                Math.max(box.minZ, Math.min(box.maxZ, missilePos.z)));
        long now = level.getGameTime();
        // 4.0 is a squared distance, so only ticks within 2 blocks of the box are counted.
        if (missilePos.distanceToSqr(nearest) > 4.0) {
            data.putInt(NEAR_TICKS, 0);
            data.putLong(NEAR_TIME, now);
            return false;
        }

        // A second call in the same game tick does not count again.
        if (data.contains(NEAR_TIME) && data.getLong(NEAR_TIME) == now) return false;
        // The count grows only on consecutive game ticks and stops at 6; any gap restarts it at 1.
        // Example: in range on ticks 100 to 105 gives counts 1 to 6, and detonation is tried on
        // tick 105.
        int count = data.contains(NEAR_TIME) && now - data.getLong(NEAR_TIME) == 1L
                ? Math.min(6, Math.max(0, data.getInt(NEAR_TICKS)) + 1)
                : 1;
        data.putLong(NEAR_TIME, now);
        data.putInt(NEAR_TICKS, count);
        if (count < 6) return false;
        // The count is cleared before the chunk and line-of-sight checks, so if either check fails
        // the missile needs six more consecutive ticks in range.
        data.putInt(NEAR_TICKS, 0);
        if (!level.hasChunksAt(BlockPos.containing(missilePos), BlockPos.containing(nearest))) return false;
        if (level.clip(new ClipContext(missilePos, nearest, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, missile)).getType() != HitResult.Type.MISS) return false;
        missile.causeExplode(missilePos);
        missile.discard();
        return true;
    }

    /**
     * In the climb phase the target comes from the stored UUID. After handover it comes from the
     * native target UUID, and it is rejected unless the level's own lookup of that UUID returns
     * the same instance. Only a living entity is returned.
     */
    private static Entity loadedTarget(JavelinMissileEntity missile, ServerLevel level) {
        CompoundTag data = missile.getPersistentData();
        Entity target;
        if (data.getBoolean(PENDING)) {
            if (!data.hasUUID(TARGET)) return null;
            UUID id = data.getUUID(TARGET);
            target = level.getEntity(id);
        } else {
            target = EntityFindUtil.findEntity(level, missile.getTargetUUID());
            if (target != null && level.getEntity(target.getUUID()) != target) return null;
        }
        return target != null && target.isAlive() ? target : null;
    }

    public static boolean active(JavelinMissileEntity missile) {
        CompoundTag data = missile.getPersistentData();
        return (data.getBoolean(ACTIVE) || data.getBoolean(PENDING)) && !missile.isDistracted();
    }

    public static void tick(JavelinMissileEntity missile) {
        if (!(missile.level() instanceof ServerLevel level) || missile.isRemoved()
                || !missile.getPersistentData().getBoolean(OWNED)) return;
        Entity target = loadedTarget(missile, level);
        if (target == null) {
            discardIfTargetLost(missile);
            return;
        }

        CompoundTag data = missile.getPersistentData();
        if (data.getBoolean(PENDING)) {
            int climbed = data.getInt(CLIMB);
            // The climb lasts at least three ticks and until the missile is at or above the
            // clearance height. Example: climb counts 0, 1 and 2 keep climbing; on the fourth
            // tick, with count 3, the missile hands over if it is high enough.
            boolean clearEnough = climbed >= 3
                    && !(missile.getY() < data.getDouble(CLEARANCE_Y));
            if (!clearEnough) {
                data.putInt(CLIMB, climbed + 1);
                missile.setTargetUuid("none");
                missile.setGuideType(2);
                missile.setDeltaMovement(0.0, data.getFloat(LAUNCH_SPEED), 0.0);
                missile.setYRot(0.0F);
                missile.setXRot(-90.0F);
                return;
            }
            // Handover switches the phase flags and gives native guidance the target's UUID and
            // centre; steering starts on a later tick.
            data.remove(PENDING);
            data.putBoolean(ACTIVE, true);
            missile.setTargetUuid(target.getStringUUID());
            missile.setTargetVec(target.getBoundingBox().getCenter());
            missile.setGuideType(0);
            return;
        }
        if (!active(missile) || missile.tickCount <= 3) return;

        // The stored value is clamped to 0..40 before the increment, so the planner sees 1, 2, 3
        // and so on, then stays at 40.
        int turning = Math.min(40, Math.max(0, Math.min(40,
                missile.getPersistentData().getInt(TURNS))) + 1);
        missile.getPersistentData().putInt(TURNS, turning);
        DnvMissileIntercept.Steering plan = DnvMissileIntercept.plan(
                missile.position(), missile.getDeltaMovement(), missile.getLookAngle(),
                DnvTargetPoint.center(target, 1.0F), target.getDeltaMovement(), turning);
        // Velocity is taken from the look angle after the turn, so the missile moves along its new
        // heading at the planned speed.
        missile.turn(plan.direction(), plan.turnDegrees());
        missile.setDeltaMovement(missile.getLookAngle().scale(plan.speed()));
    }
}
