/*
 * Validates a vehicle's SBW seat layout against an allowlist entry and, when every check passes,
 * builds a crew profile template and one actuator description per AI station. inspect reads the
 * live entity into a VehicleLayout snapshot and passes it to inspectLayout. Apart from retired
 * types, which are rejected at once, inspectLayout gathers every issue it finds before deciding. A
 * CRC32 fingerprint over the type id, both controller indices and each seat's index and weapons
 * must equal the allowlisted value. A weapon seat becomes an AI station only if it is an SBW
 * controller seat and is allowlisted; resolveFlightActuator returns empty in every case, so flight
 * always stays manual or player driven.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewProfile;
import com.telrelin.doggiesnewvehicle.core.DnvControlAuthority;
import com.telrelin.doggiesnewvehicle.core.DnvStationEngagementCore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Conservative SBW adapter: it accepts only allowlisted layouts and exact identities. */
public final class DnvSbwVehicleCrewAdapter {

    /**
     * Upper bound on weapons in one weapon seat; any seat above it adds
     * TOO_MANY_WEAPONS_IN_STATION, which rejects the whole layout.
     */
    public static final int MAX_WEAPONS_PER_STATION = 8;

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private DnvSbwVehicleCrewAdapter() {
    }

    /** Reads the vehicle's registered type and seat layout, then validates it against the allowlist. */
    public static Inspection inspect(VehicleEntity vehicle, AllowlistEntry allowlist) {
        Objects.requireNonNull(vehicle, "vehicle");
        Objects.requireNonNull(allowlist, "allowlist");
        try {
            // The registry id is used both for the retired-type check and, through the snapshot,
            // for the allowlist comparison.
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType());
            if (key == null) {
                // No layout exists yet at this point, so these early rejections report a
                // fingerprint of 0.
                return Inspection.rejected(0L, IssueCode.UNREGISTERED_VEHICLE_TYPE);
            }
            // Retired types are rejected before any seat is read, so their layouts are never
            // fingerprinted.
            if (retiredCarrier(key.toString())) {
                return Inspection.rejected(0L, IssueCode.RETIRED_VEHICLE_TYPE);
            }
            List<SeatLayout> seats = new ArrayList<>();
            List<SeatInfo> info = vehicle.computed().seats();
            // List position becomes the seat index. A null SeatInfo still takes its index, as a
            // weapon-less seat with the default full envelope, so later indices stay aligned with
            // SBW's seat order.
            for (int index = 0; index < info.size(); index++) {
                SeatInfo seat = info.get(index);
                // SeatLayout throws IllegalArgumentException on non-finite or inverted pitch
                // geometry. Because that is a RuntimeException, the catch below reports it as
                // SBW_API_UNAVAILABLE.
                seats.add(seat == null ? new SeatLayout(index, List.of())
                        : new SeatLayout(index, seat.weapons(),
                        seat.getPosition().x, seat.getPosition().y, seat.getPosition().z,
                        seat.getOrientation(), seat.getMinYaw(), seat.getMaxYaw(),
                        seat.getMinPitch(), seat.getMaxPitch()));
            }
            return inspectLayout(new VehicleLayout(key.toString(),
                    vehicle.getTurretControllerIndex(), vehicle.getPassengerWeaponStationControllerIndex(),
                    seats), allowlist);
        } catch (RuntimeException | LinkageError error) {
            return Inspection.rejected(0L, IssueCode.SBW_API_UNAVAILABLE);
        }
    }

    /** Pure validator for callers supplying a previously read layout snapshot. */
    public static Inspection inspectLayout(VehicleLayout layout, AllowlistEntry allowlist) {
        Objects.requireNonNull(layout, "layout");
        Objects.requireNonNull(allowlist, "allowlist");
        // Checked again here because callers may pass a snapshot directly without going through
        // inspect.
        if (retiredCarrier(layout.vehicleTypeId())) {
            return Inspection.rejected(0L, IssueCode.RETIRED_VEHICLE_TYPE);
        }
        // Later checks append to this list rather than returning, so one rejected Inspection
        // carries every problem found.
        List<IssueCode> issues = new ArrayList<>();
        if (!allowlist.vehicleTypeId().equals(layout.vehicleTypeId())) {
            issues.add(IssueCode.WRONG_VEHICLE_TYPE);
        }
        // The first seat seen for an index wins; a repeat is flagged and left out of seatByIndex.
        // The LinkedHashMap keeps stations in snapshot order.
        Map<Integer, SeatLayout> seatByIndex = new LinkedHashMap<>();
        for (SeatLayout seat : layout.seats()) {
            if (seat == null || seat.seatIndex() < 0) {
                issues.add(IssueCode.INVALID_SEAT);
            } else if (seatByIndex.putIfAbsent(seat.seatIndex(), seat) != null) {
                issues.add(IssueCode.DUPLICATE_SEAT);
            }
        }
        // The fingerprint is computed from the raw layout, including any duplicate seats, not from
        // the deduplicated map.
        long fingerprint = fingerprint(layout);
        if (fingerprint != allowlist.expectedLayoutFingerprint()) {
            issues.add(IssueCode.LAYOUT_CHANGED);
        }
        // Seats without weapons never become stations and never count toward the limits below.
        List<SeatLayout> weaponSeats = seatByIndex.values().stream()
                .filter(seat -> !seat.weapons().isEmpty()).toList();
        // This is the same limit of 32 that AllowlistEntry applies to station policies.
        if (weaponSeats.size() > 32) {
            issues.add(IssueCode.TOO_MANY_WEAPON_STATIONS);
        }
        if (weaponSeats.stream().anyMatch(seat -> seat.weapons().size() > MAX_WEAPONS_PER_STATION)) {
            issues.add(IssueCode.TOO_MANY_WEAPONS_IN_STATION);
        }
        Set<String> knownStationIds = new LinkedHashSet<>();
        Set<String> upstreamControllerStationIds = new LinkedHashSet<>();
        for (SeatLayout seat : weaponSeats) {
            // Station ids come only from the seat index, e.g. seat 3 becomes "seat_3".
            String stationId = stationId(seat.seatIndex());
            knownStationIds.add(stationId);
            // A seat is an upstream controller when its index equals either the turret or the
            // passenger weapon controller index reported by SBW.
            if (seat.seatIndex() == layout.turretControllerIndex()
                    || seat.seatIndex() == layout.passengerWeaponControllerIndex()) {
                upstreamControllerStationIds.add(stationId);
            }
        }
        // The controller check runs only when every AI id names a real weapon seat, so an unknown
        // id reports UNKNOWN_AI_STATION alone. An empty aiStationIds set passes both checks.
        if (!knownStationIds.containsAll(allowlist.aiStationIds())) {
            issues.add(IssueCode.UNKNOWN_AI_STATION);
        } else if (!upstreamControllerStationIds.containsAll(allowlist.aiStationIds())) {
            issues.add(IssueCode.AI_STATION_NOT_UPSTREAM_CONTROLLER);
        }
        // Custom aim channels and policies may be attached only to stations listed as AI stations.
        if (!allowlist.aiStationIds().containsAll(allowlist.aimChannels().keySet())) {
            issues.add(IssueCode.UNKNOWN_AIM_CHANNEL_STATION);
        }
        if (!allowlist.aiStationIds().containsAll(allowlist.stationPolicies().keySet())) {
            issues.add(IssueCode.UNKNOWN_POLICY_STATION);
        }
        // Each explicit binding must include its own station in sharedWith. StationActuator's
        // constructor would throw on such a binding later.
        if (allowlist.aimChannels().entrySet().stream()
                .anyMatch(entry -> !entry.getValue().sharedWith().contains(entry.getKey()))) {
            issues.add(IssueCode.INVALID_AIM_CHANNEL_BINDING);
        }
        Optional<FlightActuator> flightActuator = resolveFlightActuator(allowlist);
        // resolveFlightActuator always returns empty, so any non-blank flightActuatorId produces
        // this issue.
        if (!allowlist.flightActuatorId().isEmpty() && flightActuator.isEmpty()) {
            issues.add(IssueCode.UNKNOWN_OR_MISMATCHED_FLIGHT_ACTUATOR);
        }
        // The actual fingerprint is still returned on failure, so a caller can compare it with the
        // expected value.
        if (!issues.isEmpty()) {
            return new Inspection(Optional.empty(), List.copyOf(issues), fingerprint, List.of(), Optional.empty());
        }
        List<DnvVehicleCrewProfile.StationTemplate> stations = new ArrayList<>();
        List<StationActuator> actuators = new ArrayList<>();
        for (SeatLayout seat : weaponSeats) {
            String stationId = stationId(seat.seatIndex());
            // Same controller test as in the earlier loop, repeated for each seat while building
            // stations.
            boolean upstreamController = seat.seatIndex() == layout.turretControllerIndex()
                    || seat.seatIndex() == layout.passengerWeaponControllerIndex();
            // After validation every allowlisted id passes the controller test, so this marks
            // exactly the allowlisted stations as AI.
            boolean ai = upstreamController && allowlist.aiStationIds().contains(stationId);
            // Non-AI stations are limited to MANUAL_ONLY and HOLD_FIRE.
            Set<DnvControlAuthority.WeaponMode> modes = ai
                    ? Set.of(DnvControlAuthority.WeaponMode.AUTO_ENGAGE, DnvControlAuthority.WeaponMode.TRACK_ONLY,
                    DnvControlAuthority.WeaponMode.MANUAL_PREFERRED, DnvControlAuthority.WeaponMode.MANUAL_ONLY,
                    DnvControlAuthority.WeaponMode.HOLD_FIRE)
                    : Set.of(DnvControlAuthority.WeaponMode.MANUAL_ONLY, DnvControlAuthority.WeaponMode.HOLD_FIRE);
            stations.add(new DnvVehicleCrewProfile.StationTemplate(stationId, seat.seatIndex(), ai, modes));
            if (ai) {
                // If one seat matches both controller indices, TURRET wins because it is tested
                // first.
                AimChannel channel = seat.seatIndex() == layout.turretControllerIndex()
                        ? AimChannel.TURRET : AimChannel.PASSENGER_WEAPON;
                // Without an explicit binding, a station gets a default binding shared only with
                // itself, e.g. seat_2 on the turret gets "sbw:turret" with {seat_2}.
                AimChannelBinding binding = allowlist.aimChannels().getOrDefault(
                        stationId, defaultBinding(stationId, channel));
                actuators.add(new StationActuator(stationId, seat.seatIndex(), channel,
                        binding.aimChannelId(), binding.sharedWith(), seat.weapons(),
                        stationGeometry(allowlist, stationId, seat),
                        allowlist.stationPolicies().getOrDefault(stationId, defaultStationPolicy())));
            }
        }
        // The template lists every weapon station, AI or not, while actuators cover only AI
        // stations. AI_PREFERRED flight is offered only when a flight actuator was resolved.
        return new Inspection(Optional.of(new DnvVehicleCrewProfile.AdapterTemplate(
                allowlist.adapterId(), allowlist.revision(), allowlist.vehicleTypeId(),
                flightActuator.isPresent(), flightActuator.isPresent()
                ? List.of(DnvVehicleCrewProfile.FlightMode.PLAYER_PREFERRED,
                DnvVehicleCrewProfile.FlightMode.AI_PREFERRED, DnvVehicleCrewProfile.FlightMode.MANUAL_ONLY)
                : List.of(DnvVehicleCrewProfile.FlightMode.PLAYER_PREFERRED,
                DnvVehicleCrewProfile.FlightMode.MANUAL_ONLY), stations)),
                List.of(), fingerprint, actuators, flightActuator);
    }

    /** No flight actuator is resolved; absence keeps flight manual. */
    public static Optional<FlightActuator> resolveFlightActuator(AllowlistEntry allowlist) {
        Objects.requireNonNull(allowlist, "allowlist");
        return Optional.empty();
    }

    /**
     * These type ids are rejected by both inspect and inspectLayout, whatever the allowlist says.
     */
    private static boolean retiredCarrier(String vehicleTypeId) {
        return "superbwarfare:ac_130h".equals(vehicleTypeId)
                || "dragonrise_reforge:ac130".equals(vehicleTypeId);
    }

    /**
     * The result depends on order, so reordering seats or weapons changes it. Seat geometry is not
     * hashed, which means changing mounts or arcs does not change the fingerprint. CRC32 values
     * lie in 0 to 2^32-1, so the result is never negative.
     */
    public static long fingerprint(VehicleLayout layout) {
        Objects.requireNonNull(layout, "layout");
        CRC32 crc = new CRC32();
        update(crc, layout.vehicleTypeId());
        update(crc, Integer.toString(layout.turretControllerIndex()));
        update(crc, Integer.toString(layout.passengerWeaponControllerIndex()));
        for (SeatLayout seat : layout.seats()) {
            if (seat == null) {
                update(crc, "null-seat");
            } else {
                update(crc, Integer.toString(seat.seatIndex()));
                for (String weapon : seat.weapons()) {
                    update(crc, weapon);
                }
                update(crc, "seat-end");
            }
        }
        return crc.getValue();
    }

    private static void update(CRC32 crc, String value) {
        // A null value hashes like an empty string. The zero byte written after each value keeps
        // "ab","c" distinct from "a","bc".
        byte[] bytes = Objects.requireNonNullElse(value, "").getBytes(StandardCharsets.UTF_8);
        crc.update(bytes, 0, bytes.length);
        crc.update(0);
    }


    private static DnvStationEngagementCore.StationGeometryProfile stationGeometry(
            AllowlistEntry allowlist, String stationId, SeatLayout seat) {
        float minYaw = seat.minimumYaw();
        float maxYaw = seat.maximumYaw();
        // A yaw span of about 360 degrees or more becomes the full -180..180 arc. Otherwise each
        // endpoint is folded on its own, e.g. 90..270 becomes YawArc(90, -90).
        DnvStationEngagementCore.YawArc yaw = maxYaw - minYaw >= 359.999F
                ? new DnvStationEngagementCore.YawArc(-180.0F, 180.0F)
                : new DnvStationEngagementCore.YawArc(
                normalizeEndpoint(minYaw), normalizeEndpoint(maxYaw));
        // The geometry id joins adapter and station, e.g. adapter "tank" and seat_0 give
        // "tank#seat_0"; the allowlist revision goes with it.
        return new DnvStationEngagementCore.StationGeometryProfile(
                allowlist.adapterId() + '#' + stationId, allowlist.revision(),
                seat.mountX(), seat.mountY(), seat.mountZ(), seat.orientationYaw(),
                List.of(yaw), new DnvStationEngagementCore.PitchArc(
                Math.max(-90.0F, seat.minimumPitch()), Math.min(90.0F, seat.maximumPitch())),
                List.of(), false);
    }

    private static float normalizeEndpoint(float degrees) {
        // Java's % keeps the dividend's sign, so value lies in (-360, 360) before folding. For
        // example, -450 gives -90, while 540 gives 180 and is kept as 180.
        float value = degrees % 360.0F;
        if (value > 180.0F) {
            value -= 360.0F;
        }
        if (value < -180.0F) {
            value += 360.0F;
        }
        return value;
    }

    private static String stationId(int seatIndex) {
        return "seat_" + seatIndex;
    }

    private static AimChannelBinding defaultBinding(String stationId, AimChannel channel) {
        // The channel id depends only on the channel kind. Two default-bound turret stations
        // therefore share "sbw:turret", though each sharedWith lists only itself.
        return new AimChannelBinding(channel == AimChannel.TURRET ? "sbw:turret" : "sbw:passenger", Set.of(stationId));
    }

    /**
     * Used when the allowlist has no policy for an AI station, and by the shorter StationActuator
     * constructor.
     */
    static DnvStationEngagementCore.StationEngagementPolicy defaultStationPolicy() {
        return new DnvStationEngagementCore.StationEngagementPolicy(
                DnvStationEngagementCore.TargetingMode.SHARED_PREFERRED,
                Set.of(DnvStationEngagementCore.TargetKind.LIVING, DnvStationEngagementCore.TargetKind.VEHICLE),
                0.1D, 128.0D, 25.0D, 20, 40);
    }

    public record VehicleLayout(String vehicleTypeId, int turretControllerIndex,
                                int passengerWeaponControllerIndex, List<SeatLayout> seats) {
        public VehicleLayout {
            // Type ids are stored trimmed, so the allowlist comparison in inspectLayout is an
            // exact match on trimmed text.
            vehicleTypeId = requireId(vehicleTypeId, "vehicleTypeId");
            Objects.requireNonNull(seats, "seats");
            seats = List.copyOf(seats);
        }
    }

    public record SeatLayout(int seatIndex, List<String> weapons,
            double mountX, double mountY, double mountZ, float orientationYaw,
            float minimumYaw, float maximumYaw, float minimumPitch, float maximumPitch) {
        /**
         * Places the mount at the origin with no orientation, full yaw and full pitch range.
         */
        public SeatLayout(int seatIndex, List<String> weapons) {
            this(seatIndex, weapons, 0.0D, 0.0D, 0.0D, 0.0F,
                    -180.0F, 180.0F, -90.0F, 90.0F);
        }
        public SeatLayout {
            Objects.requireNonNull(weapons, "weapons");
            // Weapon ids are trimmed, and a blank one throws.
            weapons = weapons.stream().map(value -> requireId(value, "weapon")).toList();
            if (!Double.isFinite(mountX) || !Double.isFinite(mountY) || !Double.isFinite(mountZ)
                    || !Float.isFinite(orientationYaw) || !Float.isFinite(minimumYaw)
                    || !Float.isFinite(maximumYaw) || !Float.isFinite(minimumPitch)
                    || !Float.isFinite(maximumPitch) || maximumPitch < minimumPitch) {
                throw new IllegalArgumentException("seat geometry must be finite and ordered");
            }
        }
    }

    /** A stable aim channel may intentionally span several explicitly coordinated stations. */
    public record AimChannelBinding(String aimChannelId, Set<String> sharedWith) {

        /**
         * Ids are capped at 96 characters after trimming.
         */
        public AimChannelBinding {
            aimChannelId = requireId(aimChannelId, "aimChannelId");
            if (aimChannelId.length() > 96) {
                throw new IllegalArgumentException("aimChannelId exceeds the authority bound");
            }
            Objects.requireNonNull(sharedWith, "sharedWith");
            // The size check runs before trimming. Entries that become equal after trimming, such
            // as " a" and "a", collapse into one set element.
            if (sharedWith.isEmpty() || sharedWith.size() > 33) {
                throw new IllegalArgumentException("sharedWith must be bounded and non-empty");
            }
            sharedWith = sharedWith.stream()
                    .map(AimChannelBinding::requireBoundedDomain)
                    .collect(Collectors.toUnmodifiableSet());
        }

        private static String requireBoundedDomain(String id) {
            String value = requireId(id, "sharedWith domain");
            if (value.length() > 96) {
                throw new IllegalArgumentException("sharedWith domain exceeds the authority bound");
            }
            return value;
        }
    }

    public record AllowlistEntry(String adapterId, long revision, String vehicleTypeId,
                                 long expectedLayoutFingerprint, Set<String> aiStationIds,
                                 String flightActuatorId, Map<String, AimChannelBinding> aimChannels,
                                 Map<String, DnvStationEngagementCore.StationEngagementPolicy>
                                         stationPolicies) {
        public AllowlistEntry(String adapterId, long revision, String vehicleTypeId,
                              long expectedLayoutFingerprint, Set<String> aiStationIds) {
            // The shorter constructors default to no flight actuator, no aim channels and no
            // station policies.
            this(adapterId, revision, vehicleTypeId, expectedLayoutFingerprint, aiStationIds, "", Map.of());
        }

        public AllowlistEntry(String adapterId, long revision, String vehicleTypeId,
                              long expectedLayoutFingerprint, Set<String> aiStationIds,
                              String flightActuatorId) {
            this(adapterId, revision, vehicleTypeId, expectedLayoutFingerprint, aiStationIds,
                    flightActuatorId, Map.of());
        }

        public AllowlistEntry(String adapterId, long revision, String vehicleTypeId,
                              long expectedLayoutFingerprint, Set<String> aiStationIds,
                              String flightActuatorId, Map<String, AimChannelBinding> aimChannels) {
            this(adapterId, revision, vehicleTypeId, expectedLayoutFingerprint, aiStationIds,
                    flightActuatorId, aimChannels, Map.of());
        }

        public AllowlistEntry {
            adapterId = requireId(adapterId, "adapterId");
            vehicleTypeId = requireId(vehicleTypeId, "vehicleTypeId");
            // A negative expected fingerprint could never match, because CRC32 values are never
            // negative.
            if (revision < 0L || expectedLayoutFingerprint < 0L) {
                throw new IllegalArgumentException("revision and layout fingerprint must not be negative");
            }
            Objects.requireNonNull(aiStationIds, "aiStationIds");
            aiStationIds = Set.copyOf(aiStationIds);
            // Null and blank both become "", which inspectLayout treats as no flight actuator
            // requested.
            flightActuatorId = Objects.requireNonNullElse(flightActuatorId, "").trim();
            Objects.requireNonNull(aimChannels, "aimChannels");
            // Station keys are trimmed and kept in insertion order. If two keys trim to the same
            // id, the later binding replaces the earlier one.
            Map<String, AimChannelBinding> channels = new LinkedHashMap<>();
            aimChannels.forEach((stationId, binding) -> channels.put(
                    requireId(stationId, "aimChannel station"), Objects.requireNonNull(binding, "aimChannel binding")));
            aimChannels = Collections.unmodifiableMap(channels);
            // Policy keys are kept as given, unlike aim channel keys. Map.copyOf rejects null keys
            // and values.
            stationPolicies = Map.copyOf(Objects.requireNonNull(stationPolicies, "stationPolicies"));
            if (stationPolicies.size() > 32) {
                throw new IllegalArgumentException("station policy budget exceeded");
            }
        }
    }

    /**
     * inspectLayout assigns only TURRET or PASSENGER_WEAPON.
     */
    public enum AimChannel { TURRET, PASSENGER_WEAPON, NATIVE_SEAT }

    public record StationActuator(String stationId, int seatIndex, AimChannel aimChannel,
                                  String aimChannelId, Set<String> sharedWith, List<String> weapons,
                                  DnvStationEngagementCore.StationGeometryProfile geometry,
                                  DnvStationEngagementCore.StationEngagementPolicy policy) {
        /**
         * This short form uses the default binding, a full-envelope geometry with revision 0, and
         * the default policy through the chained constructor.
         */
        public StationActuator(String stationId, int seatIndex, AimChannel aimChannel,
                               List<String> weapons) {
            this(stationId, seatIndex, aimChannel,
                    defaultBinding(stationId, aimChannel).aimChannelId(),
                    defaultBinding(stationId, aimChannel).sharedWith(), weapons,
                    new DnvStationEngagementCore.StationGeometryProfile(
                            "doggiesnewvehicle:legacy_full_envelope", 0L, 0.0D, 0.0D, 0.0D, 0.0F,
                            List.of(new DnvStationEngagementCore.YawArc(-180.0F, 180.0F)),
                            new DnvStationEngagementCore.PitchArc(-90.0F, 90.0F), List.of(), false));
        }
        public StationActuator(String stationId, int seatIndex, AimChannel aimChannel,
                               String aimChannelId, Set<String> sharedWith, List<String> weapons,
                               DnvStationEngagementCore.StationGeometryProfile geometry) {
            this(stationId, seatIndex, aimChannel, aimChannelId, sharedWith, weapons, geometry,
                    defaultStationPolicy());
        }
        /**
         * The compact constructor enforces what inspectLayout relies on: the station is in its own
         * sharedWith, and it has at least one weapon.
         */
        public StationActuator {
            stationId = requireId(stationId, "stationId");
            if (seatIndex < 0) {
                throw new IllegalArgumentException("seatIndex must not be negative");
            }
            Objects.requireNonNull(aimChannel, "aimChannel");
            aimChannelId = requireId(aimChannelId, "aimChannelId");
            sharedWith = Set.copyOf(Objects.requireNonNull(sharedWith, "sharedWith"));
            if (!sharedWith.contains(stationId)) {
                throw new IllegalArgumentException("physical aim channel must include its station");
            }
            Objects.requireNonNull(weapons, "weapons");
            weapons = weapons.stream().map(value -> requireId(value, "weapon")).toList();
            // inspectLayout builds actuators only from weapon seats, which are non-empty by
            // construction, so this holds on that path.
            if (weapons.isEmpty()) {
                throw new IllegalArgumentException("AI station must expose at least one weapon");
            }
            Objects.requireNonNull(geometry, "geometry");
            Objects.requireNonNull(policy, "policy");
        }
    }

    public record FlightActuator(String actuatorId, String vehicleTypeId, boolean requiresPassenger) {
        public FlightActuator {
            // Both ids are stored trimmed, and a blank one throws.
            actuatorId = requireId(actuatorId, "actuatorId");
            vehicleTypeId = requireId(vehicleTypeId, "vehicleTypeId");
        }
    }

    /**
     * inspectLayout lists issues in the order it checks them, not in declaration order.
     */
    public enum IssueCode {
        UNKNOWN_POLICY_STATION, UNREGISTERED_VEHICLE_TYPE, RETIRED_VEHICLE_TYPE, SBW_API_UNAVAILABLE,
        WRONG_VEHICLE_TYPE,
        INVALID_SEAT, DUPLICATE_SEAT, LAYOUT_CHANGED, TOO_MANY_WEAPON_STATIONS,
        TOO_MANY_WEAPONS_IN_STATION, UNKNOWN_AI_STATION, AI_STATION_NOT_UPSTREAM_CONTROLLER,
        UNKNOWN_AIM_CHANNEL_STATION, INVALID_AIM_CHANNEL_BINDING,
        UNKNOWN_OR_MISMATCHED_FLIGHT_ACTUATOR
    }

    public record Inspection(Optional<DnvVehicleCrewProfile.AdapterTemplate> template,
                             List<IssueCode> issues, long actualLayoutFingerprint,
                             List<StationActuator> actuators,
                             Optional<FlightActuator> flightActuator) {
        public Inspection {
            template = Objects.requireNonNull(template, "template");
            // List.copyOf makes issues and actuators unmodifiable. Template and flightActuator
            // must be non-null Optionals.
            issues = List.copyOf(issues);
            actuators = List.copyOf(actuators);
            flightActuator = Objects.requireNonNull(flightActuator, "flightActuator");
        }

        public boolean accepted() {
            // Results from rejected(), and results whose issues list is not empty, are never
            // accepted.
            return template.isPresent() && issues.isEmpty();
        }

        private static Inspection rejected(long fingerprint, IssueCode issue) {
            return new Inspection(Optional.empty(), List.of(issue), fingerprint, List.of(), Optional.empty());
        }
    }

    /**
     * Returns the trimmed value, so stored ids never carry surrounding whitespace. A null value
     * throws NullPointerException with the field name as its message.
     */
    private static String requireId(String value, String field) {
        String trimmed = Objects.requireNonNull(value, field).trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return trimmed;
    }
}
