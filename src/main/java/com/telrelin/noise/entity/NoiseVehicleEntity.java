/*
 * Defines a boss vehicle entity whose collision geometry comes from a tracked mesh hull instead of
 * the superclass boxes, and which persists its turret angles, weapon stations, voice timers,
 * entrance, destruction and drop-timeline state and autonomy memory to NBT. Most visible state
 * lives in synced entity data, and its setters clamp or wrap values before storing them. Each tick
 * sets up boss team membership, runs the superclass tick, then rebuilds the hull boxes and
 * bounding box. Loading clamps restored values to fixed ranges and supplies defaults for keys that
 * are absent.
 */
package com.telrelin.noise.entity;

import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.api.combat.DnvColdArmor;
import com.telrelin.doggiesnewvehicle.api.combat.DnvHullTarget;
import com.telrelin.doggiesnewvehicle.boss.DnvTrackedBossHull;
import com.telrelin.doggiesnewvehicle.boss.MothershipHull;
import com.telrelin.doggiesnewvehicle.compat.DnvBossTeamMembership;
import com.telrelin.doggiesnewvehicle.core.DnvAutonomyMemoryCodec;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class NoiseVehicleEntity extends AbstractNoiseVehicleCombat implements DnvHullTarget, DnvColdArmor {
    /**
     * Reports the heavy cold-armor tier unconditionally, regardless of health or state.
     */
    @Override
    public DnvColdArmor.Tier coldArmorTier() {
        return DnvColdArmor.Tier.HEAVY;
    }

    /**
     * Field initializers run only after the superclass constructor returns, so this is still null
     * if that constructor calls the geometry overrides below; each override checks for null and
     * falls back to the superclass geometry in that window.
     */
    private final DnvTrackedBossHull meshHull = new DnvTrackedBossHull(false);

    public NoiseVehicleEntity(EntityType<? extends NoiseVehicleEntity> type, Level level) {
        // By this point meshHull is assigned, so the mesh boxes are built first and the bounding
        // box is then derived from them; reversing the two calls would compute bounds from stale
        // or empty boxes.
        super(type, level); updateOBB(); refreshBoundingBoxFromOBBs();
    }
    /**
     * Non-null case asks the mesh hull to recompute its boxes from this entity's current state.
     */
    @Override public void updateOBB() { if (meshHull == null) super.updateOBB(); else meshHull.update(this, this); }
    @Override public List<OBB> getOBBs() { return meshHull == null ? super.getOBBs() : meshHull.boxes(); }
    @Override public void refreshBoundingBoxFromOBBs() {
        // The entity's bounding box is set to the bounds enclosing every mesh hull box, not a
        // single oriented box.
        if (meshHull == null) super.refreshBoundingBoxFromOBBs();
        else setBoundingBox(MothershipHull.bounds(meshHull.boxes()));
    }
    /**
     * Movement collision uses the hull's dedicated movement box, separate from the list returned
     * by getOBBs.
     */
    @Override public OBB getCollisionOBB() { return meshHull == null ? super.getCollisionOBB() : meshHull.movement(); }
    @Override public OBBInfo getCollisionOBBInfo() { return meshHull == null ? super.getCollisionOBBInfo() : meshHull.movementInfo(); }
    @Override
    public void tick() {
        // Runs every tick, before the superclass tick logic.
        DnvBossTeamMembership.initializeIfNeeded(this);
        super.tick();
        // Geometry is rebuilt after super.tick so the boxes follow any movement or rotation made
        // during the tick; it is skipped when the tick removed the entity.
        if (!isRemoved()) { updateOBB(); refreshBoundingBoxFromOBBs(); }
    }
    @Override
    public void remove(RemovalReason reason) { releaseStationGeometryOwners(); targetCandidates.clear(); super.remove(reason); }
    @Override protected NoiseVehicleEntity self() { return this; }

    /**
     * Each key written here is read back in readAdditionalSaveData, mostly clamped to the same
     * ranges the setters enforce.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("NoiseCoreYaw", getCoreYaw());
        tag.putFloat("NoiseMainPitch", getMainGunPitch());
        tag.putInt("NoiseMainLReload", leftMainReload); tag.putInt("NoiseMainRReload", rightMainReload);
        tag.putInt("NoiseMainLAmmo", leftMainAmmo); tag.putInt("NoiseMainRAmmo", rightMainAmmo);
        tag.putFloat("NoiseAutocannonLYaw", getAutocannonLYaw());
        tag.putFloat("NoiseAutocannonLPitch", getAutocannonLPitch());
        tag.putFloat("NoiseAutocannonRYaw", getAutocannonRYaw());
        tag.putFloat("NoiseAutocannonRPitch", getAutocannonRPitch());
        tag.putFloat("NoiseRoadWheelAngleL", getRoadWheelAngleL());
        tag.putFloat("NoiseRoadWheelAngleR", getRoadWheelAngleR());
        tag.putFloat("NoiseMissilePodLYaw", getMissilePodLYaw());
        tag.putFloat("NoiseMissilePodLPitch", getMissilePodLPitch());
        tag.putFloat("NoiseMissilePodRYaw", getMissilePodRYaw());
        tag.putFloat("NoiseMissilePodRPitch", getMissilePodRPitch());
        tag.putInt("NoiseVlsTube", vlsTubeIndex);
        tag.putInt("NoiseObstructedTicks", obstructedTargetTicks);
        tag.putInt("NoiseOutOfCombat", outOfCombatTicks);
        tag.putInt("NoiseVoiceStage", startupVoiceStage); tag.putInt("NoiseVoiceDelay", startupVoiceDelay);
        tag.putInt("NoiseVoiceCooldown", generalVoiceCooldown); tag.putInt("NoiseAttackVoiceCooldown", attackVoiceCooldown);
        tag.putInt("NoiseDamageVoiceCooldown", damageVoiceCooldown);
        tag.putInt("NoiseTargetVoiceCooldown", targetAcquiredVoiceCooldown);
        tag.putInt("NoiseDestructionTicks", getDestructionTicks());
        tag.putInt("NoiseIdleVoiceCooldown", idleVoiceCooldown); tag.putBoolean("NoiseHoldPosition", holdPosition);
        tag.putBoolean("NoiseEntranceShown", entranceShown); tag.putInt("NoiseEntranceTicks", getEntranceTicks());
        tag.putFloat("NoiseMothershipDropStart", getMothershipDropStart());
        tag.put("NoiseAutocannonL", writeAutocannonStation(autocannonLeft));
        tag.put("NoiseAutocannonR", writeAutocannonStation(autocannonRight));
        tag.put("NoiseMissileL", writeWeaponStation(missilePodLeft));
        tag.put("NoiseMissileR", writeWeaponStation(missilePodRight));
        tag.put("NoiseVls", writeWeaponStation(vlsBattery)); tag.put("NoiseVlsR", writeWeaponStation(vlsBatteryRight));
        tag.put("NoiseAutonomy", DnvAutonomyMemoryCodec.encode(autonomyCore.memorySnapshot()));
        // The target is written only when present; on load an absent key restores null.
        if (combatTargetId != null) tag.putUUID("NoiseTarget", combatTargetId);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Targeting is reset before any field is restored, and health is capped at 4000 on load,
        // e.g. a saved 5000 becomes 4000.
        super.readAdditionalSaveData(tag); resetTargetingForLoad(); setHealth(Math.min(4000.0F, getHealth()));
        // Marks the core orientation as initialized only when a saved yaw exists; otherwise the
        // yaw is left unchanged and the flag is false.
        coreOrientationInitialized = tag.contains("NoiseCoreYaw", Tag.TAG_FLOAT);
        if (coreOrientationInitialized) setCoreYaw(tag.getFloat("NoiseCoreYaw"));
        setMainGunPitch(tag.getFloat("NoiseMainPitch")); leftMainReload = Math.max(0, tag.getInt("NoiseMainLReload"));
        rightMainReload = Math.max(0, tag.getInt("NoiseMainRReload"));
        // Main gun ammo is clamped to 0..6 per side, e.g. 9 becomes 6 and -1 becomes 0.
        leftMainAmmo = Mth.clamp(tag.getInt("NoiseMainLAmmo"), 0, 6);
        rightMainAmmo = Mth.clamp(tag.getInt("NoiseMainRAmmo"), 0, 6);
        // All eight autocannon and missile pod angles are restored only when the left autocannon
        // yaw is present; otherwise they keep their current values.
        if (tag.contains("NoiseAutocannonLYaw", Tag.TAG_FLOAT)) {
            entityData.set(AUTOCANNON_L_YAW, tag.getFloat("NoiseAutocannonLYaw"));
            entityData.set(AUTOCANNON_L_PITCH, tag.getFloat("NoiseAutocannonLPitch"));
            entityData.set(AUTOCANNON_R_YAW, tag.getFloat("NoiseAutocannonRYaw"));
            entityData.set(AUTOCANNON_R_PITCH, tag.getFloat("NoiseAutocannonRPitch"));
            entityData.set(MISSILE_POD_L_YAW, tag.getFloat("NoiseMissilePodLYaw"));
            entityData.set(MISSILE_POD_L_PITCH, tag.getFloat("NoiseMissilePodLPitch"));
            entityData.set(MISSILE_POD_R_YAW, tag.getFloat("NoiseMissilePodRYaw"));
            entityData.set(MISSILE_POD_R_PITCH, tag.getFloat("NoiseMissilePodRPitch"));
        }
        // Wheel angles are wrapped into [0, 360): -30 becomes 330 and 725 becomes 5.
        entityData.set(ROAD_WHEEL_ANGLE_L, Mth.positiveModulo(tag.getFloat("NoiseRoadWheelAngleL"), 360.0F));
        entityData.set(ROAD_WHEEL_ANGLE_R, Mth.positiveModulo(tag.getFloat("NoiseRoadWheelAngleR"), 360.0F));
        // Masking with 1 keeps the tube index at 0 or 1, e.g. 5 gives 1 and -2 gives 0.
        vlsTubeIndex = tag.getInt("NoiseVlsTube") & 1; obstructedTargetTicks = Math.max(0, tag.getInt("NoiseObstructedTicks"));
        outOfCombatTicks = Math.max(0, tag.getInt("NoiseOutOfCombat")); startupVoiceStage = Mth.clamp(tag.getInt("NoiseVoiceStage"), 0, 2);
        startupVoiceDelay = Math.max(0, tag.getInt("NoiseVoiceDelay")); generalVoiceCooldown = Math.max(0, tag.getInt("NoiseVoiceCooldown"));
        attackVoiceCooldown = Math.max(0, tag.getInt("NoiseAttackVoiceCooldown"));
        damageVoiceCooldown = Math.max(0, tag.getInt("NoiseDamageVoiceCooldown"));
        targetAcquiredVoiceCooldown = Math.max(0, tag.getInt("NoiseTargetVoiceCooldown"));
        // A saved value is clamped to 0..60; without one, a wreck or an entity with no health
        // starts at 1, anything else at 0.
        int savedDestruction = tag.contains("NoiseDestructionTicks", Tag.TAG_INT) ? Mth.clamp(tag.getInt("NoiseDestructionTicks"), 0, 60) : (isWreck() || getHealth() <= 0.0F ? 1 : 0);
        setDestructionTicks(savedDestruction);
        // Defaults to a 120-tick idle voice cooldown when the key is absent.
        idleVoiceCooldown = tag.contains("NoiseIdleVoiceCooldown", Tag.TAG_INT) ? Math.max(0, tag.getInt("NoiseIdleVoiceCooldown")) : 120;
        holdPosition = tag.getBoolean("NoiseHoldPosition"); entranceShown = tag.getBoolean("NoiseEntranceShown");
        // If the entrance was not yet shown, the timer restarts at the full 140 ticks so the
        // entity is entering again; otherwise the saved value is clamped to 0..140.
        setEntranceTicks(entranceShown ? Mth.clamp(tag.getInt("NoiseEntranceTicks"), 0, 140) : 140);
        // An absent drop start becomes -1, which the setter still passes through
        // sanitizeStartOffset.
        setMothershipDropStart(tag.contains("NoiseMothershipDropStart", Tag.TAG_FLOAT)
                ? tag.getFloat("NoiseMothershipDropStart") : -1.0F);
        // Pending voice and the moving flag are not saved and always start cleared after a load.
        pendingVoice = 0; wasMoving = false;
        // Stations are restored only when the left autocannon compound exists; missile pods use a
        // magazine of 3 and VLS batteries 2, and a missing right VLS is armed with 2.
        if (tag.contains("NoiseAutocannonL", Tag.TAG_COMPOUND)) {
            readAutocannonStation(autocannonLeft, tag.getCompound("NoiseAutocannonL"));
            readAutocannonStation(autocannonRight, tag.getCompound("NoiseAutocannonR"));
            readWeaponStation(missilePodLeft, tag.getCompound("NoiseMissileL"), 3);
            readWeaponStation(missilePodRight, tag.getCompound("NoiseMissileR"), 3);
            readWeaponStation(vlsBattery, tag.getCompound("NoiseVls"), 2);
            if (tag.contains("NoiseVlsR", Tag.TAG_COMPOUND)) readWeaponStation(vlsBatteryRight, tag.getCompound("NoiseVlsR"), 2);
            else vlsBatteryRight.arm(2);
        }
        combatTargetId = tag.hasUUID("NoiseTarget") ? tag.getUUID("NoiseTarget") : null;
        // Autonomy memory is restored only on the server, using the level's current game time, or
        // the memory's own last game time if the level is not a ServerLevel.
        if (!level().isClientSide && tag.contains("NoiseAutonomy", Tag.TAG_COMPOUND))
            DnvAutonomyMemoryCodec.decode(tag.getCompound("NoiseAutonomy"))
                    .ifPresent(memory -> autonomyCore.restore(memory, level() instanceof ServerLevel level ? level.getGameTime() : memory.lastGameTime()));
    }

    /**
     * Writes target, ammo, cooldown and reload only; settledTicks and aimVector are not saved and
     * are reset on read.
     */
    protected static CompoundTag writeWeaponStation(AbstractNoiseVehicleState.WeaponStation station) {
        CompoundTag tag = new CompoundTag(); if (station.targetId != null) tag.putUUID("Target", station.targetId);
        tag.putInt("Ammo", station.ammo); tag.putInt("Cooldown", station.cooldown); tag.putInt("Reload", station.reload); return tag;
    }

    /**
     * Ammo is clamped to the given magazine, e.g. a saved 5 with magazine 3 becomes 3, and settle
     * and aim state restart from zero.
     */
    protected static void readWeaponStation(AbstractNoiseVehicleState.WeaponStation station, CompoundTag tag, int magazine) {
        station.targetId = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        station.ammo = Mth.clamp(tag.getInt("Ammo"), 0, magazine); station.cooldown = Math.max(0, tag.getInt("Cooldown"));
        station.reload = Math.max(0, tag.getInt("Reload")); station.settledTicks = 0; station.aimVector = Vec3.ZERO;
    }

    /**
     * Same layout as writeWeaponStation plus the cadence index.
     */
    protected static CompoundTag writeAutocannonStation(AbstractNoiseVehicleState.AutocannonStation station) {
        CompoundTag tag = new CompoundTag(); if (station.targetId != null) tag.putUUID("Target", station.targetId);
        tag.putInt("Ammo", station.ammo); tag.putInt("Cooldown", station.cooldown); tag.putInt("Reload", station.reload);
        tag.putInt("Cadence", station.cadenceIndex); return tag;
    }

    /**
     * Ammo is clamped to 0..40; the cadence index is normalized and replaced only when a saved
     * integer exists, otherwise the station keeps its current index.
     */
    protected static void readAutocannonStation(AbstractNoiseVehicleState.AutocannonStation station, CompoundTag tag) {
        station.targetId = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        station.ammo = Mth.clamp(tag.getInt("Ammo"), 0, 40); station.cooldown = Math.max(0, tag.getInt("Cooldown"));
        station.reload = Math.max(0, tag.getInt("Reload")); station.settledTicks = 0;
        if (tag.contains("Cadence", Tag.TAG_INT)) station.cadenceIndex = NoiseAutocannonCadence.normalizeIndex(tag.getInt("Cadence"));
    }

    /**
     * Lets the hull-target interface reach this entity as a plain Entity.
     */
    @Override public Entity asEntity() {
        return this;
    }

    @Override public int getEntranceTicks() {
        return entityData.get(ENTRANCE_TICKS);
    }

    public float getMothershipDropStart() { return entityData.get(MOTHERSHIP_DROP_START); }

    public void setMothershipDropStart(float value) {
        // The drop start is sanitized on every write, so loaded and runtime values pass through
        // the same rule.
        entityData.set(MOTHERSHIP_DROP_START, NoiseDropTimeline.sanitizeStartOffset(value));
    }

    /** Vertical offset of the vehicle along the drop timeline. */
    public double presentedVehicleOffset(double elapsed) {
        // Both presented offsets are computed from the same stored drop start, so vehicle and rig
        // stay on one timeline.
        return NoiseDropTimeline.vehicleVerticalOffset(elapsed, getMothershipDropStart());
    }

    /** Vertical offset of the drop rig along the drop timeline. */
    public double presentedRigOffset(double elapsed) {
        return NoiseDropTimeline.rigVerticalOffset(elapsed, getMothershipDropStart());
    }

    /**
     * Always returns 0.
     */
    public int getTeleportCooldownTicks() {
        return 0;
    }

    @Override public int getDestructionTicks() { return entityData.get(DESTRUCTION_TICKS); }

    /**
     * Clamped to 0..60, the same range applied on load.
     */
    @Override protected void setDestructionTicks(int value) {
        entityData.set(DESTRUCTION_TICKS, Mth.clamp(value, 0, 60));
    }

    /**
     * Clamped to 0..140, matching the full entrance length used on load.
     */
    @Override protected void setEntranceTicks(int value) {
        entityData.set(ENTRANCE_TICKS, Mth.clamp(value, 0, 140));
    }

    /**
     * True while any entrance ticks remain, including the full 140 set when an unshown entrance is
     * loaded.
     */
    @Override public boolean isEntering() {
        return getEntranceTicks() > 0;
    }

    @Override public float getCoreYaw() {
        return entityData.get(CORE_YAW);
    }

    /**
     * Yaw is wrapped into -180..180, e.g. 270 is stored as -90.
     */
    @Override protected void setCoreYaw(float value) {
        entityData.set(CORE_YAW, Mth.wrapDegrees(value));
    }

    /**
     * Points the core along the hull yaw with level gun pitch, clears the idle offset, pauses idle
     * motion for 40 ticks and marks the orientation initialized.
     */
    @Override public void alignCoreToHull() { setCoreYaw(getYRot()); setMainGunPitch(0.0F); idleCoreYawOffset = 0.0F; idleCorePauseTicks = 40; coreOrientationInitialized = true; }

    @Override public float getMainGunPitch() {
        return entityData.get(MAIN_GUN_PITCH);
    }

    /**
     * Pitch is clamped to -12..48 degrees, e.g. 60 is stored as 48.
     */
    @Override protected void setMainGunPitch(float value) {
        entityData.set(MAIN_GUN_PITCH, Mth.clamp(value, -12.0F, 48.0F));
    }

    /**
     * These getters read the synced entity data values.
     */
    @Override public float getAutocannonLYaw() { return entityData.get(AUTOCANNON_L_YAW); }
    @Override public float getAutocannonLPitch() { return entityData.get(AUTOCANNON_L_PITCH); }
    @Override public float getAutocannonRYaw() { return entityData.get(AUTOCANNON_R_YAW); }
    @Override public float getAutocannonRPitch() { return entityData.get(AUTOCANNON_R_PITCH); }
    @Override public float getMissilePodLYaw() { return entityData.get(MISSILE_POD_L_YAW); }
    @Override public float getMissilePodLPitch() { return entityData.get(MISSILE_POD_L_PITCH); }
    @Override public float getMissilePodRYaw() { return entityData.get(MISSILE_POD_R_YAW); }
    @Override public float getMissilePodRPitch() { return entityData.get(MISSILE_POD_R_PITCH); }
    @Override public float getDriveIntensity() { return entityData.get(DRIVE_INTENSITY); }
    @Override public float getTrackPhaseL() { return entityData.get(TRACK_PHASE_L); }
    @Override public float getTrackPhaseR() { return entityData.get(TRACK_PHASE_R); }
    @Override public float getTrackSpeedL() { return entityData.get(TRACK_SPEED_L); }
    @Override public float getTrackSpeedR() { return entityData.get(TRACK_SPEED_R); }
    @Override public float getRoadWheelAngleL() { return entityData.get(ROAD_WHEEL_ANGLE_L); }
    @Override public float getRoadWheelAngleR() { return entityData.get(ROAD_WHEEL_ANGLE_R); }

    /**
     * A combat target counts as present exactly when its id is non-null; the entity itself is not
     * checked.
     */
    @Override public boolean hasCombatTarget() { return combatTargetId != null; }

    /**
     * Critical at 1000 health or below, a quarter of the 4000 cap applied on load.
     */
    @Override public boolean isCriticalState() { return getHealth() <= 1000.0F; }
}
