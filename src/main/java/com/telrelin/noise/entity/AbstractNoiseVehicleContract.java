/*
 * Declares the abstract contract for the vehicle entity: a VehicleEntity subclass whose only
 * concrete behaviour is refusing crowbar retrieval and turning both inherited vehicleShoot
 * overloads into final, empty methods. Everything else is an abstract hook. The hooks cover the
 * wreck and entrance sequences, targeting and obstruction recovery, voice lines, movement and
 * patrol, the main gun, autocannons, missile pods and VLS battery, station coordinate transforms,
 * damage rules, the boss bar and pushing. Getters expose the synced angles and track values.
 * AbstractNoiseVehicleNavigation in this document supplies the obstruction, movement, entrance,
 * title and patrol hooks.
 */
package com.telrelin.noise.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.damage.DamageModifier;
import com.telrelin.doggiesnewvehicle.boss.DnvBossInteraction;
import com.telrelin.doggiesnewvehicle.core.DnvLazyCandidateFrame;
import com.telrelin.doggiesnewvehicle.entity.DnvVehicleCombatRules;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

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

abstract class AbstractNoiseVehicleContract extends VehicleEntity {
    /**
     * Final, so no subclass can let a crowbar retrieve the vehicle; the result comes straight from
     * DnvBossInteraction.rejectRetrieval for the interacting player.
     */
    public final InteractionResult onCrowbarInteract(ItemStack stack, Player player, InteractionHand hand) {
        return DnvBossInteraction.rejectRetrieval(player);
    }

