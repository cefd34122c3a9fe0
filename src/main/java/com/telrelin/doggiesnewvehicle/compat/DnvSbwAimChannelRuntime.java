/*
 * Tracks, per shared aim channel of an SBW vehicle, whether the AI crew may steer it, and writes
 * or clears the vehicle's synced AI target fields to match. configure builds one channel state per
 * aim channel id and one binding per station, marking channels invalid on conflicts. Each tick,
 * beginTick picks the selected station for each channel, observes players in the channel's shared
 * seats and stores the authority's decision. apply then aims only while that station, revision and
 * tick stay authorized. Targets written by apply are cleared whenever AI loses ownership, aiming
 * fails or the runtime is disarmed, and vehicle errors mark the channel invalid instead of
 * propagating.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewController;
import com.telrelin.doggiesnewvehicle.core.DnvPhysicalAimChannelAuthority;
import com.telrelin.doggiesnewvehicle.core.DnvPlatformWeaponAccess;
import com.telrelin.doggiesnewvehicle.core.DnvProjectilePreflight;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime state for SBW shared aim channels: per-tick ownership of each
 * channel and clearing of the synced AI target fields it wrote.
 */
final class DnvSbwAimChannelRuntime {
    /**
     * Mouse speed above 1e-4 on either axis counts as manual aiming, so tiny drift does not.
     */
    static final float MANUAL_MOUSE_EPSILON = 1.0E-4F;

    enum AimChannel { TURRET, PASSENGER_WEAPON, NATIVE_SEAT }

    /**
     * All references are non-null, seatIndex is at least 0 and sharedWith is stored as an
     * immutable copy.
     */
    record ActuatorBinding(String stationId, int seatIndex, AimChannel aimChannel, String aimChannelId,
            Set<String> sharedWith) {
        ActuatorBinding {
            Objects.requireNonNull(stationId, "stationId");
            Objects.requireNonNull(aimChannel, "aimChannel");
            Objects.requireNonNull(aimChannelId, "aimChannelId");
            sharedWith = Set.copyOf(Objects.requireNonNull(sharedWith, "sharedWith"));
            if (seatIndex < 0) {
                throw new IllegalArgumentException("seatIndex must not be negative");
            }
        }
    }

    /**
     * Angles are NaN when the channel is unknown or reading the pose failed.
     */
    record ChannelSnapshot(String channelId, DnvPhysicalAimChannelAuthority.Owner owner,
            DnvPhysicalAimChannelAuthority.Reason reason, boolean selectedStation, float actualYaw, float actualPitch) {}

    record Angles(float yaw, float pitch) {}
    record ApplyResult(boolean applied, DnvPhysicalAimChannelAuthority.Owner owner,
            DnvPhysicalAimChannelAuthority.Reason reason) {}

    private final VehicleEntity vehicle;
    private final DnvPlatformWeaponAccess platformAccess;
    /**
     * Insertion-ordered, but station selection does not depend on this order because it takes the
     * smallest station id.
     */
    private final Map<String, ChannelState> channels = new LinkedHashMap<>();
    private final Map<String, StationBinding> stations = new LinkedHashMap<>();

    DnvSbwAimChannelRuntime(VehicleEntity vehicle, DnvPlatformWeaponAccess platformAccess) {
        this.vehicle = Objects.requireNonNull(vehicle, "vehicle");
        this.platformAccess = Objects.requireNonNull(platformAccess, "platformAccess");
    }

    /**
     * Calls clear first, which disarms old channels and wipes any target fields they wrote. Two
     * actuators sharing a channel id but differing in kind or sharedWith invalidate that channel.
     * A repeated station id keeps its first binding and invalidates the later actuator's channel.
     */
    void configure(List<ActuatorBinding> actuators) {
        clear();
        for (ActuatorBinding actuator : actuators) {
            ChannelState channel = channels.computeIfAbsent(actuator.aimChannelId(),
                    ignored -> new ChannelState(actuator.aimChannelId(), actuator.aimChannel(), actuator.sharedWith()));
            if (channel.aimChannel != actuator.aimChannel() || !channel.sharedWith.equals(actuator.sharedWith())) {
                channel.valid = false;
            }
            if (stations.putIfAbsent(actuator.stationId(),
                    new StationBinding(actuator.aimChannelId(), actuator.seatIndex())) != null) {
                channel.valid = false;
            }
        }
        // Runs after the loop so that stations listed later still count; every shared domain must
        // be "driver" or a configured station id.
        for (ChannelState channel : channels.values()) {
            channel.valid &= channel.sharedWith.stream().allMatch(this::knownDomain);
        }
    }

