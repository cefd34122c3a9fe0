/*
 * Defines the members the Silent Heaven boss vehicle must supply on top of VehicleEntity, as
 * abstract methods covering targeting, voice, teleport, weapons, halo, phase transition, damage,
 * boss bar, pushing and state access. Only a few members are concrete, and they are final: crowbar
 * retrieval always goes to DnvBossInteraction.rejectRetrieval, and both vehicleShoot overloads do
 * nothing. Several inherited methods are declared abstract again, so the concrete class has to
 * implement them instead of inheriting them.
 */
package com.telrelin.silentheaven.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import com.telrelin.doggiesnewvehicle.boss.DnvBossInteraction;
import com.telrelin.doggiesnewvehicle.core.DnvLazyCandidateFrame;
import com.telrelin.doggiesnewvehicle.entity.DnvVehicleCombatRules;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

/**
 * Package-private, so only classes in this package can extend it.
 */
abstract class AbstractSilentHeavenVehicleContract extends VehicleEntity {
    /**
     * Ignores the stack and hand: every crowbar use returns DnvBossInteraction.rejectRetrieval for
     * the player, and being final, no subclass can allow retrieval.
     */
    public final InteractionResult onCrowbarInteract(ItemStack stack, Player player, InteractionHand hand) { return DnvBossInteraction.rejectRetrieval(player); }

