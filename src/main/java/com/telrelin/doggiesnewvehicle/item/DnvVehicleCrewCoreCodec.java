/*
 * Converts crew profile snapshots to and from an NBT compound nested under ROOT_KEY, so a profile
 * can travel in item data. Encoding writes every snapshot field plus one compound per station.
 * Decoding checks the schema version first, then reads every remaining field and records one issue
 * per bad field instead of stopping at the first. A draft is returned only when no issue was
 * recorded, so callers get either a complete draft or the full list of problems.
 */
package com.telrelin.doggiesnewvehicle.item;

import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewProfile;
import com.telrelin.doggiesnewvehicle.core.DnvControlAuthority;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Versioned tolerant codec for item-carried crew profiles. Oversize/unknown tags never crash;
 * unknown required enum values reject installation before a snapshot exists.
 */
public final class DnvVehicleCrewCoreCodec {
    public static final String ROOT_KEY = "DnvVehicleCrewCore";
    private static final int MAX_ID_LENGTH = 256;
    private static final int MAX_STATION_ID_LENGTH = 128;

    private DnvVehicleCrewCoreCodec() {
    }

    /**
     * Throws NoSuchElementException when the commit result carries no snapshot, so only a commit
     * that produced a snapshot can be encoded.
     */
    public static CompoundTag encode(DnvVehicleCrewConfigSessions.CommitResult result) {
        Objects.requireNonNull(result, "result");
        return encode(result.snapshot().orElseThrow());
    }

    public static CompoundTag encode(DnvVehicleCrewProfile.Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        CompoundTag payload = new CompoundTag();
        payload.putInt("SchemaVersion", snapshot.schemaVersion());
        payload.putUUID("CoreId", snapshot.coreId());
        payload.putUUID("ConfiguredBy", snapshot.configuredBy());
        payload.putString("AdapterId", snapshot.adapterId());
        payload.putLong("AdapterRevision", snapshot.adapterRevision());
        payload.putString("VehicleTypeId", snapshot.vehicleTypeId());
        payload.putString("FlightMode", snapshot.flightMode().name());
        ListTag stations = new ListTag();
        // Stations are written in the iteration order of the snapshot's station map, and decode
        // reads them back as a list in that order.
        snapshot.stations().values().forEach(station -> {
            CompoundTag encoded = new CompoundTag();
            encoded.putString("StationId", station.id());
            encoded.putString("Mode", station.mode().name());
            stations.add(encoded);
        });
        payload.put("Stations", stations);
        CompoundTag root = new CompoundTag();
        root.put(ROOT_KEY, payload);
        return root;
    }

    public static DecodeResult decode(CompoundTag root) {
        List<Issue> issues = new ArrayList<>();
        // A null tag, or one without a compound under ROOT_KEY, is reported as a single REQUIRED
        // issue; an item with empty custom data decodes this way.
        if (root == null || !root.contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            return DecodeResult.rejected(issue(ROOT_KEY, IssueCode.REQUIRED));
        }
        CompoundTag payload = root.getCompound(ROOT_KEY);
        // A missing or non-int SchemaVersion gives only WRONG_TYPE, and an int other than 1 adds
        // UNSUPPORTED_SCHEMA. Either way decoding stops here, so the remaining fields are checked
        // only for version 1 payloads.
        Integer schema = integer(payload, "SchemaVersion", issues);
        if (schema == null || schema != 1)
            if (schema != null) issues.add(issue("SchemaVersion", IssueCode.UNSUPPORTED_SCHEMA));
        if (schema == null || schema != 1) {
            return new DecodeResult(Optional.empty(), List.copyOf(issues));
        }
        // Each helper returns null only after adding an issue. The fields are therefore read
        // independently, and every bad field is reported in one pass.
        UUID coreId = uuid(payload, "CoreId", issues);
        UUID configuredBy = uuid(payload, "ConfiguredBy", issues);
        String adapterId = text(payload, "AdapterId", MAX_ID_LENGTH, issues);
        Long adapterRevision = longValue(payload, "AdapterRevision", issues);
        String vehicleTypeId = text(payload, "VehicleTypeId", MAX_ID_LENGTH, issues);
        DnvVehicleCrewProfile.FlightMode flightMode = enumValue(payload, "FlightMode",
                DnvVehicleCrewProfile.FlightMode.class, issues);
        List<DnvVehicleCrewProfile.StationDraft> stations = stations(payload, issues);
        // An empty issue list means every value above is non-null when it reaches the draft.
        if (!issues.isEmpty()) return new DecodeResult(Optional.empty(), List.copyOf(issues));
        return new DecodeResult(Optional.of(new DnvVehicleCrewProfile.Draft(schema, coreId, configuredBy,
                adapterId, adapterRevision, vehicleTypeId, flightMode, stations)), List.of());
    }