    /**
     * Accepts only entity types of NoiseVehicleEntity or its subtypes, which ties every subclass
     * to that concrete type.
     */
    protected AbstractNoiseVehicleContract(EntityType<? extends NoiseVehicleEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Both shoot overloads are final with empty bodies: a call with or without a weapon name does
     * nothing, and subclasses cannot override either one.
     */
    public final void vehicleShoot(@Nullable LivingEntity shooter, @Nullable UUID target, @Nullable Vec3 targetPos) { }
    @Override public final void vehicleShoot(@Nullable LivingEntity shooter, String weaponName, @Nullable UUID target, @Nullable Vec3 targetPos) { }
    protected abstract void clearCombatStateForWreck();
    protected abstract void tickDestructionSequence();
    protected abstract void lockForEntrance();
    /**
     * The three predicates below split target validity into separate checks; the navigation
     * subclass applies isTrackedTargetValid when it picks a replacement for an obstructed target.
     */
    protected abstract Entity resolveOrAcquireTarget();
    protected abstract Entity resolveCurrentTarget();
    protected abstract boolean isCheapTargetValid(@Nullable Entity target);
    protected abstract boolean isAcquisitionTarget(@Nullable Entity target);
    protected abstract boolean isTrackedTargetValid(@Nullable Entity target);
    protected abstract void updateAutonomousControls(@Nullable Entity target);
    protected abstract void tickVoiceState();
    protected abstract void queueVoice(int stage);
    protected abstract void queueTargetAcquiredVoice();
    protected abstract void playTargetAcquiredVoice();
    protected abstract void playMovementVoice();
    protected abstract void tryPlayAttackVoice();
    protected abstract void tryPlayDamageVoice();
    /**
     * Implemented in the navigation subclass: combat recovery heals after a long spell without a
     * target, and the obstruction hooks count how long the current target has lacked an attack
     * line and try switching to another candidate.
     */
    protected abstract void tickCombatRecovery(@Nullable Entity target);
    protected abstract void tickObstructionRecovery(@Nullable Entity target);
    protected abstract boolean hasUsableCurrentAttackLine(Entity target);
    protected abstract boolean trySwitchObstructedTarget(Entity current);
    protected abstract void resetObstructionTracking();
    protected abstract int obstructionRecoveryTicks();
    protected abstract boolean hasAnyAttackLine(Entity target);
    protected abstract boolean hasCachedAttackLine(Entity target);
    /**
     * The navigation subclass implements this to return false for any level and destination, so
     * teleport commands are refused there.
     */
    public abstract boolean commandTeleportTo(ServerLevel level, Vec3 destination);
    protected abstract void tickEntrancePresentation();
    protected abstract void spawnDropRigExhaust(ServerLevel level, int stage);
    protected abstract void announceBossTitle(Component title, Component subtitle, int fadeIn, int stay, int fadeOut);
    protected abstract Vec3 updatePatrolDestination();
    protected abstract double horizontalDistance(Vec3 target);
    @Override public abstract void travel();
    protected abstract void tickCoreAim(@Nullable Entity target);
    protected abstract boolean hasCachedMainLineOfSight(Vec3 muzzle, Entity target);
    protected abstract void tickIdleCoreScan();
    protected abstract void tickMainGuns(@Nullable Entity target);
    protected abstract boolean fireMainGun(boolean rightSide, Entity target);
    protected abstract Vec3 mainGunMuzzle(boolean rightSide);
    protected abstract Vec3 firingSolution(Vec3 muzzle, Entity target, double projectileSpeed, double gravity);
    /**
     * The secondary-weapon hooks all take a DnvLazyCandidateFrame<Entity> parameter, so
     * autocannons, missile pods and the VLS battery are driven from the same candidate frame type.
     */
    protected abstract void prepareSecondaryAllocation(DnvLazyCandidateFrame<Entity> caller, boolean readyVls);
    protected abstract void tickAutocannons(DnvLazyCandidateFrame<Entity> caller);
    protected abstract void tickMissilePods(DnvLazyCandidateFrame<Entity> caller);
    protected abstract void tickVlsBattery(DnvLazyCandidateFrame<Entity> caller);
    protected abstract boolean fireAutocannon(Vec3 muzzle, Vec3 direction, Entity target);
    protected abstract DamageSource createAutocannonDamageSource(ServerLevel level);
    protected abstract boolean fireUnguidedSideRocket(Vec3 muzzle, Vec3 direction, Entity target);
    protected abstract boolean fireTrackingMissile(Vec3 muzzle, Vec3 direction, Entity target);
    protected abstract Vec3 chassisPointToWorld(Vec3 local);
    /**
     * Each station transform has an overload with a mirroredMount flag. The navigation subclass
     * calls the five-argument stationSocketToWorld with a station's yaw pivot, pitch pivot, muzzle
     * offset and current yaw and pitch to get the muzzle point for line checks.
     */
    protected abstract Vec3 stationPitchPivotToWorld(Vec3 yawPivot, Vec3 pitchPivotOffset, float yaw);
    protected abstract Vec3 stationPitchPivotToWorld(Vec3 yawPivot, Vec3 pitchPivotOffset, float yaw, boolean mirroredMount);
    protected abstract Vec3 stationSocketToWorld(Vec3 yawPivot, Vec3 pitchPivotOffset, Vec3 muzzleOffset, float yaw, float pitch);
    protected abstract Vec3 stationSocketToWorld(Vec3 yawPivot, Vec3 pitchPivotOffset, Vec3 muzzleOffset, float yaw, float pitch, boolean mirroredMount);
    protected abstract Vec3 corePointToWorld(Vec3 local);
    protected abstract boolean hasClearShot(Vec3 muzzle, Entity target);
    protected abstract Optional<Vec3> clearAimPoint(Vec3 muzzle, Entity target);
    protected abstract boolean withinAutocannonArc(Entity target, Vec3 muzzle);
    /**
     * Damage handling is split three ways: an immunity test, a classification into
     * DnvVehicleCombatRules.DamageCategory, and the modifier returned by getDamageModifier.
     */
    protected abstract boolean isDamageImmune(DamageSource source);
    protected abstract DnvVehicleCombatRules.DamageCategory classifyDamage(DamageSource source);
    public abstract DamageModifier getDamageModifier();
    protected abstract void updateBossBar();
    protected abstract void clearBossBar();
    protected abstract Component getBossBarName();
    protected abstract void playExternalSound(String animationSound, Vec3 pos, float volume, float pitch);
    protected abstract void playVoice(SoundEvent sound);
    @Override public abstract boolean engineRunning();
    public abstract boolean isHoldingPosition();
    public abstract void setHoldingPosition(boolean holding);
    public abstract boolean isPushable();
    @Override public abstract void push(double x, double y, double z);
    public abstract void preventStacking();
    @Override public abstract void pushNew(double x, double y, double z);
    public abstract PushReaction getPistonPushReaction();
    public abstract void openCustomInventoryScreen(Player player);
    /**
     * The navigation subclass calls self() to reach NoiseVehicleEntity members such as
     * presentedRigOffset.
     */
    protected abstract NoiseVehicleEntity self();
    public abstract Entity asEntity();
    public abstract int getEntranceTicks();
    public abstract int getDestructionTicks();
    /**
     * These tick setters are protected while their getters are public, so code outside the
     * hierarchy and package can read the counters but not change them.
     */
    protected abstract void setDestructionTicks(int ticks);
    protected abstract void setEntranceTicks(int ticks);
    public abstract boolean isEntering();
    public abstract float getCoreYaw();
    protected abstract void setCoreYaw(float yaw);
    public abstract void alignCoreToHull();
    public abstract float getMainGunPitch();
    protected abstract void setMainGunPitch(float pitch);
    /**
     * The navigation subclass passes the autocannon yaw and pitch pairs into stationSocketToWorld
     * when testing attack lines.
     */
    public abstract float getAutocannonLYaw();
    public abstract float getAutocannonLPitch();
    public abstract float getAutocannonRYaw();
    public abstract float getAutocannonRPitch();
    public abstract float getMissilePodLYaw();
    public abstract float getMissilePodLPitch();
    public abstract float getMissilePodRYaw();
    public abstract float getMissilePodRPitch();
    /**
     * travel in the navigation subclass writes synced entries named for these values: drive
     * intensity, per-side track phase and speed, and road-wheel angles.
     */
    public abstract float getDriveIntensity();
    public abstract float getTrackPhaseL();
    public abstract float getTrackPhaseR();
    public abstract float getTrackSpeedL();
    public abstract float getTrackSpeedR();
    public abstract float getRoadWheelAngleL();
    public abstract float getRoadWheelAngleR();
    public abstract boolean hasCombatTarget();
    public abstract boolean isCriticalState();
}
