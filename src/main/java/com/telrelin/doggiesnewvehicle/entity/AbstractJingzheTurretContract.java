/*
 * Defines the base contract for the Jingzhe turret entity on top of AutoAimableEntity. It shuts
 * off the inherited vehicleShoot entry points and declares abstract hooks that a concrete subclass
 * must supply: deployment and retraction phases, per-module targeting and attack release, damage
 * effects, and client-side interpolation. Modules are addressed by integer index, the targeting
 * hooks share a SeekInfo, and the render-facing getters take a partial tick. The class holds no
 * state of its own, so all state lives in the subclass.
 */
package com.telrelin.doggiesnewvehicle.entity;

import com.atsuishio.superbwarfare.data.vehicle.subdata.SeekInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Package-private, so only classes in this package can extend it.
 */
abstract class AbstractJingzheTurretContract extends AutoAimableEntity {
    /**
     * The type bound limits construction to entity types of JingzheTurretEntity or its subclasses.
     */
    protected AbstractJingzheTurretContract(EntityType<? extends JingzheTurretEntity> type, Level level) {
        super(type, level);
    }

    /**
     * All three overloads are final, so no subclass can restore firing through these inherited
     * paths. Any caller that uses them gets no effect.
     */
    @Override
    public final void vehicleShoot(LivingEntity living, String weaponName, Vec3 targetPos) {
        // Intentionally a no-op.
    }

    @Override
    public final void vehicleShoot(LivingEntity living, UUID targetUuid, Vec3 targetPos) {
        // Intentionally a no-op.
    }

    @Override
    public final void vehicleShoot(LivingEntity living, String weaponName, UUID targetUuid, Vec3 targetPos) {
        // Intentionally a no-op.
    }

    /**
     * Per-tick hooks for combat and for the deploy and retract sequences. Nothing here calls them,
     * so the order in which they run is set by the subclass.
     */
    protected abstract void tickCombatSystems();
    protected abstract void tickDeployment();
    protected abstract void tickRetraction();
    protected abstract void beginRetractionFromCurrentPhase(int retractPhase);
    protected abstract void tickModule(int module, SeekInfo seek);
    protected abstract void startAffordableReloads();
    protected abstract void refreshSharedCandidates(SeekInfo seek);
    protected abstract boolean needsTargetScan();
    protected abstract Entity acquireTarget(int module, SeekInfo seek);
    protected abstract boolean isCandidate(Entity entity, Vec3 source, SeekInfo seek);
    /**
     * Targets are checked at several levels: a module-specific check, a general attack check and a
     * cheap check, all against the same SeekInfo.
     */
    protected abstract boolean isAttackTargetValid(Entity target, SeekInfo seek);
    protected abstract boolean isModuleTargetValid(int module, Entity target, SeekInfo seek);
    protected abstract boolean isCheapModuleTargetValid(Entity target, SeekInfo seek);
    protected abstract void initializeModuleValidation(int module, Entity target);
    public abstract boolean hasVerticalDropPath(Entity target);
    protected abstract boolean releaseAttack(int module, Entity target);
    protected abstract void invalidateExecution();
    protected abstract void invalidateModuleExecution(int slot);
    protected abstract boolean isPvpProtected(Entity target);
    /**
     * These effect hooks require a ServerLevel, so callers must hold the server world. The Vec3
     * argument is the world position to act on.
     */
    protected abstract void spawnModuleSkyDischarge(ServerLevel serverLevel, Vec3 position);
    protected abstract void applyImpactAreaDamage(ServerLevel serverLevel, Vec3 point);
    protected abstract void spawnModuleWindupParticle(int module, int intensity);
    protected abstract Vec3 moduleWorldPosition(int module, double heightOffset, double push);
    protected abstract Vec3 moduleFxUpWorldPosition(int module, double xOffset, double zOffset);
    protected abstract void playModuleLockSound(int module);
    protected abstract Entity resolveModuleTarget(int module);
    protected abstract void resetModuleToReady(int slot);
    protected abstract void clearTransientTargets();
    protected abstract void clearCombatStateForWreck(ServerLevel serverLevel);
    protected abstract void tickPendingSecondaryStrikes();
    protected abstract void tickGroundFlameEffects();
    protected abstract void clearModuleValidation(int slot);
    protected abstract void publishModule(int slot);
    protected abstract void updateClientOrbitInterpolation();
    protected abstract void updateClientVisualInterpolation();
    /**
     * The phase hooks measure progress against a duration that the caller passes in, not one
     * stored here.
     */
    protected abstract boolean advancePhaseTick(int duration);
    protected abstract float phaseProgress(int duration);
    protected abstract void setPhase(int value);
    protected abstract void setPhaseAndTick(int phase, int tick);
    protected abstract void addOrbitAngle(float degrees);
    public abstract boolean isTurretActivated();
    public abstract boolean hasOperationalPower();
    public abstract int getDeployPhase();
    public abstract float getVisualOrbitAngle(float partialTick);
    public abstract float getKeyDropProgress(float partialTick);
    public abstract float getScrollOutwardProgress(float partialTick);
    public abstract float getScrollUpwardProgress(float partialTick);
    public abstract boolean isCombatDeployed();
    /**
     * getModuleChargeRatio has two overloads, one with a partial tick for render interpolation and
     * one without.
     */
    public abstract float getModuleChargeRatio(int module);
    public abstract float getModuleChargeRatio(int module, float partialTick);
    public abstract float getCoreEnergyRatio();
    protected abstract float interpolatedPhaseProgress(int phase, float partialTick);
    protected abstract int getVisualDeployPhase();
    protected abstract float unpackModuleCharge(int module);
}
