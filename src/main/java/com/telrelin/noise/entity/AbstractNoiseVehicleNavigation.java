/*
 * Drives the vehicle's movement and its non-combat upkeep on the server. Each call to travel ramps
 * synced power and steering toward the requested values, moves the hull, and derives per-side
 * track speeds from the actual displacement and turn. Obstruction recovery works with a cached
 * attack-line result in attackSight, rebuilt only when a geometry budget admits it. A deferral
 * flag keeps budget refusals from counting as blocked ticks, and after long enough blockage a
 * replacement target is probed one candidate per call. The class also handles the entrance drop
 * (exhaust particles, title and startup voice), random patrol points within 18 blocks, and slow
 * out-of-combat healing.
 */
package com.telrelin.noise.entity;

import com.telrelin.doggiesnewvehicle.boss.DnvBossGroundDrive;
import com.telrelin.doggiesnewvehicle.compat.DnvObstructionPolicy;
import com.telrelin.doggiesnewvehicle.compat.DnvSightObservation;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;
import com.telrelin.doggiesnewvehicle.core.DnvAutonomyCore;
import com.telrelin.doggiesnewvehicle.core.DnvCandidateProbeOrder;
import com.telrelin.noise.init.ModSounds;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

abstract class AbstractNoiseVehicleNavigation extends AbstractNoiseVehicleLifecycle {
    protected AbstractNoiseVehicleNavigation(EntityType<? extends NoiseVehicleEntity> type, Level level) { super(type, level); }

    /**
     * Any resolved target resets the idle counter. Otherwise the counter climbs, capped one below
     * Integer.MAX_VALUE so the increment cannot overflow. From tick 1200 the vehicle heals 1
     * health per tick up to 4000; for example, 3999.5 becomes 4000, not 4000.5.
     */
    @Override
    protected void tickCombatRecovery(@Nullable Entity resolvedTarget) {
        if (resolvedTarget != null) {
            outOfCombatTicks = 0;
            return;
        }
        outOfCombatTicks = Math.min(Integer.MAX_VALUE - 1, outOfCombatTicks + 1);
        if (outOfCombatTicks >= 1200 && getHealth() < 4000.0F) {
            setHealth(Math.min(4000.0F, getHealth() + 1.0F));
        }
    }

    /**
     * Holding position or having no target clears all obstruction state, so a later blockage
     * always starts counting from zero.
     */
    @Override
    protected void tickObstructionRecovery(@Nullable Entity resolvedTarget) {
        if (holdPosition || resolvedTarget == null) {
            resetObstructionTracking();
            return;
        }
        // This call clears attackLineDeferred and may set it again inside hasCachedAttackLine, so
        // the flag read next always belongs to this tick's check.
        boolean blocked = !hasUsableCurrentAttackLine(resolvedTarget);
        if (attackLineDeferred) {
            // 几何预算耗尽时既不计为遮挡，也不重置计时。
            return;
        }
        // A usable line stamps lastAttackLineTick, which obstructionRecoveryTicks later measures
        // against.
        if (!blocked) {
            lastAttackLineTick = tickCount;
            resetObstructionTracking();
            return;
        }
        // The count caps at 200. Because both inputs to obstructionRecoveryTicks grow by one per
        // blocked tick, blockedAt passes through 10 once per streak, so the BLOCKED feedback goes
        // to the autonomy core once.
        obstructedTargetTicks = Math.min(200, obstructedTargetTicks + 1);
        int blockedAt = obstructionRecoveryTicks();
        if (blockedAt == 10 && level() instanceof ServerLevel serverLevel) {
            autonomyCore.acceptFeedback(new DnvAutonomyCore.ExecutionFeedback(serverLevel.getGameTime(), "movement", Optional.of(resolvedTarget.getUUID()), DnvAutonomyCore.ExecutionOutcome.BLOCKED, "attack_line_blocked"));
        }
        // Retargeting waits for the policy threshold and for the scheduled tick; the next attempt
        // is spread by entity id through DnvTargetingBudget.nextCheckTick.
        if (!DnvObstructionPolicy.shouldRetarget(blockedAt) || tickCount < nextObstructionRetargetTick) return;
        nextObstructionRetargetTick = DnvTargetingBudget.nextCheckTick(tickCount, getId(), 20, 73);
        if (trySwitchObstructedTarget(resolvedTarget)) return;
    }