    private static List<DnvVehicleCrewProfile.StationDraft> stations(CompoundTag payload, List<Issue> issues) {
        Tag raw = payload.get("Stations");
        // An empty list passes whatever element type it reports. A non-empty list must hold
        // compounds; otherwise the whole field is WRONG_TYPE and no station is read.
        if (!(raw instanceof ListTag list) || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            issues.add(issue("Stations", IssueCode.WRONG_TYPE));
            return List.of();
        }
        // At most 32 stations: 32 entries decode, while 33 reject the field without reading any
        // entry.
        if (list.size() > 32) {
            issues.add(issue("Stations", IssueCode.TOO_MANY_STATIONS));
            return List.of();
        }
        List<DnvVehicleCrewProfile.StationDraft> result = new ArrayList<>();
        for (int index = 0; index < list.size(); index++) {
            CompoundTag station = list.getCompound(index);
            // Entry issues carry the index. For example, a blank id in the third entry is reported
            // as field Stations[2].StationId.
            String field = "Stations[" + index + "]";
            String id = text(station, "StationId", MAX_STATION_ID_LENGTH, issues, field);
            DnvControlAuthority.WeaponMode mode = enumValue(station, "Mode", DnvControlAuthority.WeaponMode.class,
                    issues, field);
            // A bad entry is skipped here, but its issue is already recorded, so decode still
            // rejects the whole payload.
            if (id != null && mode != null) {
                result.add(new DnvVehicleCrewProfile.StationDraft(id, mode));
            }
        }
        return List.copyOf(result);
    }

    private static UUID uuid(CompoundTag tag, String key, List<Issue> issues) {
        // A value that hasUUID does not accept is WRONG_TYPE, and a failure while reading an
        // accepted one is INVALID_UUID.
        if (!tag.hasUUID(key)) {
            issues.add(issue(key, IssueCode.WRONG_TYPE));
            return null;
        }
        try {
            return tag.getUUID(key);
        } catch (IllegalArgumentException exception) {
            issues.add(issue(key, IssueCode.INVALID_UUID));
            return null;
        }
    }

    private static Integer integer(CompoundTag tag, String key, List<Issue> issues) {
        // Only an exact int tag passes. A value stored as a short or long is WRONG_TYPE rather
        // than converted.
        if (!tag.contains(key, Tag.TAG_INT)) {
            issues.add(issue(key, IssueCode.WRONG_TYPE));
            return null;
        }
        return tag.getInt(key);
    }

    private static Long longValue(CompoundTag tag, String key, List<Issue> issues) {
        if (!tag.contains(key, Tag.TAG_LONG)) {
            issues.add(issue(key, IssueCode.WRONG_TYPE));
            return null;
        }
        long value = tag.getLong(key);
        // Zero is accepted, and any negative revision is rejected.
        if (value < 0L) {
            issues.add(issue(key, IssueCode.NEGATIVE_REVISION));
            return null;
        }
        return value;
    }

    private static String text(CompoundTag tag, String key, int maxLength, List<Issue> issues) {
        return text(tag, key, maxLength, issues, "");
    }

    private static String text(CompoundTag tag, String key, int maxLength, List<Issue> issues,
            String prefix) {
        // Top-level fields use the bare key, and nested ones get a dotted prefix such as
        // Stations[0].Mode.
        String field = prefix.isEmpty() ? key : prefix + "." + key;
        if (!tag.contains(key, Tag.TAG_STRING)) {
            issues.add(issue(field, IssueCode.WRONG_TYPE));
            return null;
        }
        String value = tag.getString(key);
        // Checks stop at the first failure, so a field gets at most one issue. Whitespace-only
        // text counts as blank. For example, a 257-character AdapterId exceeds MAX_ID_LENGTH of
        // 256 and is TEXT_TOO_LONG.
        if (value.isBlank()) {
            issues.add(issue(field, IssueCode.BLANK_TEXT));
            return null;
        }
        if (value.length() > maxLength) {
            issues.add(issue(field, IssueCode.TEXT_TOO_LONG));
            return null;
        }
        return value;
    }

    private static <E extends Enum<E>> E enumValue(CompoundTag tag, String key, Class<E> type,
            List<Issue> issues) {
        return enumValue(tag, key, type, issues, "");
    }

    private static <E extends Enum<E>> E enumValue(CompoundTag tag, String key, Class<E> type,
            List<Issue> issues, String prefix) {
        // The raw name first goes through the text checks with a 128-character limit. An empty or
        // oversize name is therefore reported as BLANK_TEXT or TEXT_TOO_LONG rather than
        // UNKNOWN_ENUM.
        String raw = text(tag, key, 128, issues, prefix);
        if (raw == null) return null;
        try {
            // Matching against the constant name, which is what encode writes, is exact and
            // case-sensitive. AUTO_ENGAGE decodes, but auto_engage is UNKNOWN_ENUM.
            return Enum.valueOf(type, raw);
        } catch (IllegalArgumentException exception) {
            String field = prefix.isEmpty() ? key : prefix + "." + key;
            issues.add(issue(field, IssueCode.UNKNOWN_ENUM));
            return null;
        }
    }

    private static Issue issue(String field, IssueCode code) {
        return new Issue(field, code);
    }

    public record Issue(String field, IssueCode code) {
    }

    public enum IssueCode {
        REQUIRED,
        WRONG_TYPE,
        UNSUPPORTED_SCHEMA,
        INVALID_UUID,
        NEGATIVE_REVISION,
        BLANK_TEXT,
        TEXT_TOO_LONG,
        UNKNOWN_ENUM,
        TOO_MANY_STATIONS
    }

    public record DecodeResult(Optional<DnvVehicleCrewProfile.Draft> draft, List<Issue> issues) {
        /**
         * Requires a non-null draft option and stores an immutable copy of the issues.
         */
        public DecodeResult {
            draft = Objects.requireNonNull(draft, "draft");
            issues = List.copyOf(issues);
        }

        public boolean accepted() {
            return draft.isPresent() && issues.isEmpty();
        }

        private static DecodeResult rejected(Issue issue) {
            return new DecodeResult(Optional.empty(), List.of(issue));
        }
    }
}
