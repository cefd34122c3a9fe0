/*
 * Runs the boss vehicle's server-side movement behaviour: out-of-combat healing, obstruction
 * handling, teleporting near a target, entrance and phase-two effects, patrol wandering and the
 * tracked ground drive. Each tick, tickObstructionTeleport asks for the cached attack line;
 * blocked ticks build up in obstructedTargetTicks, and obstructionRecoveryTicks turns them into
 * the count DnvObstructionPolicy uses to choose between switching target and starting a teleport.
 * A teleport lasts 160 ticks in tickTeleportSequence, with drive locked each tick, a burst at 100,
 * the jump at 60 and cleanup at 0. Geometry checks draw on a shared DnvTargetingBudget, so a check
 * can be deferred, and attackSight caches the last result. travel turns throttle and steering into
 * motion and derives track speeds from the distance actually moved.
 */
package com.telrelin.silentheaven.entity;

import com.telrelin.doggiesnewvehicle.boss.DnvBossGroundDrive;
import com.telrelin.doggiesnewvehicle.compat.DnvObstructionPolicy;
import com.telrelin.doggiesnewvehicle.compat.DnvSightObservation;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetingBudget;
import com.telrelin.doggiesnewvehicle.core.DnvAutonomyCore;
import com.telrelin.doggiesnewvehicle.core.DnvCandidateProbeOrder;
import com.telrelin.doggiesnewvehicle.entity.DnvVehicleTeleportTimeline;
import com.telrelin.silentheaven.init.ModSounds;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