    /**
     * Stamps issuedGameTime, which apply and revalidate pass to the authority. For each channel,
     * the selected station is the lexically smallest station bound to it that requested AI; if
     * both "gunner_b" and "gunner_a" request it, "gunner_a" wins. If none request it, the
     * selection is null.
     */
    void beginTick(Map<String, Boolean> aiRequests, long gameTime) {
        Objects.requireNonNull(aiRequests, "aiRequests");
        for (ChannelState channel : channels.values()) {
            channel.issuedGameTime = gameTime;
            channel.selectedStation = stations.entrySet().stream()
                    .filter(entry -> entry.getValue().channelId.equals(channel.channelId))
                    .map(Map.Entry::getKey)
                    .filter(stationId -> aiRequests.getOrDefault(stationId, false))
                    .min(String::compareTo)
                    .orElse(null);
            observe(channel, gameTime);
            // Any decision other than AI ownership removes a target this runtime wrote earlier.
            if (channel.decision.owner() != DnvPhysicalAimChannelAuthority.Owner.AI) {
                clearSyncedTarget(channel);
            }
        }
    }

    /**
     * Aims the channel at the desired point when the station is the selected
     * one, the logical revisions match and the channel authority accepts the
     * AI command for this tick.
     */
    ApplyResult apply(String stationId, String aimChannelId, String weaponName, Vec3 desired, UUID targetId,
            DnvVehicleCrewController.RuntimeRevision expectedLogicalRevision,
            DnvVehicleCrewController.RuntimeRevision currentLogicalRevision, long currentGameTime) {
        Objects.requireNonNull(stationId, "stationId");
        Objects.requireNonNull(aimChannelId, "aimChannelId");
        Objects.requireNonNull(desired, "desired");
        ChannelState channel = channels.get(aimChannelId);
        // Rejects unknown channels, stations that are not selected, mismatched logical revisions
        // and ticks the authority refuses; a null channel yields NONE with CHANNEL_INVALID.
        if (channel == null || !stationId.equals(channel.selectedStation)
                || !Objects.equals(expectedLogicalRevision, currentLogicalRevision)
                || !channel.authority.authorizeAiCommand(channel.decision.revision(),
                channel.issuedGameTime, currentGameTime)) {
            return result(channel, false);
        }
        try {
            // Native seats are observed again, since manual input may have changed since
            // beginTick. They aim at most once per game tick through platform access, and no
            // synced target field is written for them.
            if (channel.aimChannel == AimChannel.NATIVE_SEAT) {
                observe(channel, currentGameTime);
                if (channel.authority.authorizeAiCommand(channel.decision.revision(),
                        channel.issuedGameTime, currentGameTime) && platformAccess.applies(weaponName)
                        && channel.lastAdaptedAimGameTime != currentGameTime
                        && platformAccess.aim(weaponName, new DnvProjectilePreflight.Point(
                        desired.x, desired.y, desired.z))) {
                    channel.lastAdaptedAimGameTime = currentGameTime;
                    return result(channel, true);
                }
                // Native seats have no fallback actuator.
                return result(channel, false);
            }
            // Turrets use the vehicle's own auto-aim, and a null target is written as an empty
            // string.
            if (channel.aimChannel == AimChannel.TURRET) {
                vehicle.turretAutoAimFromVector(desired);
                vehicle.setAiTurretTargetUUID(targetId == null ? "" : targetId.toString());
            } else {
                // When platform access handles the weapon, the channel is observed again and
                // adapted aiming is limited to once per tick. Otherwise the vehicle's passenger
                // auto-aim is used.
                if (platformAccess.applies(weaponName)) {
                    observe(channel, currentGameTime);
                    if (!channel.authority.authorizeAiCommand(channel.decision.revision(),
                            channel.issuedGameTime, currentGameTime)) {
                        clearSyncedTarget(channel);
                        return result(channel, false);
                    }
                    if (channel.lastAdaptedAimGameTime == currentGameTime || !platformAccess.aim(weaponName,
                            new DnvProjectilePreflight.Point(desired.x, desired.y, desired.z))) {
                        return result(channel, false);
                    }
                    channel.lastAdaptedAimGameTime = currentGameTime;
                } else {
                    vehicle.passengerWeaponAutoAimFormVector(desired);
                }
                vehicle.setAiPassengerWeaponTargetUUID(targetId == null ? "" : targetId.toString());
            }
            // Marks the field as written so clearSyncedTarget later knows it must reset it.
            channel.wroteSyncedTarget = true;
            return result(channel, true);
        } catch (RuntimeException | LinkageError exception) {
            channel.valid = false;
            channel.decision = channel.authority.observe(new DnvPhysicalAimChannelAuthority.Observation(currentGameTime,
                    loaded(), false, false, Optional.empty(), true, false, false));
            clearSyncedTarget(channel);
            return result(channel, false);
        }
    }

