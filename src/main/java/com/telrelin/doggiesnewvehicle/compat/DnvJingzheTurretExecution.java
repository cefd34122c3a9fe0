/*
 * Runs the five scroll stations of one auto-aiming vehicle through an inspect, aim and fire cycle
 * that releases a lightning effect through hook callbacks. Each module port issues a Frame from
 * inspect. applyAim and tryFire accept only that same frame object, and only while its tick,
 * level, dimension, profile revision and control revision still match. The outer invalidate bumps
 * the control revision and clears every port's frame. The intrinsic-core profile is rebuilt from
 * the vehicle's seek ranges whenever they change, and the shared executing flag rejects re-entry
 * while a release runs.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.data.vehicle.subdata.SeekInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.telrelin.doggiesnewvehicle.core.DnvIntrinsicCoreRegistry;
import com.telrelin.doggiesnewvehicle.core.DnvProjectilePreflight;
import com.telrelin.doggiesnewvehicle.core.DnvStationEngagementCore;
import com.telrelin.doggiesnewvehicle.core.DnvTurretDefinition;
import com.telrelin.doggiesnewvehicle.core.DnvTurretExecutionPort;
import com.telrelin.doggiesnewvehicle.core.DnvTurretTargetMemory;
import com.telrelin.doggiesnewvehicle.core.DnvWeaponFireGate;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class DnvJingzheTurretExecution {
    /**
     * Each of the five station keys maps to the single weapon "lightning". ModulePort builds its
     * station name with the same "scroll_" prefix, so the ownership check in tryFire asks about
     * exactly these keys.
     */
    public static final DnvTurretDefinition DEFINITION = DnvTurretDefinition.entityEffect(
            "doggievehicle:jingzhe_turret",
            "doggiesnewvehicle:jingzhe",
            Map.of(
                    "scroll_0", Set.of("lightning"),
                    "scroll_1", Set.of("lightning"),
                    "scroll_2", Set.of("lightning"),
                    "scroll_3", Set.of("lightning"),
                    "scroll_4", Set.of("lightning")
            )
    );

    private final AutoAimableEntity vehicle;
    private final DnvTurretExecutionPort.EffectHooks<Entity> hooks;
    /**
     * There is one port per station, so the length matches the five scroll keys. module(index)
     * throws ArrayIndexOutOfBoundsException for an index outside 0..4.
     */
    private final ModulePort[] ports = new ModulePort[5];
    private final DnvIntrinsicCoreRegistry profiles = new DnvIntrinsicCoreRegistry();
    private DnvIntrinsicCoreRegistry.InstalledCore installed;
    private SeekInfo profileSeek;
    private double minRange;
    private double maxRange;
    /**
     * profileRevision is pre-incremented for each profile built. controlRevision goes up on every
     * outer invalidate. Frames carry both values and turn stale when either one moves.
     */
    private long profileRevision;
    private long controlRevision = 1L;
    /**
     * It starts at -1, so a first inspect at tick 0 or later does not count as time going
     * backwards.
     */
    private long lastObservedTick = -1L;
    /**
     * This is true only while hooks.release runs. During that time factsReason reports
     * RELEASE_IN_PROGRESS on every port.
     */
    private boolean executing;

    public DnvJingzheTurretExecution(
            AutoAimableEntity vehicle,
            DnvTurretExecutionPort.EffectHooks<Entity> hooks
    ) {
        this.vehicle = Objects.requireNonNull(vehicle);
        this.hooks = Objects.requireNonNull(hooks);
        for (int module = 0; module < ports.length; module++) {
            ports[module] = new ModulePort(module);
        }
    }

    public DnvTurretExecutionPort module(int index) {
        return ports[index];
    }

    /**
     * Bumping controlRevision makes every frame already handed out fail current(). Clearing each
     * port also drops its aim, so a new inspect and applyAim are needed before firing.
     */
    public void invalidate() {
        controlRevision += 1L;
        for (ModulePort port : ports) {
            port.invalidate();
        }
    }

    public boolean allowsTargetRelation(Entity target, boolean nativeEligible) {
        return DnvCombatPolicyRuntime.allowsNativeOrActiveAssignment(
                vehicle,
                target,
                nativeEligible
        );
    }

    public boolean isPvpProtected(Entity target) {
        return DnvCombatPolicyRuntime.isPvpProtected(target);
    }

    public DnvTurretTargetMemory.Configuration targetingContext() {
        // The profile is refreshed first, so the configuration matches the current seek ranges.
        // active is false when no profile could be installed.
        refreshProfile();
        return new DnvTurretTargetMemory.Configuration(
                installed != null && installed.active(profiles),
                profileRevision,
                controlRevision
        );
    }

    public DnvTurretTargetMemory.CommandObservation<Entity> targetCommand() {
        DnvCombatCoordinator.TargetCommand command =
                DnvCombatCoordinator.targetCommand(vehicle);
        // A present target means ACTIVE whatever the lease. No target and no live lease means
        // NONE. A live lease without a target falls to its loss behaviour, so for example
        // HOLD_LAST_TARGET gives HOLD.
        DnvTurretTargetMemory.CommandMode mode;
        if (command.target().isPresent()) {
            mode = DnvTurretTargetMemory.CommandMode.ACTIVE;
        } else if (!command.liveLease()) {
            mode = DnvTurretTargetMemory.CommandMode.NONE;
        } else {
            mode = switch (command.lossBehavior()) {
                case NATIVE_FALLBACK ->
                        DnvTurretTargetMemory.CommandMode.NONE;
                case HOLD_LAST_TARGET ->
                        DnvTurretTargetMemory.CommandMode.HOLD;
                case DISABLE ->
                        DnvTurretTargetMemory.CommandMode.DISABLE;
            };
        }
        return new DnvTurretTargetMemory.CommandObservation<>(
                command.target(),
                command.revision(),
                command.validUntilTick(),
                command.explicitDesignation(),
                mode,
                command.reason()
        );
    }

    private void refreshProfile() {
        SeekInfo seek = vehicle.data().compute().getSeekInfo();
        // The fast path needs the very same SeekInfo instance (a reference comparison), an
        // installed profile and unchanged numeric ranges.
        if (seek == profileSeek && installed != null && rangesMatch(seek)) {
            return;
        }

        // Any change drops the installed profile and invalidates all frames before a rebuild is
        // attempted.
        invalidate();
        installed = null;
        profileSeek = seek;
        if (seek == null) {
            return;
        }
        minRange = seek.getMinSeekRange();
        maxRange = seek.getMaxSeekRange();
        // Example: min 0 and max 64 pass. Min 32 with max 32, or a NaN max, leaves installed null,
        // and factsReason then reports PROFILE_CHANGED.
        if (!Double.isFinite(minRange)
                || !Double.isFinite(maxRange)
                || minRange < 0.0
                || maxRange <= minRange) {
            return;
        }
        DnvIntrinsicCoreRegistry.Profile profile = DEFINITION.profile(
                ++profileRevision,
                minRange,
                maxRange
        );
        if (profiles.publish(profile).accepted()) {
            // An empty install result right after an accepted publish throws
            // NoSuchElementException out of refreshProfile.
            installed = profiles.install(profile.profileId()).orElseThrow();
        }
    }

    /**
     * Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, unlike ==.
     */
    private boolean rangesMatch(SeekInfo seek) {
        return seek != null
                && Double.compare(minRange, seek.getMinSeekRange()) == 0
                && Double.compare(maxRange, seek.getMaxSeekRange()) == 0;
    }

    /**
     * Holds per-station state. inspect snapshots the level, owner, provider stamp, target and
     * effect state, and factsReason later compares these against live values.
     */
    private final class ModulePort implements DnvTurretExecutionPort {
        private final int module;
        private final String station;
        private Frame issued;
        private Object frameLevel;
        private Object frameProvider;
        private Entity frameOwner;
        private Entity frameTarget;
        private EffectState frameState;
        private boolean aimed;

        private ModulePort(int module) {
            this.module = module;
            this.station = "scroll_" + module;
        }

        @Override
        public Frame inspect(UUID directTarget) {
            long now = vehicle.level().getGameTime();
            // Game time going backwards means every outstanding frame is stale.
            if (now < lastObservedTick) {
                DnvJingzheTurretExecution.this.invalidate();
            }
            lastObservedTick = now;
            refreshProfile();
            frameLevel = vehicle.level();
            frameOwner = vehicle.getOwner();
            frameProvider = DnvCombatCoordinator.executionStamp(vehicle);
            // The target is resolved only on a server level. A null UUID, a client level or an
            // unknown entity leaves frameTarget null, which factsReason reports as TARGET_INVALID.
            frameTarget = directTarget != null
                    && frameLevel instanceof ServerLevel level
                    ? level.getEntity(directTarget)
                    : null;
            frameState = hooks.state(module);
            aimed = false;
            // Live failures take precedence. Otherwise the first failing readiness check names the
            // reason, so ammo empty while cooling down reports OUT_OF_AMMO.
            String reason = liveReason();
            var ready = frameState.readiness();
            if (reason == null) {
                reason = !ready.ammoAvailable()
                        ? "OUT_OF_AMMO"
                        : !ready.cooldownReady()
                        ? "COOLDOWN"
                        : !ready.baseReady()
                        ? "WEAPON_NOT_READY"
                        : "READY";
            }
            // The frame is issued even when the reason is not READY. Only this exact object passes
            // current() until the next inspect or invalidate.
            issued = new Frame(
                    vehicle.getUUID(),
                    vehicle.level().dimension().location().toString(),
                    DEFINITION.profileId(),
                    profileRevision,
                    controlRevision,
                    now,
                    station,
                    "lightning",
                    directTarget,
                    ready,
                    reason,
                    Optional.empty()
            );
            return issued;
        }

        @Override
        public Result applyAim(Frame frame, DnvProjectilePreflight.Point effectDirection) {
            String reason = frameReason(frame);
            if (reason != null) {
                return Result.rejected(reason);
            }
            // The lightning effect only accepts a straight-down drop onto the target.
            if (effectDirection == null
                    || effectDirection.x() != 0.0
                    || effectDirection.y() != -1.0
                    || effectDirection.z() != 0.0) {
                return Result.rejected("INVALID_EFFECT_DIRECTION");
            }
            // pathClear runs hook code, so the frame is validated again afterwards.
            if (!hooks.pathClear(frameTarget)) {
                return Result.rejected("FIRING_CORRIDOR_BLOCKED");
            }
            reason = frameReason(frame);
            if (reason != null) {
                return Result.rejected(reason);
            }
            // Only this line sets aimed, and only after the direction and corridor checks pass on
            // a still-current frame.
            aimed = true;
            return new Result(true, "VERTICAL_DROP_LOCKED");
        }

        @Override
        public Result tryFire(Frame frame) {
            String reason = frameReason(frame);
            if (reason != null) {
                return Result.rejected(reason);
            }
            if (!aimed) {
                return Result.rejected("NOT_ALIGNED");
            }

            Entity target = frameTarget;
            // Both fireAuthorized and pathClear call out of this class, and each is followed by a
            // fresh frameReason check before its result is used.
            boolean authorized = DnvCombatCoordinator.fireAuthorized(
                    vehicle,
                    target,
                    station,
                    "lightning",
                    frame.tick()
            );
            reason = frameReason(frame);
            if (reason != null) {
                return Result.rejected(reason);
            }
            boolean firingPath = hooks.pathClear(target);
            reason = frameReason(frame);
            if (reason != null) {
                return Result.rejected(reason);
            }

            EffectState effectState = hooks.state(module);
            var ready = effectState.readiness();
            // The gate takes three constant true flags, the station ownership check and live
            // readiness. When it refuses, the name of its reason enum becomes the rejection.
            DnvWeaponFireGate.Decision decision = DnvWeaponFireGate.evaluate(
                    new DnvWeaponFireGate.Request(
                            true,
                            DEFINITION.owns(station, "lightning"),
                            true,
                            ready.authorityValid(),
                            authorized,
                            firingPath,
                            aimed,
                            ready.cooldownReady(),
                            ready.ammoAvailable()
                    )
            );
            if (!decision.allowed()) {
                return Result.rejected(decision.reason().name());
            }
            // Base readiness is checked separately from the gate. It is the same fact inspect
            // reported as WEAPON_NOT_READY.
            if (!ready.baseReady()) {
                return Result.rejected("WEAPON_NOT_READY");
            }

            // The frame and aim are cleared before release, so this frame cannot fire twice even
            // if release throws. The finally block always ends the executing state and invalidates
            // every port.
            issued = null;
            aimed = false;
            executing = true;
            try {
                return hooks.release(module, target)
                        ? new Result(true, "RELEASED")
                        : Result.rejected("EFFECT_REJECTED");
            } finally {
                executing = false;
                DnvJingzheTurretExecution.this.invalidate();
            }
        }

        /**
         * Currency is checked before and after liveReason because its hooks may have invalidated
         * the frame.
         */
        private String frameReason(Frame frame) {
            if (!current(frame)) {
                return "STALE_FRAME";
            }
            String reason = liveReason();
            if (reason != null) {
                return reason;
            }
            return current(frame) ? null : "STALE_FRAME";
        }

        /**
         * The frame must be the issued object, on the same level and the same game tick. A frame
         * from the previous tick is stale even if nothing else changed.
         */
        private boolean current(Frame frame) {
            return frame != null
                    && frame == issued
                    && frameLevel == vehicle.level()
                    && frame.tick() == vehicle.level().getGameTime()
                    && frame.controlRevision() == controlRevision
                    && frame.profileRevision() == profileRevision
                    && frame.dimension().equals(
                    vehicle.level().dimension().location().toString()
            );
        }

        private String liveReason() {
            String reason = factsReason();
            if (reason != null) {
                return reason;
            }
            if (!hooks.targetAllowed(frameTarget)) {
                return "TARGET_INVALID";
            }
            // The hook may have changed state, so the facts are checked again.
            return factsReason();
        }

        /**
         * Checks run in this order: release, source, profile, authority, provider, target, module.
         * The first failure is returned.
         */
        private String factsReason() {
            if (executing) {
                return "RELEASE_IN_PROGRESS";
            }
            // The source must be the live, registered instance of the Jingzhe entity type on the
            // server level captured at inspect.
            if (!(vehicle.level() instanceof ServerLevel level)
                    || frameLevel != level
                    || vehicle.isRemoved()
                    || vehicle.isWreck()
                    || vehicle.getHealth() <= 0.0F
                    || level.getEntity(vehicle.getUUID()) != vehicle
                    || !DEFINITION.entityType().equals(
                    BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()).toString()
            )) {
                return "SOURCE_UNAVAILABLE";
            }
            if (installed == null
                    || !installed.active(profiles)
                    || profileSeek != vehicle.data().compute().getSeekInfo()
                    || !rangesMatch(profileSeek)) {
                return "PROFILE_CHANGED";
            }
            // Any passenger, or an owner different from the one captured, denies authority, so the
            // station acts only when unmanned.
            if (vehicle.getFirstPassenger() != null
                    || frameOwner != vehicle.getOwner()
                    || !hooks.active()) {
                return "AUTHORITY_DENIED";
            }
            // Objects.equals lets a null stamp match a null snapshot.
            if (!Objects.equals(
                    frameProvider,
                    DnvCombatCoordinator.executionStamp(vehicle)
            )) {
                return "PROVIDER_CHANGED";
            }
            if (frameTarget == null
                    || frameTarget.isRemoved()
                    || !frameTarget.isAlive()
                    || frameTarget.level() != level
                    || level.getEntity(frameTarget.getUUID()) != frameTarget
                    || isPvpProtected(frameTarget)
                    || !hooks.targetStillValid(frameTarget)) {
                return "TARGET_INVALID";
            }
            EffectState current = hooks.state(module);
            // The effect state must equal the snapshot, and the snapshot's targetId must be the
            // target's UUID string.
            if (!frameState.equals(current)
                    || !frameTarget.getStringUUID().equals(
                    frameState.targetId()
            )) {
                return "MODULE_CHANGED";
            }
            return null;
        }

        @Override
        public void invalidate() {
            issued = null;
            aimed = false;
        }

        @Override
        public boolean pending() {
            return executing;
        }
    }
}