    /**
     * The bound on the type parameter accepts only EntityTypes of SilentHeavenVehicleEntity or a
     * subtype, which ties this base to that one entity.
     */
    protected AbstractSilentHeavenVehicleContract(EntityType<? extends SilentHeavenVehicleEntity> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * An empty final overload with no weapon id, so a call returns without effect even when
     * passenger, target and clientTarget are all null.
     */
    public final void vehicleShoot(@Nullable LivingEntity passenger, @Nullable UUID target, @Nullable Vec3 clientTarget) {}

    /**
     * Overrides the VehicleEntity firing entry point with an empty final body, so calls through
     * this path fire nothing, whatever weaponId is passed.
     */
    @Override
    public final void vehicleShoot(@Nullable LivingEntity passenger, String weaponId, @Nullable UUID target, @Nullable Vec3 clientTarget) {}

    /**
     * None of the abstract members from here on has a body, so a subclass must implement every one
     * of them before it can be instantiated.
     */
    protected abstract void clearCombatStateForWreck();

    protected abstract void tickDestructionSequence();

    protected abstract void lockForEntrance();

    protected abstract void lockForTransition();

    protected abstract Entity resolveOrAcquireTarget();

    protected abstract Entity resolveCurrentTarget();

    protected abstract boolean isCheapTargetValid(@Nullable Entity target);

    protected abstract boolean isAcquisitionTarget(@Nullable Entity entity);

    protected abstract boolean isTrackedTargetValid(@Nullable Entity entity);

    /**
     * Accepts a null target, so an implementation must update controls even when no target is
     * present.
     */
    protected abstract void updateAutonomousControls(@Nullable Entity target);

    protected abstract void tickVoiceState();

    /**
     * Voice events come in as a plain int, not an enum or SoundEvent, so nothing in this signature
     * limits the values a caller passes.
     */
    protected abstract void queueVoice(int event);

    protected abstract void queueTargetAcquiredVoice();

    protected abstract void playTargetAcquiredVoice();

    protected abstract void playMovementVoice();

    protected abstract void tryPlayAttackVoice();

    protected abstract void tryPlayDamageVoice();

    protected abstract void tickCombatRecovery(@Nullable Entity target);

    protected abstract void tickObstructionTeleport(@Nullable Entity target);

    protected abstract boolean hasUsableCurrentAttackLine(Entity target);

    protected abstract boolean trySwitchObstructedTarget(Entity currentTarget);

    protected abstract void cancelTeleportSequence();

    protected abstract void resetObstructionTracking();

    protected abstract int obstructionRecoveryTicks();

    protected abstract boolean hasAnyAttackLine(Entity target);

    protected abstract boolean hasCachedAttackLine(Entity target);

    protected abstract void spawnTeleportChargeParticles();

    protected abstract Vec3 findTeleportDestinationNearTarget(Entity target);

    /**
     * The only public teleport method. Unlike the protected beginTeleportSequence, it takes the
     * ServerLevel explicitly, and it reports success as a boolean.
     */
    public abstract boolean commandTeleportTo(ServerLevel serverLevel, Vec3 destination);

    protected abstract boolean beginTeleportSequence(Vec3 destination);

    protected abstract void tickTeleportSequence();

    protected abstract void lockForTeleport();

    protected abstract void performTeleportJump();

    protected abstract void finishTeleportSequence();

    protected abstract void spawnTeleportBurst(ServerLevel server);

    protected abstract void playEndermanTeleportSound();

    protected abstract void tickEntrancePresentation();

    protected abstract void playPhaseTwoPresentation();

    protected abstract void spawnParticleRing(ServerLevel server, SimpleParticleType particle, double radius, int count, double y);

    /**
     * Takes three int timings after the title and subtitle, in fade-in, stay, fade-out order, and
     * callers must keep that order.
     */
    protected abstract void announceBossTitle(Component title, Component subtitle, int fadeIn, int stay, int fadeOut);

    protected abstract boolean isSafeTeleportDestination(ServerLevel server, Vec3 destination);

    protected abstract Vec3 updatePatrolDestination();

    protected abstract double horizontalDistance(Vec3 other);

    /**
     * Declared abstract again over VehicleEntity's travel, so the subclass must provide its own
     * implementation.
     */
    @Override
    public abstract void travel();

    protected abstract void tickCoreAim(@Nullable Entity target);

    protected abstract boolean hasCachedMainLineOfSight(Vec3 origin, Entity target);

    protected abstract void tickIdleCoreScan();

    protected abstract void tickMainGuns(@Nullable Entity target);

    protected abstract boolean fireMainGun(boolean left, Entity target);

    protected abstract Vec3 mainGunMuzzle(boolean left);

    /**
     * Velocity and gravity are parameters, so each caller passes its own ballistic values instead
     * of sharing constants.
     */
    protected abstract Vec3 firingSolution(Vec3 origin, Entity target, double velocity, double gravity);

    /**
     * Takes a DnvLazyCandidateFrame of entities along with a flag that says whether secondary
     * targets are needed for this pass.
     */
    protected abstract void prepareSecondaryAllocation(DnvLazyCandidateFrame<Entity> frame, boolean needSecondaryTargets);

    protected abstract void tickAutocannons();

    protected abstract void tickMissilePods();

    protected abstract void tickVlsBattery();

    protected abstract boolean fireAutocannon(Vec3 muzzle, Vec3 dir, Entity target);

    protected abstract DamageSource createAutocannonDamageSource(ServerLevel level);

    protected abstract boolean fireUnguidedSideRocket(Vec3 muzzle, Vec3 dir, Entity target);

    protected abstract boolean fireTrackingMissile(Vec3 muzzle, Vec3 dir, Entity target);

    protected abstract Vec3 chassisPointToWorld(Vec3 point);

    /**
     * This pair of overloads and the stationSocketToWorld pair each differ only by a trailing
     * boolean left, which lets one implementation serve both the left and the right side.
     */
    protected abstract Vec3 stationPitchPivotToWorld(Vec3 point, Vec3 neutral, float pitch);

    protected abstract Vec3 stationPitchPivotToWorld(Vec3 point, Vec3 neutral, float pitch, boolean left);

    protected abstract Vec3 stationSocketToWorld(Vec3 point, Vec3 neutral, Vec3 socket, float yaw, float pitch);

    protected abstract Vec3 stationSocketToWorld(Vec3 point, Vec3 neutral, Vec3 socket, float yaw, float pitch, boolean left);

    protected abstract Vec3 corePointToWorld(Vec3 point);

    protected abstract boolean hasClearShot(Vec3 origin, Entity target);

    /**
     * Returns Optional, so a caller must handle an empty result instead of checking for null.
     */
    protected abstract Optional<Vec3> clearAimPoint(Vec3 origin, Entity target);

    protected abstract boolean withinAutocannonArc(Entity target, Vec3 dir);

    protected abstract void tickDroneLauncher(@Nullable Entity target);

    protected abstract int countActiveDrones(ServerLevel level);

    protected abstract void tickHaloWeapon(@Nullable Entity target);

    protected abstract Entity resolveHaloTarget(@Nullable Entity target);

    protected abstract boolean canHaloAttack(@Nullable Entity target);

    protected abstract void fireHaloShot(Entity target);

    protected abstract DamageSource createHaloDamageSource(ServerLevel level);

    protected abstract void tickPendingStrikes();

    protected abstract void stabilizeFallingWarheads();

    protected abstract void recoverFallingWarheads(ServerLevel level);

    protected abstract void spawnFallingWarhead(ServerLevel level, Vec3 target);

    protected abstract void beginTransition();

    protected abstract void tickTransition();

    protected abstract boolean isDamageImmune(DamageSource source);

    /**
     * Maps a DamageSource onto DnvVehicleCombatRules.DamageCategory, alongside the separate
     * yes-or-no immunity check above.
     */
    protected abstract DnvVehicleCombatRules.DamageCategory classifyDamage(DamageSource source);

    public abstract DamageModifier getDamageModifier();

    protected abstract void updateBossBar();

    protected abstract void clearBossBar();

    protected abstract Component getBossBarName();

    protected abstract void playExternalSound(String source, Vec3 pos, float volume, float pitch);

    protected abstract void playVoice(SoundEvent sound);

    /**
     * engineRunning is also declared abstract again, so the base VehicleEntity version is not
     * used.
     */
    @Override
    public abstract boolean engineRunning();

    public abstract boolean isHoldingPosition();

    public abstract void setHoldingPosition(boolean holdingPosition);

    public abstract boolean isPushable();

    /**
     * push and pushNew are both declared abstract again, so the subclass fully decides how outside
     * pushes affect this vehicle.
     */
    @Override
    public abstract void push(double x, double y, double z);

    public abstract void preventStacking();

    @Override
    public abstract void pushNew(double sourceX, double sourceY, double sourceZ);

    public abstract PushReaction getPistonPushReaction();

    public abstract void openCustomInventoryScreen(Player player);

    public abstract Entity asEntity();

    public abstract int getPhase();

    /**
     * Getters in this group are public and setters are protected: other code can read phase,
     * transition, entrance, teleport and destruction ticks, core yaw, main gun pitch and halo
     * angle, but only the class hierarchy can write them.
     */
    protected abstract void setPhase(int phase);

    public abstract int getTransitionTick();

    protected abstract void setTransitionTick(int value);

    public abstract int getEntranceTicks();

    public abstract int getTeleportTicks();

    protected abstract void setTeleportTicks(int value);

    public abstract int getDestructionTicks();

    protected abstract void setDestructionTicks(int value);

    public abstract boolean isTeleporting();

    protected abstract void setEntranceTicks(int value);

    public abstract boolean isEntering();

    public abstract float getCoreYaw();

    protected abstract void setCoreYaw(float value);

    /**
     * Public, so it gives outside code a way to change the core's orientation even though
     * setCoreYaw is protected.
     */
    public abstract void alignCoreToHull();

    public abstract int getTeleportCooldownTicks();

    public abstract float getMainGunPitch();

    protected abstract void setMainGunPitch(float value);

    /**
     * The autocannon and missile pod angles, and getTeleportCooldownTicks, have public getters
     * with no setter declared here.
     */
    public abstract float getAutocannonLYaw();

    public abstract float getAutocannonLPitch();

    public abstract float getAutocannonRYaw();

    public abstract float getAutocannonRPitch();

    public abstract float getMissilePodLYaw();

    public abstract float getMissilePodLPitch();

    public abstract float getMissilePodRYaw();

    public abstract float getMissilePodRPitch();

    public abstract float getHaloAngle();

    protected abstract void setHaloAngle(float value);

    public abstract boolean isPhaseTwo();

    /**
     * SilentHeavenSoundManager's intensity function reads isTransitioning and getDriveIntensity,
     * and uses 0.0 instead of the drive value while isTransitioning is true.
     */
    public abstract boolean isTransitioning();

    public abstract boolean isHaloVisible();

    public abstract float getDriveIntensity();

    /**
     * Track phase, track speed and road wheel angle each come as separate left and right floats,
     * so each side is reported independently.
     */
    public abstract float getTrackPhaseL();

    public abstract float getTrackPhaseR();

    public abstract float getTrackSpeedL();

    public abstract float getTrackSpeedR();

    public abstract float getRoadWheelAngleL();

    public abstract float getRoadWheelAngleR();

    public abstract boolean hasCombatTarget();

    public abstract boolean isCriticalState();

    /**
     * Typed as SilentHeavenVehicleEntity, which gives code in this base the concrete type without
     * a cast.
     */
    protected abstract SilentHeavenVehicleEntity self();
}