abstract class AbstractSilentHeavenVehicleNavigation extends AbstractSilentHeavenVehicleLifecycle {
    protected AbstractSilentHeavenVehicleNavigation(EntityType<? extends SilentHeavenVehicleEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void tickCombatRecovery(@Nullable Entity target) {
        if (target != null || isTransitioning()) {
            outOfCombatTicks = 0;
            return;
        }
        // Capped one below Integer.MAX_VALUE so a very long idle stretch cannot overflow the
        // increment.
        outOfCombatTicks = Math.min(Integer.MAX_VALUE - 1, outOfCombatTicks + 1);
        float capacity = SilentHeavenPhaseHealth.capacity(getPhase());
        if (outOfCombatTicks >= 1200 && getHealth() < capacity) {
            setHealth(Math.min(capacity, getHealth() + 1.0F));
        }
    }

    @Override
    protected void tickObstructionTeleport(@Nullable Entity target) {
        if (holdPosition || target == null || isTransitioning()) {
            cancelTeleportSequence();
            return;
        }
        // This call clears attackLineDeferred and may set it again, so it must run before the flag
        // is read.
        boolean unableToAttack = !hasUsableCurrentAttackLine(target);
        // When the geometry budget deferred the check, this tick counts as neither blocked nor
        // clear, so the obstruction state stays as it is.
        if (attackLineDeferred) {
            return;
        }
        if (!unableToAttack) {
            lastAttackLineTick = tickCount;
            cancelTeleportSequence();
            return;
        }
        // Capped at 200.
        obstructedTargetTicks = Math.min(200, obstructedTargetTicks + 1);
        int recoveryTicks = obstructionRecoveryTicks();
        // The equality test sends the BLOCKED feedback on the one tick the recovery count reaches
        // 10, not on every blocked tick after that.
        if (recoveryTicks == 10
                && level() instanceof ServerLevel serverLevel) {
            autonomyCore.acceptFeedback(new DnvAutonomyCore.ExecutionFeedback(serverLevel.getGameTime(),
                    "movement", Optional.of(target.getUUID()), DnvAutonomyCore.ExecutionOutcome.BLOCKED,
                    "attack_line_blocked"));
        }
        // Retarget attempts are rate-limited: the next allowed tick comes from
        // DnvTargetingBudget.nextCheckTick, called with the entity id and the arguments 20 and 73.
        if (DnvObstructionPolicy.shouldRetarget(recoveryTicks) && tickCount >= nextObstructionRetargetTick) {
            nextObstructionRetargetTick = DnvTargetingBudget.nextCheckTick(tickCount, getId(), 20, 73);
            // A successful switch ends the tick, so the same tick never also starts a teleport.
            if (trySwitchObstructedTarget(target)) {
                return;
            }
        }
        if (DnvObstructionPolicy.shouldTeleport(recoveryTicks) && teleportCooldownTicks <= 0) {
            Vec3 destination = findTeleportDestinationNearTarget(target);
            if (destination != null) {
                beginTeleportSequence(destination);
            } else {
                // After a failed destination search the counter is set to 160 rather than cleared,
                // so the obstruction is not forgotten.
                obstructedTargetTicks = 160;
            }
        }
    }

    @Override
    protected boolean hasUsableCurrentAttackLine(Entity target) {
        attackLineDeferred = false;
        return !isInWaterOrBubble()
                && Math.abs(target.getBoundingBox().getCenter().y - getBoundingBox().getCenter().y)
                <= 16.0
                && hasCachedAttackLine(target);
    }

    @Override
    protected boolean trySwitchObstructedTarget(Entity current) {
        if (!(level() instanceof ServerLevel serverLevel) || isInWaterOrBubble()) {
            return false;
        }
        for (Entity candidate : DnvCandidateProbeOrder.startingAt(targetCandidates.candidates(this),
                obstructionProbeCursor)) {
            if (candidate == current || !isTrackedTargetValid(candidate)
                    || Math.abs(candidate.getBoundingBox().getCenter().y - getBoundingBox().getCenter().y)
                    > 16.0) {
                continue;
            }
            // The first candidate that passes the filters needs a budget slot; a refusal ends the
            // search for this call.
            if (!DnvTargetingBudget.admitGeometryCheck(serverLevel, stationGeometryOwner(6))) {
                return false;
            }
            // The cursor moves only after admission, so the next call starts its order from a
            // different position.
            obstructionProbeCursor++;
            // At most one candidate gets a geometry probe per call; if it has no line, the method
            // gives up rather than trying the next one.
            if (!hasAnyAttackLine(candidate)) {
                return false;
            }
            combatTargetId = candidate.getUUID();
            // Both cached sights belong to the old target, so they are dropped to stop
            // hasCachedAttackLine from reusing them.
            attackSight = null;
            mainSight = null;
            resetObstructionTracking();
            // Sentinel: no attack line has been seen on the new target yet.
            lastAttackLineTick = Integer.MIN_VALUE / 2;
            queueTargetAcquiredVoice();
            return true;
        }
        return false;
    }

    @Override
    protected void cancelTeleportSequence() {
        resetObstructionTracking();
        setTeleportTicks(0);
    }

    @Override
    protected void resetObstructionTracking() {
        obstructedTargetTicks = 0;
        nextObstructionRetargetTick = 0;
        teleportDestination = null;
        obstructionProbeCursor = 0;
    }

    @Override
    protected int obstructionRecoveryTicks() {
        if (lastAttackLineTick == Integer.MIN_VALUE / 2) {
            return obstructedTargetTicks;
        }
        return Math.min(obstructedTargetTicks, Math.max(0, tickCount - lastAttackLineTick));
    }

    @Override
    protected boolean hasAnyAttackLine(Entity target) {
        double distance = horizontalDistance(target.position());
        if (distance <= 60.0 && hasClearShot(position().add(0.0, 3.58, 0.0), target)) {
            return true;
        }
        if (distance <= 40.0) {
            Vec3 left = stationSocketToWorld(AUTOCANNON_L_YAW_PIVOT_LOCAL, AUTOCANNON_L_PITCH_PIVOT_LOCAL,
                    AUTOCANNON_L_MUZZLE_LOCAL, getAutocannonLYaw(), getAutocannonLPitch());
            Vec3 right = stationSocketToWorld(AUTOCANNON_R_YAW_PIVOT_LOCAL, AUTOCANNON_R_PITCH_PIVOT_LOCAL,
                    AUTOCANNON_R_MUZZLE_LOCAL, getAutocannonRYaw(), getAutocannonRPitch());
            if (hasClearShot(left, target) || hasClearShot(right, target)) {
                return true;
            }
        }
        return getPhase() == 2 && distance <= 72.0
                && hasClearShot(position().add(0.0, 4.55, 0.0), target);
    }

    @Override
    protected boolean hasCachedAttackLine(Entity target) {
        UUID targetId = target.getUUID();
        Vec3 origin = position().add(0.0, 3.58, 0.0);
        long pose = attackSightPoseKey();
        if (attackSight == null
                || !attackSight.reusable(targetId, origin, target.getBoundingBox(), target.getEyeY(),
                pose, tickCount)) {
            if (!(level() instanceof ServerLevel serverLevel)
                    || !DnvTargetingBudget.admitGeometryCheck(serverLevel, stationGeometryOwner(6))) {
                attackLineDeferred = true;
                return false;
            }
            // The stored observation carries its own expiry tick from nextCheckTick(tickCount, id,
            // 5, 60), alongside the fresh hasAnyAttackLine result.
            attackSight = new DnvSightObservation(targetId, origin, target.getBoundingBox(),
                    target.getEyeY(), pose, tickCount,
                    DnvTargetingBudget.nextCheckTick(tickCount, getId(), 5, 60),
                    hasAnyAttackLine(target));
        }
        attackLineDeferred = false;
        return attackSight.clear();
    }

    private long attackSightPoseKey() {
        // Folds the pose keys of stations 5, 0 and 1 and the phase into one long with a base-31
        // polynomial. Turning a turret or changing phase changes the key, so the cached sight is
        // rebuilt.
        return 31L * (31L * (31L * stationSightPoseKey(5) + stationSightPoseKey(0))
                + stationSightPoseKey(1)) + getPhase();
    }

    @Override
    protected void spawnTeleportChargeParticles() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        int remaining = getTeleportTicks();
        if (DnvVehicleTeleportTimeline.isHidden(remaining)) {
            return;
        }
        double progress = DnvVehicleTeleportTimeline.whiteOverlayProgress(remaining);
        int count = 3 + (int) Math.floor(progress * 9.0);
        serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 2.0, getZ(),
                count, 2.2, 1.8, 2.2, 0.08);
    }

    @Override
    @Nullable
    protected Vec3 findTeleportDestinationNearTarget(Entity target) {
        if (!(level() instanceof ServerLevel serverLevel) || !isTrackedTargetValid(target)) {
            return null;
        }
        double seedAngle = this.random.nextDouble() * Mth.TWO_PI;
        for (int ring = 0; ring < 3; ring++) {
            double radius = 30.0 - ring * 4.5;
            for (int index = 0; index < 16; index++) {
                double angle = seedAngle + index * Mth.TWO_PI / 16.0;
                int x = Mth.floor(target.getX() + Math.cos(angle) * radius);
                int z = Mth.floor(target.getZ() + Math.sin(angle) * radius);
                int y = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                Vec3 destination = new Vec3(x + 0.5, y, z + 0.5);
                if (isSafeTeleportDestination(serverLevel, destination)) {
                    return destination;
                }
            }
        }
        return null;
    }

    @Override
    public boolean commandTeleportTo(ServerLevel requestedLevel, Vec3 destination) {
        return level() == requestedLevel && isAlive() && !isEntering() && !isTransitioning()
                && !isTeleporting() && teleportCooldownTicks <= 0
                && isSafeTeleportDestination(requestedLevel, destination)
                && beginTeleportSequence(destination);
    }

    @Override
    protected boolean beginTeleportSequence(Vec3 destination) {
        if (!(level() instanceof ServerLevel) || teleportCooldownTicks > 0) return false;
        teleportDestination = destination;
        obstructedTargetTicks = 0;
        setTeleportTicks(160);
        lockForTeleport();
        playVoice(ModSounds.VOICE_RESETTING.get());
        generalVoiceCooldown = 8 * 20;
        return true;
    }

    @Override
    protected void tickTeleportSequence() {
        int remaining = getTeleportTicks();
        if (remaining <= 0) return;
        lockForTeleport();
        spawnTeleportChargeParticles();
        int next = remaining - 1;
        setTeleportTicks(next);
        if (next == 100
                && level() instanceof ServerLevel serverLevel) {
            spawnTeleportBurst(serverLevel);
            playEndermanTeleportSound();
        }
        if (next == 60) performTeleportJump();
        if (next <= 0) finishTeleportSequence();
    }

    @Override
    protected void lockForTeleport() {
        groundDrive.reset();
        driveBrake = true;
        requestedThrottle = 0.0F;
        requestedSteering = 0.0F;
        mainAim = Vec3.ZERO;
        mainSettledTicks = 0;
        entityData.set(POWER, 0.0F);
        entityData.set(DELTA_ROT, 0.0F);
        entityData.set(DRIVE_INTENSITY, 0.0F);
        entityData.set(TRACK_SPEED_L, 0.0F);
        entityData.set(TRACK_SPEED_R, 0.0F);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(0.0, Math.min(0.0, motion.y), 0.0);
    }

    @Override
    protected void performTeleportJump() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        Vec3 destination = teleportDestination;
        if (destination != null && isSafeTeleportDestination(serverLevel, destination)) {
            teleportTo(destination.x, destination.y, destination.z);
            // 1800 ticks, 90 seconds at 20 ticks per second, before the next teleport can begin.
            teleportCooldownTicks = 1800;
            setDeltaMovement(Vec3.ZERO);
            requestedThrottle = 0.0F;
            requestedSteering = 0.0F;
            spawnTeleportBurst(serverLevel);
            playEndermanTeleportSound();
            playVoice(ModSounds.VOICE_HELLO.get());
            generalVoiceCooldown = 3 * 20;
        } else {
            spawnTeleportBurst(serverLevel);
            playEndermanTeleportSound();
        }
    }

    @Override
    protected void finishTeleportSequence() {
        teleportDestination = null;
        obstructedTargetTicks = 0;
        setTeleportTicks(0);
    }

    @Override
    protected void spawnTeleportBurst(ServerLevel serverLevel) {
        serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 2.0, getZ(),
                36, 2.5, 2.0, 2.5, 0.18);
        serverLevel.sendParticles(ParticleTypes.FLASH, getX(), getY() + 2.0, getZ(), 2,
                0.2, 0.2, 0.2, 0.0);
    }

    @Override
    protected void playEndermanTeleportSound() {
        level().playSound(null, getX(), getY() + 2.0, getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 2.5F, 1.0F);
    }

    @Override
    protected void tickEntrancePresentation() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (!entranceShown) {
            entranceShown = true;
            setEntranceTicks(60);
            announceBossTitle(Component.translatable("title.silent_heaven.guardian"),
                    Component.translatable("subtitle.silent_heaven.guardian"), 10, 50, 20);
            playExternalSound("minecraft:entity.warden.emerge",
                    position().add(0.0, 1.0, 0.0), 3.0F, 0.78F);
        }
        if (getEntranceTicks() <= 0) return;
        int elapsed = 60 - getEntranceTicks();
        // Particles appear on every even elapsed tick.
        if (elapsed % 2 == 0) {
            serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 2.1, getZ(),
                    10, 2.4, 1.8, 2.4, 0.08);
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 1.4, getZ(),
                    7, 2.1, 1.1, 2.1, 0.025);
        }
        // At elapsed 18, a ring of 28 END_ROD particles at radius 2.8; at elapsed 38, a ring of 40
        // sparks at radius 4.6.
        if (elapsed == 18 || elapsed == 38) {
            spawnParticleRing(serverLevel,
                    elapsed == 18 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                    elapsed == 18 ? 2.8 : 4.6,
                    elapsed == 18 ? 28 : 40,
                    0.25);
        }
        setEntranceTicks(getEntranceTicks() - 1);
    }

    @Override
    protected void playPhaseTwoPresentation() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        announceBossTitle(Component.translatable("title.silent_heaven.silent_heaven"),
                Component.translatable("subtitle.silent_heaven.silent_heaven"), 8, 65, 28);
        serverLevel.sendParticles(ParticleTypes.FLASH, getX(), getY() + 4.8, getZ(),
                3, 0.2, 0.2, 0.2, 0.0);
        serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 4.0, getZ(),
                180, 3.2, 3.1, 3.2, 0.12);
        serverLevel.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 3.2, getZ(),
                90, 2.8, 2.4, 2.8, 0.09);
        spawnParticleRing(serverLevel, ParticleTypes.ELECTRIC_SPARK, 4.0, 48, 0.35);
        spawnParticleRing(serverLevel, ParticleTypes.END_ROD, 6.2, 64, 0.2);
        playExternalSound("minecraft:entity.lightning_bolt.thunder",
                position().add(0.0, 4.0, 0.0), 5.0F, 0.78F);
        playExternalSound("doggiesnewvehicle:jingzhe_attack",
                position().add(0.0, 4.0, 0.0), 8.0F, 0.90F);
    }

    @Override
    protected void spawnParticleRing(ServerLevel serverLevel, SimpleParticleType particle,
                                     double radius, int count, double yOffset) {
        for (int index = 0; index < count; index++) {
            double angle = index * Mth.TWO_PI / count;
            serverLevel.sendParticles(particle, getX() + Math.cos(angle) * radius,
                    getY() + yOffset, getZ() + Math.sin(angle) * radius, 1, 0.0, 0.02, 0.0, 0.01);
        }
    }

    @Override
    protected void announceBossTitle(Component title, Component subtitle,
                                     int fadeIn, int stay, int fadeOut) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        double rangeSqr = 128.0 * 128.0;
        for (ServerPlayer player : serverLevel.players()) {
            if (player.isSpectator() || distanceToSqr(player) > rangeSqr) continue;
            player.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            player.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }

    @Override
    protected boolean isSafeTeleportDestination(ServerLevel level, Vec3 destination) {
        if (horizontalDistance(destination) < 2.0) return false;
        BlockPos feet = BlockPos.containing(destination);
        BlockPos ground = feet.below();
        if (!level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)
                || !level.getFluidState(ground).isEmpty() || !level.getFluidState(feet).isEmpty()
                || !level.getFluidState(feet.above()).isEmpty()
                || !hasStableTeleportFootprint(level, destination)) {
            return false;
        }
        Vec3 offset = destination.subtract(position());
        AABB movedBounds = getBoundingBox().move(offset);
        return level.getWorldBorder().isWithinBounds(movedBounds)
                && level.noCollision(this, movedBounds)
                && level.getEntities(this, movedBounds.inflate(0.05),
                entity -> entity.isAlive() && entity.isPickable()).isEmpty();
    }

    protected static boolean hasStableTeleportFootprint(ServerLevel level, Vec3 destination) {
        // Samples a 3 by 3 grid of points 2.35 blocks apart, 0.10 below the destination height.
        // Every point needs no fluid and a sturdy top face, so one soft or wet sample fails the
        // footprint.
        double[] offsets = {-2.35, 0.0, 2.35};
        for (double xOffset : offsets) {
            for (double zOffset : offsets) {
                BlockPos support = BlockPos.containing(destination.x + xOffset,
                        destination.y - 0.10, destination.z + zOffset);
                if (!level.getFluidState(support).isEmpty()
                        || !level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    @Nullable
    protected Vec3 updatePatrolDestination() {
        // Arrival within 2.5 blocks or running out of travel ticks clears the goal and waits 80 to
        // 200 ticks. Travel ticks are decremented only when not yet arrived, because of
        // short-circuit evaluation.
        if (patrolDestination != null
                && (horizontalDistance(patrolDestination) < 2.5
                || --patrolTravelTicks <= 0)) {
            patrolDestination = null;
            patrolCooldown = 80 + random.nextInt(121);
        }
        if (patrolDestination == null && patrolCooldown-- <= 0) {
            // nextInt(37) - 18 gives an offset from -18 to 18 on each axis; the goal is set at
            // surface height with 400 ticks to reach it.
            int x = Mth.floor(getX()) + random.nextInt(37) - 18;
            int z = Mth.floor(getZ()) + random.nextInt(37) - 18;
            int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            patrolDestination = Vec3.atBottomCenterOf(new BlockPos(x, y, z));
            patrolTravelTicks = 20 * 20;
        }
        return patrolDestination;
    }

    @Override
    protected double horizontalDistance(Vec3 point) {
        double x = point.x - getX();
        double z = point.z - getZ();
        return Math.sqrt(x * x + z * z);
    }

    @Override
    public void travel() {
        // Movement runs only on the server, for a living entity that has not been removed.
        if (level().isClientSide || isRemoved() || getHealth() <= 0.0F) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        double startX = getX();
        double startZ = getZ();
        float startYaw = getYRot();
        // Power and steering are stepped toward the requested values; braking forces power to
        // zero, and steering is held at zero in the air.
        float power = driveBrake ? 0.0F : DnvBossGroundDrive.powerStep(entityData.get(POWER), requestedThrottle);
        float steering = onGround()
                ? DnvBossGroundDrive.steeringStep(entityData.get(DELTA_ROT), requestedSteering) : 0.0F;
        entityData.set(POWER, power);
        entityData.set(DELTA_ROT, steering);
        // The base turn factor is 0.72, multiplied by 1.5 in phase 2 to give 1.08.
        float yawDelta = DnvBossGroundDrive.yawStep(steering, power,
                0.72F * (getPhase() == 2 ? 1.5F : 1.0F));
        setYRot(Mth.wrapDegrees(startYaw + yawDelta));
        setXRot(0.0F);

        Vec3 oldMotion = getDeltaMovement();
        DnvBossGroundDrive.Velocity velocity = DnvBossGroundDrive.velocity(
                oldMotion.x, oldMotion.z, getYRot(), onGround() ? power : 0.0F, 0.220);
        // Upward motion is never kept; gravity of 0.08 per tick applies unless no-gravity is set.
        double y = Math.min(0.0, oldMotion.y) - (isNoGravity() ? 0.0 : 0.08);
        Vec3 motion = new Vec3(driveBrake ? 0.0 : velocity.x(), y,
                driveBrake ? 0.0 : velocity.z());
        setDeltaMovement(motion);
        move(MoverType.SELF, motion);
        double actualX = getX() - startX;
        double actualZ = getZ() - startZ;
        // Motion is reset to the displacement actually achieved, so a collision stops it. Vertical
        // motion is zero on the ground and otherwise scaled by 0.98.
        setDeltaMovement(actualX, onGround() ? 0.0 : Math.min(0.0, getDeltaMovement().y) * 0.98,
                actualZ);
        if (horizontalCollision) {
            entityData.set(POWER, 0.0F);
        }
        // Yaw is read again after the move and used as the real turn for the track maths.
        yawDelta = Mth.wrapDegrees(getYRot() - startYaw);
        // Forward travel is measured along the heading halfway through this tick's turn.
        double forwardTravel = DnvBossGroundDrive.forwardTravel(actualX, actualZ,
                startYaw + yawDelta * 0.5F);
        // Differential track travel: turning adds to one side and subtracts from the other.
        double turnTravel = yawDelta * Mth.DEG_TO_RAD * 1.7925;
        double leftTravel = forwardTravel - turnTravel;
        double rightTravel = forwardTravel + turnTravel;
        // Distances become track speed through a fixed divisor; 0.2 blocks straight ahead gives
        // about 0.447.
        float leftSpeed = (float) (leftTravel / 0.4478283476671111);
        float rightSpeed = (float) (rightTravel / 0.4478283476671111);
        entityData.set(TRACK_SPEED_L, leftSpeed);
        entityData.set(TRACK_SPEED_R, rightSpeed);
        // Track phase wraps into the range 0 to 29, and the road wheel angles below into 0 to 360.
        entityData.set(TRACK_PHASE_L, Mth.positiveModulo(entityData.get(TRACK_PHASE_L) + leftSpeed,
                29.0F));
        entityData.set(TRACK_PHASE_R, Mth.positiveModulo(entityData.get(TRACK_PHASE_R) + rightSpeed,
                29.0F));
        entityData.set(ROAD_WHEEL_ANGLE_L,
                Mth.positiveModulo(entityData.get(ROAD_WHEEL_ANGLE_L)
                        + leftSpeed * ROAD_WHEEL_DEGREES_PER_TRACK_PHASE, 360.0F));
        entityData.set(ROAD_WHEEL_ANGLE_R,
                Mth.positiveModulo(entityData.get(ROAD_WHEEL_ANGLE_R)
                        + rightSpeed * ROAD_WHEEL_DEGREES_PER_TRACK_PHASE, 360.0F));
        setLeftTrack(getLeftTrack() + leftSpeed * 12.0F);
        setRightTrack(getRightTrack() + rightSpeed * 12.0F);
        // Intensity is twice the faster side's speed, clamped to 0..1; a speed of 0.447 gives
        // about 0.89.
        entityData.set(DRIVE_INTENSITY, Mth.clamp(
                Math.max(Math.abs(leftSpeed), Math.abs(rightSpeed)) * 2.0F, 0.0F, 1.0F));
    }

}