    @Override
    protected boolean hasUsableCurrentAttackLine(Entity target) {
        // Only hasCachedAttackLine sets the flag. If the vehicle is in water or the vertical gap
        // exceeds 16 blocks, the line counts as plainly blocked rather than deferred.
        attackLineDeferred = false;
        return !isInWaterOrBubble()
                && Math.abs(target.getBoundingBox().getCenter().y - getBoundingBox().getCenter().y) <= 16.0
                && hasCachedAttackLine(target);
    }

    @Override
    protected boolean trySwitchObstructedTarget(Entity obstructed) {
        if (!(level() instanceof ServerLevel level) || isInWaterOrBubble()) return false;
        // Probing resumes at obstructionProbeCursor, so successive calls rotate through the
        // candidates instead of retesting the first one.
        for (Entity candidate : DnvCandidateProbeOrder.startingAt(targetCandidates.candidates(this), obstructionProbeCursor)) {
            if (candidate == obstructed || !isTrackedTargetValid(candidate)) continue;
            if (Math.abs(candidate.getBoundingBox().getCenter().y - getBoundingBox().getCenter().y) > 16.0) continue;
            // Each call spends at most one geometry check: a refused budget or a failed line test
            // both end the call, and the cursor advance makes the next call try the following
            // candidate.
            if (!DnvTargetingBudget.admitGeometryCheck(level, stationGeometryOwner(7))) return false;
            obstructionProbeCursor++;
            if (!hasAnyAttackLine(candidate)) return false;
            // Clearing both cached sights forces the new target's lines to be recomputed instead
            // of reusing results taken against the old one.
            combatTargetId = candidate.getUUID();
            attackSight = null;
            mainSight = null;
            resetObstructionTracking();
            // 标记为新目标尚未建立过攻击线。
            lastAttackLineTick = Integer.MIN_VALUE / 2;
            queueTargetAcquiredVoice();
            return true;
        }
        return false;
    }

    @Override
    protected void resetObstructionTracking() {
        obstructedTargetTicks = 0;
        nextObstructionRetargetTick = 0;
        obstructionProbeCursor = 0;
    }

    @Override
    protected int obstructionRecoveryTicks() {
        // The sentinel means this target never had a usable line, so only the blocked count
        // applies. Otherwise the smaller value is used; for example, 50 blocked ticks but a line
        // seen 30 ticks ago gives 30.
        if (lastAttackLineTick == Integer.MIN_VALUE / 2) return obstructedTargetTicks;
        int sinceLastUsableLine = Math.max(0, tickCount - lastAttackLineTick);
        return Math.min(obstructedTargetTicks, sinceLastUsableLine);
    }

    @Override
    protected boolean hasAnyAttackLine(Entity target) {
        // Lines are tried in order of reach: from 3.58 above the origin within 60 blocks, from
        // either autocannon muzzle at its current pose within 40, then from 4.55 above within 72.
        // A target 65 blocks away gets only the last test.
        double horizontal = horizontalDistance(target.position());
        if (horizontal <= 60.0
                && hasClearShot(position().add(0.0, 3.58, 0.0), target)) return true;
        if (horizontal <= 40.0) {
            Vec3 left = stationSocketToWorld(AUTOCANNON_L_YAW_PIVOT_LOCAL, AUTOCANNON_L_PITCH_PIVOT_LOCAL, AUTOCANNON_L_MUZZLE_LOCAL, getAutocannonLYaw(), getAutocannonLPitch());
            Vec3 right = stationSocketToWorld(AUTOCANNON_R_YAW_PIVOT_LOCAL, AUTOCANNON_R_PITCH_PIVOT_LOCAL, AUTOCANNON_R_MUZZLE_LOCAL, getAutocannonRYaw(), getAutocannonRPitch());
            if (hasClearShot(left, target) || hasClearShot(right, target)) return true;
        }
        return horizontal <= 72.0
                && hasClearShot(position().add(0.0, 4.55, 0.0), target);
    }