    /**
     * An unknown channel reports NONE with CHANNEL_INVALID and NaN angles.
     */
    ChannelSnapshot snapshot(String stationId, String aimChannelId) {
        ChannelState channel = channels.get(aimChannelId);
        if (channel == null) {
            return new ChannelSnapshot(aimChannelId, DnvPhysicalAimChannelAuthority.Owner.NONE,
                    DnvPhysicalAimChannelAuthority.Reason.CHANNEL_INVALID, false, Float.NaN, Float.NaN);
        }
        Angles actual = safeAngles(channel);
        return new ChannelSnapshot(channel.channelId, channel.decision.owner(), channel.decision.reason(),
                stationId.equals(channel.selectedStation), actual.yaw, actual.pitch);
    }

    void clear() {
        disarm();
        channels.clear();
        stations.clear();
    }

    long revision(String channelId) {
        ChannelState channel = channels.get(channelId);
        // -1 marks an unknown channel.
        return channel == null ? -1L : channel.decision.revision();
    }

    /**
     * Observes again at now and checks that the caller's revision is still authorized for the
     * selected station.
     */
    boolean revalidate(String stationId, String channelId, long expectedRevision, long now) {
        ChannelState channel = channels.get(channelId);
        if (channel == null || !stationId.equals(channel.selectedStation)) {
            return false;
        }
        observe(channel, now);
        return channel.authority.authorizeAiCommand(expectedRevision, channel.issuedGameTime, now);
    }

    /**
     * Resets each authority, its selection and its tick stamps but keeps the configuration; the
     * aim stamp returns to Long.MIN_VALUE so the next tick can aim again.
     */
    void disarm() {
        for (ChannelState channel : channels.values()) {
            clearSyncedTarget(channel);
            channel.authority.clear();
            channel.decision = channel.authority.snapshot();
            channel.selectedStation = null;
            channel.issuedGameTime = 0L;
            channel.lastAdaptedAimGameTime = Long.MIN_VALUE;
        }
    }

    static boolean manualAimActive(float mouseX, float mouseY) {
        return Math.abs(mouseX) > MANUAL_MOUSE_EPSILON || Math.abs(mouseY) > MANUAL_MOUSE_EPSILON;
    }

    /**
     * With two or more distinct players, the first by UUID is reported as the manual player and
     * the reading is marked unreliable without reading inputs. With exactly one, the vehicle's
     * mouse speed and fire input are read. On an exception the channel turns invalid, but a
     * decision is still recorded.
     */
    private void observe(ChannelState channel, long gameTime) {
        Optional<UUID> manualPlayer = Optional.empty();
        boolean reliable = true;
        boolean manualAim = false;
        boolean manualFire = false;
        try {
            List<ServerPlayer> participants = manualParticipants(channel.sharedWith);
            if (participants.size() > 1) {
                manualPlayer = Optional.of(participants.get(0).getUUID());
                reliable = false;
            } else if (participants.size() == 1) {
                manualPlayer = Optional.of(participants.get(0).getUUID());
                manualAim = manualAimActive(vehicle.getMouseMoveSpeedX(), vehicle.getMouseMoveSpeedY());
                manualFire = vehicle.fireInputDown();
            }
        } catch (RuntimeException | LinkageError exception) {
            channel.valid = false;
        }
        channel.decision = channel.authority.observe(new DnvPhysicalAimChannelAuthority.Observation(
                gameTime, loaded(), channel.valid, channel.selectedStation != null, manualPlayer, reliable,
                manualAim, manualFire));
    }

