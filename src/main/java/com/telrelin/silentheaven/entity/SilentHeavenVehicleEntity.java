/*
 * Silent Heaven boss vehicle: it replaces the inherited hull geometry with a tracked mesh hull,
 * picks its cold-armor tier by phase, and saves and restores its combat, weapon-station, voice,
 * teleport and autonomy state as NBT. Synced values live in entityData, and their setters clamp or
 * wrap each value, so anything loaded through them is normalised the same way as live updates. On
 * each tick the parent logic runs first, and then, unless the entity was removed, the hull boxes
 * are rebuilt before the bounding box that is derived from them. Loading restores the phase before
 * capping health, because the cap depends on the phase.
 */
package com.telrelin.silentheaven.entity;

import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.tools.OBB;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCameraShakeSource;
import com.telrelin.doggiesnewvehicle.api.combat.DnvColdArmor;
import com.telrelin.doggiesnewvehicle.api.combat.DnvHullTarget;
import com.telrelin.doggiesnewvehicle.boss.DnvTrackedBossHull;
import com.telrelin.doggiesnewvehicle.boss.MothershipHull;
import com.telrelin.doggiesnewvehicle.compat.DnvBossTeamMembership;
import com.telrelin.doggiesnewvehicle.core.DnvAutonomyMemoryCodec;
import com.telrelin.doggiesnewvehicle.entity.DnvVehicleTeleportTimeline;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SilentHeavenVehicleEntity extends AbstractSilentHeavenVehicleCombat
        implements DnvHullTarget, DnvCameraShakeSource, DnvColdArmor {
    @Override
    public boolean dnvCameraShakeAllowed() {
        return false;
    }

    @Override
    public Tier coldArmorTier() {
        // Medium armor in the first phase, heavy once the phase changes.
        return getPhase() == 0 ? Tier.MEDIUM : Tier.HEAVY;
    }

    /**
     * Holds the hit boxes, the movement box and the bounds source once built. As a final field
     * with an initializer, it is still null while the superclass constructor runs, so each hull
     * override below falls back to the superclass when it sees null.
     */
    private final DnvTrackedBossHull meshHull = new DnvTrackedBossHull(true);

    public SilentHeavenVehicleEntity(EntityType<? extends SilentHeavenVehicleEntity> type, Level level) {
        // Any hull call that the superclass constructor makes lands here with meshHull still null
        // and takes the inherited path.
        super(type, level);
        // The boxes are built first because refreshBoundingBoxFromOBBs reads them, which gives the
        // new entity a bounding box that matches its mesh from the start.
        this.updateOBB();
        refreshBoundingBoxFromOBBs();
    }

    @Override
    public void updateOBB() {
        if (this.meshHull == null) {
            super.updateOBB();
        } else {
            // Recomputes the mesh boxes and movement box from this entity's current state;
            // getOBBs, getCollisionOBB and the bounds refresh all read the result.
            this.meshHull.update(this, this);
        }
    }

    @Override
    public List<OBB> getOBBs() {
        // Hit tests use the full set of mesh boxes, while movement collision uses the single
        // movement box below.
        return this.meshHull == null ? super.getOBBs() : this.meshHull.boxes();
    }

    @Override
    public void refreshBoundingBoxFromOBBs() {
        if (this.meshHull == null) {
            super.refreshBoundingBoxFromOBBs();
        } else {
            // The axis-aligned box is derived from the current mesh boxes, so it only tracks the
            // hull after updateOBB has run.
            this.setBoundingBox(MothershipHull.bounds(this.meshHull.boxes()));
        }
    }

    @Override
    public OBB getCollisionOBB() {
        // Movement collision comes from the hull's own movement box, kept apart from the finer hit
        // boxes.
        return this.meshHull == null ? super.getCollisionOBB() : this.meshHull.movement();
    }

    @Override
    public OBBInfo getCollisionOBBInfo() {
        return this.meshHull == null ? super.getCollisionOBBInfo() : this.meshHull.movementInfo();
    }

    @Override
    public void tick() {
        // Runs before super.tick so that team membership is set up before any of this tick's
        // parent logic.
        DnvBossTeamMembership.initializeIfNeeded(this);
        super.tick();
        // The parent tick can remove the entity, for example after destruction; a removed entity
        // gets no more geometry rebuilds.
        if (this.isRemoved()) {
            return;
        }
        // Rebuild the hull boxes after this tick's state changes.
        this.updateOBB();
        // Must follow updateOBB, since the bounds are derived from the boxes it just produced.
        this.refreshBoundingBoxFromOBBs();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Station geometry owners are released and target candidates dropped before the parent
        // removal runs.
        this.releaseStationGeometryOwners();
        this.targetCandidates.clear();
        super.remove(reason);
    }

    @Override
    protected SilentHeavenVehicleEntity self() {
        return this;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // The parent's data is written first; every key here carries the SilentHeaven prefix to
        // keep it apart from inherited keys.
        super.addAdditionalSaveData(tag);
        tag.putInt("SilentHeavenPhase", this.getPhase());
        tag.putInt("SilentHeavenTransition", this.getTransitionTick());
        tag.putFloat("SilentHeavenCoreYaw", this.getCoreYaw());
        tag.putFloat("SilentHeavenMainPitch", this.getMainGunPitch());
        tag.putFloat("SilentHeavenHalo", this.getHaloAngle());
        tag.putInt("SilentHeavenMainLReload", this.leftMainReload);
        tag.putInt("SilentHeavenMainRReload", this.rightMainReload);
        tag.putFloat("SilentHeavenAutocannonLYaw", this.getAutocannonLYaw());
        tag.putFloat("SilentHeavenAutocannonLPitch", this.getAutocannonLPitch());
        tag.putFloat("SilentHeavenAutocannonRYaw", this.getAutocannonRYaw());
        tag.putFloat("SilentHeavenAutocannonRPitch", this.getAutocannonRPitch());
        tag.putFloat("SilentHeavenRoadWheelAngleL", this.getRoadWheelAngleL());
        tag.putFloat("SilentHeavenRoadWheelAngleR", this.getRoadWheelAngleR());
        tag.putFloat("SilentHeavenMissilePodLYaw", this.getMissilePodLYaw());
        tag.putFloat("SilentHeavenMissilePodLPitch", this.getMissilePodLPitch());
        tag.putFloat("SilentHeavenMissilePodRYaw", this.getMissilePodRYaw());
        tag.putFloat("SilentHeavenMissilePodRPitch", this.getMissilePodRPitch());
        // Halo ammo and reload are read directly from synced data, because this file gives them no
        // getters.
        tag.putInt("SilentHeavenHaloAmmo", this.entityData.get(HALO_AMMO));
        tag.putInt("SilentHeavenHaloReload", this.entityData.get(HALO_RELOAD));
        tag.putInt("SilentHeavenHaloCooldown", this.haloShotCooldown);
        tag.putInt("SilentHeavenVlsTube", this.vlsTubeIndex);
        tag.putInt("SilentHeavenDroneCooldown", this.droneLaunchCooldown);
        tag.putBoolean("SilentHeavenDroneLeft", this.nextDroneLaunchLeft);
        tag.putInt("SilentHeavenObstructedTicks", this.obstructedTargetTicks);
        tag.putInt("SilentHeavenTeleportCooldown", this.teleportCooldownTicks);
        tag.putInt("SilentHeavenTeleportTicks", this.getTeleportTicks());
        // The destination is written only when a teleport has one; loading needs all three
        // coordinates and a positive tick count to restore it.
        if (this.teleportDestination != null) {
            tag.putDouble("SilentHeavenTeleportX", this.teleportDestination.x);
            tag.putDouble("SilentHeavenTeleportY", this.teleportDestination.y);
            tag.putDouble("SilentHeavenTeleportZ", this.teleportDestination.z);
        }
        tag.putInt("SilentHeavenOutOfCombat", this.outOfCombatTicks);
        tag.putInt("SilentHeavenVoiceStage", this.startupVoiceStage);
        tag.putInt("SilentHeavenVoiceDelay", this.startupVoiceDelay);
        tag.putInt("SilentHeavenVoiceCooldown", this.generalVoiceCooldown);
        tag.putInt("SilentHeavenAttackVoiceCooldown", this.attackVoiceCooldown);
        tag.putInt("SilentHeavenDamageVoiceCooldown", this.damageVoiceCooldown);
        tag.putInt("SilentHeavenTargetVoiceCooldown", this.targetAcquiredVoiceCooldown);
        tag.putInt("SilentHeavenDestructionTicks", this.getDestructionTicks());
        tag.putBoolean("SilentHeavenHoldPosition", this.holdPosition);
        tag.putBoolean("SilentHeavenEntranceShown", this.entranceShown);
        tag.putInt("SilentHeavenEntranceTicks", this.getEntranceTicks());
        // The halo target is optional and stored only when one is set.
        if (this.haloTargetId != null) {
            tag.putUUID("SilentHeavenHaloTarget", this.haloTargetId);
        }
        // Each weapon station is saved as its own compound through the static helpers below.
        tag.put("SilentHeavenAutocannonL", writeAutocannonStation(this.autocannonLeft));
        tag.put("SilentHeavenAutocannonR", writeAutocannonStation(this.autocannonRight));
        tag.put("SilentHeavenMissileL", writeWeaponStation(this.missilePodLeft));
        tag.put("SilentHeavenMissileR", writeWeaponStation(this.missilePodRight));
        tag.put("SilentHeavenVls", writeWeaponStation(this.vlsBattery));

        // Each pending strike becomes a compound of impact X, Y, Z and remaining Ticks, kept in
        // list order.
        ListTag strikes = new ListTag();
        for (PendingStrike strike : this.pendingStrikes) {
            CompoundTag strikeTag = new CompoundTag();
            strikeTag.putDouble("X", strike.impact.x);
            strikeTag.putDouble("Y", strike.impact.y);
            strikeTag.putDouble("Z", strike.impact.z);
            strikeTag.putInt("Ticks", strike.ticks);
            strikes.add(strikeTag);
        }
        tag.put("SilentHeavenPendingStrikes", strikes);
        // Autonomy memory is stored as a snapshot encoded by the shared codec and decoded on load.
        tag.put("SilentHeavenAutonomy",
                DnvAutonomyMemoryCodec.encode(this.autonomyCore.memorySnapshot()));
        if (this.combatTargetId != null) {
            tag.putUUID("SilentHeavenTarget", this.combatTargetId);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Targeting is reset before any field is restored, so nothing from the previous state
        // survives into the loaded one.
        this.resetTargetingForLoad();
        // Phase is clamped to 0..2 and the transition tick to 0..370, so a corrupted or missing
        // value cannot select an unknown phase.
        this.setPhase(Mth.clamp(tag.getInt("SilentHeavenPhase"), 0, 2));
        this.setTransitionTick(Mth.clamp(tag.getInt("SilentHeavenTransition"), 0, 370));
        // Health from the parent load is lowered to the capacity of the restored phase, and a
        // smaller value is kept, so a save taken in an earlier phase cannot carry extra health.
        float phaseCapacity = SilentHeavenPhaseHealth.capacity(this.getPhase());
        this.setHealth(Math.min(phaseCapacity, this.getHealth()));
        // An entity saved during the transition phase with no health is revived to 1, so it loads
        // alive and mid-transition instead of dead.
        if (this.getPhase() == 1 && this.getHealth() <= 0.0F) {
            this.setHealth(1.0F);
        }
        // The boss bar is yellow in phase 0 and red in phases 1 and 2.
        this.bossEvent.setColor(this.getPhase() == 0
                ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.RED);
        // The flag stays false when no core yaw float was saved, and the current core yaw is left
        // as it is.
        this.coreOrientationInitialized = tag.contains("SilentHeavenCoreYaw", Tag.TAG_FLOAT);
        if (this.coreOrientationInitialized) {
            this.setCoreYaw(tag.getFloat("SilentHeavenCoreYaw"));
        }
        this.setMainGunPitch(tag.getFloat("SilentHeavenMainPitch"));
        this.setHaloAngle(tag.getFloat("SilentHeavenHalo"));
        this.leftMainReload = Math.max(0, tag.getInt("SilentHeavenMainLReload"));
        this.rightMainReload = Math.max(0, tag.getInt("SilentHeavenMainRReload"));
        // The left autocannon yaw key gates all eight autocannon and missile-pod angles, so a save
        // without it keeps the current angles.
        if (tag.contains("SilentHeavenAutocannonLYaw", Tag.TAG_FLOAT)) {
            this.entityData.set(AUTOCANNON_L_YAW, tag.getFloat("SilentHeavenAutocannonLYaw"));
            this.entityData.set(AUTOCANNON_L_PITCH, tag.getFloat("SilentHeavenAutocannonLPitch"));
            this.entityData.set(AUTOCANNON_R_YAW, tag.getFloat("SilentHeavenAutocannonRYaw"));
            this.entityData.set(AUTOCANNON_R_PITCH, tag.getFloat("SilentHeavenAutocannonRPitch"));
            this.entityData.set(MISSILE_POD_L_YAW, tag.getFloat("SilentHeavenMissilePodLYaw"));
            this.entityData.set(MISSILE_POD_L_PITCH, tag.getFloat("SilentHeavenMissilePodLPitch"));
            this.entityData.set(MISSILE_POD_R_YAW, tag.getFloat("SilentHeavenMissilePodRYaw"));
            this.entityData.set(MISSILE_POD_R_PITCH, tag.getFloat("SilentHeavenMissilePodRPitch"));
        }
        // positiveModulo wraps into [0, 360): -30 becomes 330 and 370 becomes 10.
        this.entityData.set(ROAD_WHEEL_ANGLE_L, Mth.positiveModulo(
                tag.getFloat("SilentHeavenRoadWheelAngleL"), 360.0F));
        this.entityData.set(ROAD_WHEEL_ANGLE_R, Mth.positiveModulo(
                tag.getFloat("SilentHeavenRoadWheelAngleR"), 360.0F));
        // Halo ammo is clamped to 0..3. Reload and shot cooldown are read only alongside it and
        // are floored at zero.
        if (tag.contains("SilentHeavenHaloAmmo", Tag.TAG_INT)) {
            this.entityData.set(HALO_AMMO,
                    Mth.clamp(tag.getInt("SilentHeavenHaloAmmo"), 0, 3));
            this.entityData.set(HALO_RELOAD, Math.max(0, tag.getInt("SilentHeavenHaloReload")));
            this.haloShotCooldown = Math.max(0, tag.getInt("SilentHeavenHaloCooldown"));
        }
        // Masking with 1 keeps only 0 or 1, so 5 loads as 1 and -2 loads as 0.
        this.vlsTubeIndex = tag.getInt("SilentHeavenVlsTube") & 1;
        this.droneLaunchCooldown = Math.max(0, tag.getInt("SilentHeavenDroneCooldown"));
        // A missing key defaults to true, so the next drone launches from the left.
        this.nextDroneLaunchLeft = !tag.contains("SilentHeavenDroneLeft", Tag.TAG_BYTE)
                || tag.getBoolean("SilentHeavenDroneLeft");
        this.obstructedTargetTicks = Math.max(0, tag.getInt("SilentHeavenObstructedTicks"));
        this.teleportCooldownTicks = Math.max(0, tag.getInt("SilentHeavenTeleportCooldown"));
        int savedTeleportTicks = DnvVehicleTeleportTimeline
                .clampRemaining(tag.getInt("SilentHeavenTeleportTicks"));
        boolean hasTeleportDestination = tag.contains("SilentHeavenTeleportX", Tag.TAG_DOUBLE)
                && tag.contains("SilentHeavenTeleportY", Tag.TAG_DOUBLE)
                && tag.contains("SilentHeavenTeleportZ", Tag.TAG_DOUBLE);
        // A teleport resumes only when both a positive remaining count and a full destination were
        // saved; otherwise both are cleared so no half-restored teleport remains.
        if (savedTeleportTicks > 0 && hasTeleportDestination) {
            this.teleportDestination = new Vec3(tag.getDouble("SilentHeavenTeleportX"),
                    tag.getDouble("SilentHeavenTeleportY"), tag.getDouble("SilentHeavenTeleportZ"));
            this.setTeleportTicks(savedTeleportTicks);
        } else {
            this.teleportDestination = null;
            this.setTeleportTicks(0);
        }
        this.outOfCombatTicks = Math.max(0, tag.getInt("SilentHeavenOutOfCombat"));
        this.startupVoiceStage = Mth.clamp(tag.getInt("SilentHeavenVoiceStage"), 0, 2);
        this.startupVoiceDelay = Math.max(0, tag.getInt("SilentHeavenVoiceDelay"));
        this.generalVoiceCooldown = Math.max(0, tag.getInt("SilentHeavenVoiceCooldown"));
        this.attackVoiceCooldown = Math.max(0, tag.getInt("SilentHeavenAttackVoiceCooldown"));
        this.damageVoiceCooldown = Math.max(0, tag.getInt("SilentHeavenDamageVoiceCooldown"));
        this.targetAcquiredVoiceCooldown = Math.max(0, tag.getInt("SilentHeavenTargetVoiceCooldown"));
        // A saved count is clamped to 0..60. Without one, a wreck or an entity at zero health
        // starts at 1, and any other entity starts at 0.
        int savedDestructionTicks = tag.contains("SilentHeavenDestructionTicks", Tag.TAG_INT)
                ? Mth.clamp(tag.getInt("SilentHeavenDestructionTicks"), 0, 60)
                : (this.isWreck() || this.getHealth() <= 0.0F ? 1 : 0);
        this.setDestructionTicks(savedDestructionTicks);
        this.holdPosition = tag.getBoolean("SilentHeavenHoldPosition");
        this.entranceShown = tag.getBoolean("SilentHeavenEntranceShown");
        this.setEntranceTicks(Mth.clamp(tag.getInt("SilentHeavenEntranceTicks"), 0, 60));
        // Pending voice and the moving flag are not saved; they always restart from a neutral
        // state.
        this.pendingVoice = 0;
        this.wasMoving = false;
        this.haloTargetId = tag.hasUUID("SilentHeavenHaloTarget")
                ? tag.getUUID("SilentHeavenHaloTarget") : null;
        // Stations are read only if the left autocannon compound exists. A missing sibling
        // compound then reads as empty, which gives zero ammo, zero timers and no target.
        if (tag.contains("SilentHeavenAutocannonL", Tag.TAG_COMPOUND)) {
            readAutocannonStation(this.autocannonLeft, tag.getCompound("SilentHeavenAutocannonL"));
            readAutocannonStation(this.autocannonRight, tag.getCompound("SilentHeavenAutocannonR"));
            // The magazine argument caps loaded ammo: 1 for each missile pod and 2 for the VLS
            // battery.
            readWeaponStation(this.missilePodLeft, tag.getCompound("SilentHeavenMissileL"), 1);
            readWeaponStation(this.missilePodRight, tag.getCompound("SilentHeavenMissileR"), 1);
            readWeaponStation(this.vlsBattery, tag.getCompound("SilentHeavenVls"), 2);
        }
        if (this.getPhase() != 2) {
            // The VLS battery is only used in phase two; outside it the whole tube is cleared.
            this.vlsBattery.disableAndEmpty();
        }
        // The strike list is rebuilt from scratch. A zero or missing tick count becomes 1, so
        // every restored strike still has a tick left.
        this.pendingStrikes.clear();
        ListTag strikes = tag.getList("SilentHeavenPendingStrikes", Tag.TAG_COMPOUND);
        for (int index = 0; index < strikes.size(); index++) {
            CompoundTag strikeTag = strikes.getCompound(index);
            this.pendingStrikes.add(new PendingStrike(
                    new Vec3(strikeTag.getDouble("X"), strikeTag.getDouble("Y"),
                            strikeTag.getDouble("Z")),
                    Math.max(1, strikeTag.getInt("Ticks"))));
        }
        this.combatTargetId = tag.hasUUID("SilentHeavenTarget") ? tag.getUUID("SilentHeavenTarget") : null;
        // Autonomy is restored only on the logical server. The restore gets the server's current
        // game time, and the memory's own saved time is used only if the level is not a
        // ServerLevel.
        if (!this.level().isClientSide && tag.contains("SilentHeavenAutonomy", Tag.TAG_COMPOUND)) {
            DnvAutonomyMemoryCodec
                    .decode(tag.getCompound("SilentHeavenAutonomy"))
                    .ifPresent(memory -> this.autonomyCore.restore(memory,
                                    this.level() instanceof ServerLevel serverLevel
                                            ? serverLevel.getGameTime()
                                            : memory.lastGameTime()));
        }
    }

    /**
     * Only target, ammo, cooldown and reload are saved; settled ticks and the aim vector are
     * transient and are reset on read.
     */
    protected static CompoundTag writeWeaponStation(WeaponStation station) {
        CompoundTag tag = new CompoundTag();
        if (station.targetId != null) {
            tag.putUUID("Target", station.targetId);
        }
        tag.putInt("Ammo", station.ammo);
        tag.putInt("Cooldown", station.cooldown);
        tag.putInt("Reload", station.reload);
        return tag;
    }

    /**
     * Ammo is clamped to 0..magazine, so with magazine 2 a saved 5 loads as 2 and -1 loads as 0;
     * timers are floored at zero.
     */
    protected static void readWeaponStation(WeaponStation station,
            CompoundTag tag, int magazine) {
        station.targetId = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        station.ammo = Mth.clamp(tag.getInt("Ammo"), 0, magazine);
        station.cooldown = Math.max(0, tag.getInt("Cooldown"));
        station.reload = Math.max(0, tag.getInt("Reload"));
        station.settledTicks = 0;
        station.aimVector = Vec3.ZERO;
    }

    /**
     * Same layout as a weapon station, with the autocannon's cadence index added.
     */
    protected static CompoundTag writeAutocannonStation(AutocannonStation station) {
        CompoundTag tag = new CompoundTag();
        if (station.targetId != null) {
            tag.putUUID("Target", station.targetId);
        }
        tag.putInt("Ammo", station.ammo);
        tag.putInt("Cooldown", station.cooldown);
        tag.putInt("Reload", station.reload);
        tag.putInt("Cadence", station.cadenceIndex);
        return tag;
    }

    /**
     * Autocannon ammo is clamped to 0..15. The cadence index changes only when the key is present,
     * and then passes through normalizeIndex; otherwise it keeps its current value.
     */
    protected static void readAutocannonStation(AutocannonStation station,
            CompoundTag tag) {
        station.targetId = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        station.ammo = Mth.clamp(tag.getInt("Ammo"), 0, 15);
        station.cooldown = Math.max(0, tag.getInt("Cooldown"));
        station.reload = Math.max(0, tag.getInt("Reload"));
        station.settledTicks = 0;
        if (tag.contains("Cadence", Tag.TAG_INT)) {
            station.cadenceIndex = SilentHeavenAutocannonCadence
                    .normalizeIndex(tag.getInt("Cadence"));
        }
    }


    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    @Override public Entity asEntity() { return this; }
    @Override public int getPhase() { return this.entityData.get(PHASE); }
    @Override protected void setPhase(int value) { this.entityData.set(PHASE, value); }
    @Override public int getTransitionTick() { return this.entityData.get(TRANSITION_TICK); }
    @Override protected void setTransitionTick(int value) { this.entityData.set(TRANSITION_TICK, value); }
    @Override public int getEntranceTicks() { return this.entityData.get(ENTRANCE_TICKS); }
    @Override public int getTeleportTicks() { return this.entityData.get(TELEPORT_TICKS); }
    @Override protected void setTeleportTicks(int value) {
        // Every write goes through the teleport timeline's clamp, so both synced and loaded values
        // stay in its range.
        this.entityData.set(TELEPORT_TICKS, DnvVehicleTeleportTimeline.clampRemaining(value));
    }
    @Override public int getDestructionTicks() { return this.entityData.get(DESTRUCTION_TICKS); }
    @Override protected void setDestructionTicks(int value) {
        // Destruction ticks are kept in 0..60, the same range that loading uses.
        this.entityData.set(DESTRUCTION_TICKS,
                Mth.clamp(value, 0, 60));
    }
    @Override public boolean isTeleporting() {
        // Whether a teleport is active is decided by the timeline from the remaining ticks, not by
        // a separate flag.
        return DnvVehicleTeleportTimeline.isActive(this.getTeleportTicks());
    }
    @Override protected void setEntranceTicks(int value) {
        // Entrance ticks are kept in 0..60, and any value above zero counts as entering.
        this.entityData.set(ENTRANCE_TICKS, Mth.clamp(value, 0, 60));
    }
    @Override public boolean isEntering() { return this.getEntranceTicks() > 0; }
    @Override public float getCoreYaw() { return this.entityData.get(CORE_YAW); }
    @Override
    protected void setCoreYaw(float value) { this.entityData.set(CORE_YAW, Mth.wrapDegrees(value)); }

    @Override
    public void alignCoreToHull() {
        setCoreYaw(getYRot());
        setMainGunPitch(0F);
        idleCoreYawOffset = 0F;
        idleCorePauseTicks = 40;
        coreOrientationInitialized = true;
    }
    @Override public int getTeleportCooldownTicks() { return this.teleportCooldownTicks; }
    @Override public float getMainGunPitch() { return this.entityData.get(MAIN_GUN_PITCH); }
    /**
     * Main gun pitch is always stored within -12 to 48 degrees.
     */
    @Override protected void setMainGunPitch(float value) { this.entityData.set(MAIN_GUN_PITCH, Mth.clamp(value, -12.0F, 48.0F)); }
    @Override public float getAutocannonLYaw() { return this.entityData.get(AUTOCANNON_L_YAW); }
    @Override public float getAutocannonLPitch() { return this.entityData.get(AUTOCANNON_L_PITCH); }
    @Override public float getAutocannonRYaw() { return this.entityData.get(AUTOCANNON_R_YAW); }
    @Override public float getAutocannonRPitch() { return this.entityData.get(AUTOCANNON_R_PITCH); }
    @Override public float getMissilePodLYaw() { return this.entityData.get(MISSILE_POD_L_YAW); }
    @Override public float getMissilePodLPitch() { return this.entityData.get(MISSILE_POD_L_PITCH); }
    @Override public float getMissilePodRYaw() { return this.entityData.get(MISSILE_POD_R_YAW); }
    @Override public float getMissilePodRPitch() { return this.entityData.get(MISSILE_POD_R_PITCH); }
    @Override public float getHaloAngle() { return this.entityData.get(HALO_ANGLE); }
    /**
     * The halo angle is wrapped into -180..180, like the core yaw.
     */
    @Override protected void setHaloAngle(float value) { this.entityData.set(HALO_ANGLE, Mth.wrapDegrees(value)); }
    @Override public boolean isPhaseTwo() { return this.getPhase() == 2; }
    /**
     * Phase 1 is the transition between phase 0 and phase two.
     */
    @Override public boolean isTransitioning() { return this.getPhase() == 1; }
    @Override public boolean isHaloVisible() {
        // && binds tighter than ||, so the halo shows in phase two, or in phase 1 once the
        // transition tick reaches 330; with loads clamped at 370, that is ticks 330 through 370.
        return this.isPhaseTwo()
                || this.isTransitioning()
                        && this.getTransitionTick() >= 330;
    }
    @Override public float getDriveIntensity() { return this.entityData.get(DRIVE_INTENSITY); }
    @Override public float getTrackPhaseL() { return this.entityData.get(TRACK_PHASE_L); }
    @Override public float getTrackPhaseR() { return this.entityData.get(TRACK_PHASE_R); }
    @Override public float getTrackSpeedL() { return this.entityData.get(TRACK_SPEED_L); }
    @Override public float getTrackSpeedR() { return this.entityData.get(TRACK_SPEED_R); }
    @Override public float getRoadWheelAngleL() { return this.entityData.get(ROAD_WHEEL_ANGLE_L); }
    @Override public float getRoadWheelAngleR() { return this.entityData.get(ROAD_WHEEL_ANGLE_R); }
    @Override public boolean hasCombatTarget() { return this.combatTargetId != null; }
    /**
     * Critical means either no health left or still in the transition phase.
     */
    @Override public boolean isCriticalState() { return this.getHealth() <= 0.0F || this.isTransitioning(); }

}