    @Override
    protected boolean hasCachedAttackLine(Entity target) {
        UUID expectedTarget = target.getUUID();
        Vec3 origin = position().add(0.0, 3.58, 0.0);
        long poseKey = attackSightPoseKey();
        // The cached sight is reused only while the target, origin, target box, eye height,
        // station pose key and tick all pass DnvSightObservation.reusable.
        if (attackSight == null || !attackSight.reusable(expectedTarget, origin, target.getBoundingBox(),
                target.getEyeY(), poseKey, tickCount)) {
            if (!(level() instanceof ServerLevel level) || !DnvTargetingBudget.admitGeometryCheck(level, stationGeometryOwner(7))) {
                // Out of geometry budget: defer instead of reporting a blocked line.
                attackLineDeferred = true;
                return false;
            }
            // The stored result covers every tier of hasAnyAttackLine, not only the 3.58 origin
            // used as the cache key; the observation also records a next check tick between the 5
            // and 30 bounds passed to nextCheckTick.
            attackSight = new DnvSightObservation(
                    expectedTarget, origin, target.getBoundingBox(), target.getEyeY(), poseKey, tickCount,
                    DnvTargetingBudget.nextCheckTick(tickCount, getId(), 5, 30),
                    hasAnyAttackLine(target));
        }
        attackLineDeferred = false;
        return attackSight.clear();
    }

    private long attackSightPoseKey() {
        // Folds the sight pose keys of stations 6, 0 and 1 together with multiplier 31, so a pose
        // change at any of them changes the key and invalidates the cached sight.
        return 31L * (31L * stationSightPoseKey(6) + stationSightPoseKey(0)) + stationSightPoseKey(1);
    }

    @Override
    public boolean commandTeleportTo(ServerLevel destinationLevel, Vec3 destination) { return false; }
    @Override
    protected void tickEntrancePresentation() {
        if (!(level() instanceof ServerLevel level)) return;
        // The first server-side call starts a 140-tick entrance and plays the engine sound at the
        // rig's offset for stage 0; entranceShown stops this from repeating.
        if (!entranceShown) {
            entranceShown = true;
            setEntranceTicks(140);
            level().playSound(null, getX(), getY() + self().presentedRigOffset(0.0), getZ(), ModSounds.DROP_RIG_ENGINE.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
        }
        if (getEntranceTicks() <= 0) return;
        // The stage counts up while the ticks count down: 140 remaining gives stage 0, and 1
        // remaining gives stage 139, after which the decrement ends the entrance.
        int stage = 140 - getEntranceTicks();
        if (NoiseDropTimeline.isRigVisible(stage)) spawnDropRigExhaust(level, stage);
        if (NoiseDropTimeline.shouldActivate(stage)) {
            announceBossTitle(Component.translatable("title.noise.noise"), Component.translatable("subtitle.noise.noise"), 8, 55, 18);
            playVoice(ModSounds.VOICE_SYSTEMS_ONLINE.get());
            startupVoiceStage = 2;
            generalVoiceCooldown = 50;
        }
        setEntranceTicks(getEntranceTicks() - 1);
    }

    @Override
    protected void spawnDropRigExhaust(ServerLevel level, int stage) {
        // Exhaust is emitted only on even stages, which halves the particle traffic.
        if ((stage & 1) != 0) return;
        double rigOffset = self().presentedRigOffset(stage);
        double strength = NoiseDropTimeline.exhaustStrength(stage);
        // At strength 0.72 or more each nozzle emits two flames per stage instead of one.
        int emissionCount = strength >= 0.72 ? 2 : 1;
        int side = 0;
        // The four nozzles are the sign combinations of x and z. Each is rotated by the hull yaw
        // (degrees times pi/180) and lifted by the rig's current offset; side runs 0 to 3 and
        // staggers each nozzle's swirl phase.
        for (double x : new double[]{-3.936225, 3.936225}) {
            for (double z : new double[]{-4.303072, 4.303072}) {
                Vec3 local = new Vec3(x, 1.325606, z).yRot(-getYRot() * 0.017453292F);
                Vec3 nozzle = position().add(local).add(0.0, rigOffset, 0.0);
                for (int emission = 0; emission < emissionCount; emission++) {
                    double phase = stage * 0.71 + side * 1.57 + emission * 2.31;
                    double radius = 0.018 + emission * 0.012;
                    double normalDownward = 0.18 + strength * 0.58 + emission * 0.025;
                    // With a particle count of 0, sendParticles treats the three offsets as the
                    // particle's motion, so each flame drifts sideways around the phase circle and
                    // downward faster as strength rises.
                    level.sendParticles(ParticleTypes.FLAME, nozzle.x + Math.cos(phase) * radius, nozzle.y - 0.18,
                            nozzle.z + Math.sin(phase) * radius, 0, Math.cos(phase) * 0.012,
                            -normalDownward, Math.sin(phase) * 0.012, 1.0);
                }
                // Smoke appears only on stages divisible by 12, which are already even, so one
                // puff per nozzle every 12 stages.
                if (stage % 12 == 0) level.sendParticles(ParticleTypes.SMOKE, nozzle.x, nozzle.y - 0.4, nozzle.z, 0, 0.0, -(0.05 + strength * 0.10), 0.0, 1.0);
                side++;
            }
        }
    }

    public static double dropRigVerticalOffset(double stage) {
        return NoiseDropTimeline.rigVerticalOffset(stage);
    }

    public static double entranceVehicleVerticalOffset(double stage) {
        return NoiseDropTimeline.vehicleVerticalOffset(stage);
    }

    @Override
    protected void announceBossTitle(Component title, Component subtitle, int fadeIn, int stay, int fadeOut) {
        if (!(level() instanceof ServerLevel level)) return;
        double rangeSquared = 128.0 * 128.0;
        // Only non-spectator players within 128 blocks get the title. Times and subtitle are sent
        // before the title text, so they are in place when the title packet displays.
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || distanceToSqr(player) > rangeSquared) continue;
            player.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            player.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }

    @Override
    @Nullable
    protected Vec3 updatePatrolDestination() {
        // A destination ends when the vehicle is within 2.5 blocks horizontally or its 400-tick
        // travel budget runs out. The pause that follows lasts 80 to 200 calls.
        if (patrolDestination != null && (horizontalDistance(patrolDestination) < 2.5 || --patrolTravelTicks <= 0)) {
            patrolDestination = null;
            patrolCooldown = 80 + random.nextInt(121);
        }
        // The cooldown decrements only while there is no destination. The new point is offset by
        // -18 to 18 blocks on x and z from the current block and placed on the motion-blocking
        // surface, ignoring leaves.
        if (patrolDestination == null && patrolCooldown-- <= 0) {
            int x = net.minecraft.util.Mth.floor(getX()) + random.nextInt(37) - 18;
            int z = net.minecraft.util.Mth.floor(getZ()) + random.nextInt(37) - 18;
            int y = level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            patrolDestination = net.minecraft.world.phys.Vec3.atBottomCenterOf(new net.minecraft.core.BlockPos(x, y, z));
            patrolTravelTicks = 400;
        }
        return patrolDestination;
    }

    @Override
    protected double horizontalDistance(Vec3 other) {
        double dx = other.x - getX();
        double dz = other.z - getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    public void travel() {
        // Dead, removed or client-side vehicles are held still; all drive state below is computed
        // on the server only.
        if (level().isClientSide() || isRemoved() || getHealth() <= 0.0F) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        double previousX = getX();
        double previousZ = getZ();
        float previousYaw = getYRot();
        // Braking forces power to 0. Steering is only stepped toward the request while on the
        // ground and drops to 0 in the air.
        float targetPower = driveBrake ? 0.0F : DnvBossGroundDrive.powerStep(entityData.get(POWER), requestedThrottle);
        float targetSteering = onGround()
                ? DnvBossGroundDrive.steeringStep(entityData.get(DELTA_ROT), requestedSteering) : 0.0F;
        entityData.set(POWER, targetPower);
        entityData.set(DELTA_ROT, targetSteering);

        float yawDelta = DnvBossGroundDrive.yawStep(targetSteering, targetPower, 0.72F);
        setYRot(net.minecraft.util.Mth.wrapDegrees(previousYaw + yawDelta));
        setXRot(0.0F);
        net.minecraft.world.phys.Vec3 current = getDeltaMovement();
        DnvBossGroundDrive.Velocity velocity = DnvBossGroundDrive.velocity(
                current.x, current.z, getYRot(), onGround() ? targetPower : 0.0F, 0.22);
        // Upward motion is discarded and only falling speed is kept, plus 0.08 of gravity unless
        // gravity is off. Drive power applies to velocity only on the ground.
        double vertical = Math.min(0.0, current.y) - (isNoGravity() ? 0.0 : 0.08);
        Vec3 desired = new Vec3(driveBrake ? 0.0 : velocity.x(), vertical, driveBrake ? 0.0 : velocity.z());
        setDeltaMovement(desired);
        move(MoverType.SELF, desired);

        // Motion is reset to the displacement move actually achieved, so collisions show in the
        // stored velocity; vertical motion is 0 on the ground and damped by 0.98 in the air.
        double actualX = getX() - previousX;
        double actualZ = getZ() - previousZ;
        setDeltaMovement(actualX, onGround() ? 0.0 : Math.min(0.0, getDeltaMovement().y) * 0.98, actualZ);
        // Hitting a wall zeroes power, so the drive must ramp up again from rest.
        if (horizontalCollision) entityData.set(POWER, 0.0F);
        // Track speed is measured from the hull midpoint, then offset
        // differentially by the turn for each side.
        yawDelta = net.minecraft.util.Mth.wrapDegrees(getYRot() - previousYaw);
        // Forward travel is projected on the mid-turn heading. The turn in radians times 1.7925 is
        // subtracted on the left and added on the right; for example, a 2-degree left-to-right
        // turn in place gives -0.0626 and +0.0626.
        double centreProjectedDistance = DnvBossGroundDrive.forwardTravel(
                actualX, actualZ, previousYaw + yawDelta * 0.5F);
        double trackAngularDistance = yawDelta * 0.017453292F * 1.7925;
        double leftDistance = centreProjectedDistance - trackAngularDistance;
        double rightDistance = centreProjectedDistance + trackAngularDistance;
        // Dividing by 0.4478283476671111 converts distance into track-phase units. The phase wraps
        // at 29, and road-wheel angles wrap at 360 using the per-phase degree constant.
        float leftSpeed = (float) (leftDistance / 0.4478283476671111);
        float rightSpeed = (float) (rightDistance / 0.4478283476671111);
        entityData.set(TRACK_SPEED_L, leftSpeed);
        entityData.set(TRACK_SPEED_R, rightSpeed);
        entityData.set(TRACK_PHASE_L, net.minecraft.util.Mth.positiveModulo(entityData.get(TRACK_PHASE_L) + leftSpeed, 29.0F));
        entityData.set(TRACK_PHASE_R, net.minecraft.util.Mth.positiveModulo(entityData.get(TRACK_PHASE_R) + rightSpeed, 29.0F));
        entityData.set(ROAD_WHEEL_ANGLE_L, net.minecraft.util.Mth.positiveModulo(
                entityData.get(ROAD_WHEEL_ANGLE_L) + leftSpeed * ROAD_WHEEL_DEGREES_PER_TRACK_PHASE, 360.0F));
        entityData.set(ROAD_WHEEL_ANGLE_R, net.minecraft.util.Mth.positiveModulo(
                entityData.get(ROAD_WHEEL_ANGLE_R) + rightSpeed * ROAD_WHEEL_DEGREES_PER_TRACK_PHASE, 360.0F));

        setLeftTrack(getLeftTrack() + leftSpeed * 12.0F);
        setRightTrack(getRightTrack() + rightSpeed * 12.0F);
        // Intensity is twice the faster track's absolute speed, clamped to 0..1; moving 0.1 blocks
        // straight gives a speed of about 0.223 and an intensity of about 0.447.
        float wheelTurn = Math.max(Math.abs(leftSpeed), Math.abs(rightSpeed)) * 2.0F;
        entityData.set(DRIVE_INTENSITY, net.minecraft.util.Mth.clamp(wheelTurn, 0.0F, 1.0F));
    }
}