    private List<ServerPlayer> manualParticipants(Set<String> domains) {
        // Keyed by UUID so one player in two shared seats counts once; sorting by UUID makes the
        // chosen player deterministic.
        Map<UUID, ServerPlayer> unique = new LinkedHashMap<>();
        for (String domain : domains) {
            // "driver" is seat 0; any other domain uses its station's seat index. An unknown
            // domain throws here, and observe catches that.
            Entity occupant = "driver".equals(domain)
                    ? vehicle.getNthEntity(0)
                    : vehicle.getNthEntity(stations.get(domain).seatIndex);
            if (occupant instanceof ServerPlayer player) {
                unique.put(player.getUUID(), player);
            }
        }
        List<ServerPlayer> ordered = new ArrayList<>(unique.values());
        ordered.sort(Comparator.comparing(Entity::getUUID));
        return ordered;
    }

    private boolean knownDomain(String domain) {
        return "driver".equals(domain) || stations.containsKey(domain);
    }

    private boolean loaded() {
        // Loaded only on a server level and while the vehicle is not removed.
        return vehicle.level() instanceof ServerLevel && !vehicle.isRemoved();
    }

    private Angles safeAngles(ChannelState channel) {
        try {
            if (channel.aimChannel == AimChannel.NATIVE_SEAT) {
                // Uses the first station bound to the channel. With no such station orElseThrow
                // fails and NaN angles are returned. The pose's x is pitch and its y is yaw.
                StationBinding station = stations.values().stream()
                        .filter(s -> s.channelId.equals(channel.channelId)).findFirst().orElseThrow();
                DnvProjectilePreflight.Point pose = platformAccess.angles(station.seatIndex);
                return new Angles((float) pose.y(), (float) pose.x());
            }
            return angles(channel.aimChannel);
        } catch (RuntimeException | LinkageError exception) {
            return new Angles(Float.NaN, Float.NaN);
        }
    }

    private Angles angles(AimChannel channel) {
        // Every non-turret channel reads the gun angles.
        return channel == AimChannel.TURRET
                ? new Angles(vehicle.getTurretYRot(), vehicle.getTurretXRot())
                : new Angles(vehicle.getGunYRot(), vehicle.getGunXRot());
    }

    private void clearSyncedTarget(ChannelState channel) {
        // Only target fields this runtime wrote are reset, so targets set elsewhere are left
        // alone.
        if (!channel.wroteSyncedTarget) {
            return;
        }
        try {
            if (channel.aimChannel == AimChannel.TURRET) {
                vehicle.setAiTurretTargetUUID("");
            } else {
                vehicle.setAiPassengerWeaponTargetUUID("");
            }
        } catch (RuntimeException | LinkageError exception) {
            channel.valid = false;
        }
        // The flag is reset even if clearing threw, so a failed clear is not retried.
        channel.wroteSyncedTarget = false;
    }

    private static ApplyResult result(ChannelState channel, boolean applied) {
        if (channel == null) {
            return new ApplyResult(false, DnvPhysicalAimChannelAuthority.Owner.NONE,
                    DnvPhysicalAimChannelAuthority.Reason.CHANNEL_INVALID);
        }
        return new ApplyResult(applied, channel.decision.owner(), channel.decision.reason());
    }

    private record StationBinding(String channelId, int seatIndex) {}

    private static final class ChannelState {
        private final String channelId;
        private final AimChannel aimChannel;
        private final Set<String> sharedWith;
        private final DnvPhysicalAimChannelAuthority authority;
        private boolean valid = true;
        private String selectedStation;
        private long issuedGameTime;
        private DnvPhysicalAimChannelAuthority.Decision decision;
        private boolean wroteSyncedTarget;
        /**
         * Long.MIN_VALUE never equals a real game time, so the first aim in any tick passes the
         * once-per-tick check.
         */
        private long lastAdaptedAimGameTime = Long.MIN_VALUE;

        private ChannelState(String channelId, AimChannel aimChannel, Set<String> sharedWith) {
            this.channelId = Objects.requireNonNull(channelId, "channelId");
            this.aimChannel = Objects.requireNonNull(aimChannel, "aimChannel");
            // Copied into an immutable set.
            this.sharedWith = Set.copyOf(new LinkedHashSet<>(sharedWith));
            // Each channel has its own authority, so revisions and decisions are tracked per
            // channel.
            this.authority = new DnvPhysicalAimChannelAuthority(channelId);
            this.decision = authority.snapshot();
        }
    }
}
