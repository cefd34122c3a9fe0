/*
 * Steers an AGM-65-based missile on the server straight at its locked target, and destroys it when
 * the target stops being valid. Each tick checks the target, waits out the no-hit window, and
 * then, after a short release phase, points the velocity at the target within a per-tick cap.
 * Outside build height the missile sweeps for blocks and entities itself. It then runs the parent
 * tick and, for non-vehicle targets the parent missed, tests the segment it travelled against the
 * target box.
 */
package com.telrelin.carriercube;

import com.atsuishio.superbwarfare.entity.projectile.Agm65Entity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.resource.model.ProjectileModelReloadListener;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import com.atsuishio.superbwarfare.tools.OBB;
import com.atsuishio.superbwarfare.world.phys.EntityResult;
import com.atsuishio.superbwarfare.world.phys.ExtendedEntityRayTraceResult;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FeiyingMissile extends Agm65Entity {
    /**
     * Number of ticks the missile keeps its launch velocity before it starts steering.
     */
    private static final int RELEASE_TICKS = 8;
    /**
     * Maximum distance in blocks the missile moves toward its target in one tick.
     */
    private static final double FLIGHT_STEP = 7.0;

    public FeiyingMissile(EntityType<? extends Agm65Entity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        // Target lookup and steering need a ServerLevel, so clients only run the inherited tick.
        if (!(level() instanceof ServerLevel level)) {
            super.tick();
            return;
        }

        var entity = EntityFindUtil.findEntity(level, getTargetUUID());
        var owner = getOwner();
        // A target that fails validation or is in another level ends the missile with one
        // explosion particle and no hit.
        if (!CubePrototype.validMissileTarget(owner, entity) || entity.level() != level) {
            level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
            discard();
            return;
        }
        // Also aborts when both sides are players and canHarmPlayer refuses, for example teammates
        // with friendly fire off.
        if (entity instanceof Player player && owner instanceof Player shooter && !shooter.canHarmPlayer(player)) {
            level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
            discard();
            return;
        }

        // During the no-hit window the parent tick handles everything, including movement.
        if (tickCount <= getNoHitTicks()) {
            super.tick();
            return;
        }

        Vec3 start = position();
        Vec3 step = getDeltaMovement();
        if (tickCount > RELEASE_TICKS) {
            step = targetPoint(entity).subtract(start);
            // Caps the step: a target 20 blocks away gives a 7-block step along the line, and one
            // 3 blocks away gives the full 3-block offset.
            if (step.lengthSqr() > FLIGHT_STEP * FLIGHT_STEP) {
                step = step.normalize().scale(FLIGHT_STEP);
            }
            setDeltaMovement(step);
            // Rotation follows the step: (0,0,7) gives yaw 0, (-7,0,0) gives yaw 90, and a
            // straight-up step gives pitch -90.
            setYRot((float) Math.toDegrees(Math.atan2(-step.x, step.z)));
            setXRot((float) -Math.toDegrees(Math.atan2(step.y, step.horizontalDistance())));
        }
        Vec3 end = start.add(step);
        int blockY = (int) getY();
        // This sweep runs only when the truncated Y lies below the minimum or above the maximum
        // build height.
        if (blockY < level().getMinBuildHeight() || blockY > level().getMaxBuildHeight()) {
            var block = level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Because nearest starts at the block-hit distance, an entity is chosen only if it is
            // strictly closer than the block.
            double nearest = block.getType() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY : start.distanceToSqr(block.getLocation());
            EntityResult selected = null;
            for (var candidate : findEntitiesOnPath(start, end)) {
                if (candidate.getEntity() instanceof Player player && getOwner() instanceof Player shooter && !shooter.canHarmPlayer(player)) {
                    continue;
                }
                double distance = start.distanceToSqr(candidate.getHitPos());
                if (distance < nearest) {
                    nearest = distance;
                    selected = candidate;
                }
            }
            // An entity hit wins over a block hit, and returning once onHit removes the missile
            // keeps the parent tick off a discarded entity.
            if (selected != null) {
                onHit(new ExtendedEntityRayTraceResult(selected));
                if (isRemoved()) return;
            } else if (block.getType() != HitResult.Type.MISS) {
                onHit(block);
                if (isRemoved()) return;
            }
        }
        // Decided before super.tick moves the missile, so it uses the segment before the move;
        // only non-vehicle targets that getHitResult misses get the extra box test.
        boolean useMovingVolume = !(entity instanceof VehicleEntity)
                && getHitResult(entity, start, end) == null;

        super.tick();
        if (isRemoved() || !useMovingVolume || !entity.isAlive()) return;

        AABB box = entity.getBoundingBox();
        // If the segment starts inside the box, the impact is the start point; otherwise it is
        // where the segment first enters the box, or null if it never does.
        Vec3 impact = box.contains(start) ? start : box.clip(start, end).orElse(null);
        if (impact != null) {
            BlockHitResult obstruction = level().clip(new ClipContext(
                    start, impact, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // The hit counts only when no colliding block lies between the start and the impact
            // point.
            if (obstruction.getType() == HitResult.Type.MISS) {
                onHit(new ExtendedEntityRayTraceResult(new EntityResult(entity, impact, false, false)));
            }
        }
    }

    /**
     * For vehicles with AABB disabled, aims at the first BODY OBB's centre; otherwise, or when
     * there is no BODY part, at the bounding-box centre.
     */
    private static Vec3 targetPoint(Entity entity) {
        if (entity instanceof VehicleEntity vehicle && !vehicle.enableAABB()) {
            for (OBB box : vehicle.getOBBs()) {
                if (box.part == OBB.Part.BODY) {
                    return OBB.vector3dToVec3(box.center);
                }
            }
        }
        return entity.getBoundingBox().getCenter();
    }

    public BakedModelInstance getModelInstance() {
        var model = (BakedBedrockModel) ProjectileModelReloadListener.INSTANCE.getModel(
                ResourceLocation.fromNamespaceAndPath("superbwarfare", "models/bedrock/projectile/agm_65.geo.json"));
        // Null when the reload listener has no model at that location; otherwise a new instance
        // each call.
        return model == null ? null : model.createInstance();
    }
}
