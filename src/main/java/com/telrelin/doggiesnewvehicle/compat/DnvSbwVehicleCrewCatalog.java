/*
 * Keeps one immutable, revision-numbered snapshot of vehicle crew allowlist entries keyed by
 * vehicle type, and rebuilds it wholesale from a batch of JSON documents. replace first checks the
 * caller's expected revision. It then parses every document in key order through parseDocument and
 * the typed field readers, and installs either all entries or, if any issue was found, an empty
 * map. The field readers share one issue list and return null or empty values on failure, so a
 * document is judged valid by whether that list grew while it was read.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telrelin.doggiesnewvehicle.core.DnvStationEngagementCore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class DnvSbwVehicleCrewCatalog {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Caps on the number of documents and on the trimmed length of every id and station name read
     * below.
     */
    public static final int MAX_ENTRIES = 256, MAX_ID_LENGTH = 160;
    /**
     * Fingerprints must fit in an unsigned 32-bit range, 0 to 4294967295.
     */
    public static final long MAX_LAYOUT_FINGERPRINT = 0xffff_ffffL;
    /**
     * Top-level keys outside this set are reported as UNKNOWN_FIELD, which rejects the document.
     */
    private static final Set<String> ALLOWED_FIELDS = Set.of("schemaVersion", "enabled", "adapterId", "revision", "vehicleTypeId", "expectedLayoutFingerprint", "aiStationIds", "flightActuatorId", "aimChannels", "stationPolicies");
    private static final Set<String> AIM_CHANNEL_FIELDS = Set.of("aimChannelId", "sharedWith");
    /**
     * Starts at revision 0 with no entries, and is replaced as a whole rather than mutated, so a
     * snapshot handed out by snapshot() never changes afterwards.
     */
    private Snapshot snapshot = new Snapshot(0L, Map.of());

    public Snapshot snapshot() { return snapshot; }
    public Optional<DnvSbwVehicleCrewAdapter.AllowlistEntry> find(String vehicleTypeId) {
        // Trims the argument to match stored ids, which string() already trimmed, so " tank "
        // finds the entry for "tank"; a null id gives empty.
        return vehicleTypeId == null ? Optional.empty() : Optional.ofNullable(snapshot.entries().get(vehicleTypeId.trim()));
    }

    /**
     * Works as a compare-and-set: a caller whose revision is out of date gets
     * STALE_CATALOG_REVISION with the current snapshot untouched. The next revision is taken
     * before parsing, so an exhausted counter throws before any state changes.
     */
    public ReloadResult replace(Map<String, JsonElement> documents, long expectedCatalogRevision) {
        Objects.requireNonNull(documents, "documents");
        if (expectedCatalogRevision != snapshot.revision()) {
            return ReloadResult.rejected(snapshot, List.of(new Issue("catalog", "revision", IssueCode.STALE_CATALOG_REVISION)));
        }
        long nextRevision = nextRevision();
        ParseResult parsed = parse(documents);
        // Fails closed: one issue in any document empties the whole catalog instead of keeping
        // older entries. With three documents where one has an unknown key, revision n becomes n+1
        // with zero entries.
        snapshot = parsed.issues().isEmpty() ? new Snapshot(nextRevision, parsed.entries()) : new Snapshot(nextRevision, Map.of());
        return parsed.issues().isEmpty() ? ReloadResult.accepted(snapshot) : ReloadResult.rejected(snapshot, parsed.issues());
    }

    /**
     * A stale revision returns the current snapshot unchanged and reports nothing; callers can
     * detect this by comparing the returned revision with the one they passed.
     */
    public Snapshot clear(long expectedCatalogRevision) {
        if (expectedCatalogRevision != snapshot.revision()) return snapshot;
        snapshot = new Snapshot(nextRevision(), Map.of());
        return snapshot;
    }

    private long nextRevision() {
        // Throws rather than wrapping, so the revision stays non-negative as Snapshot requires.
        if (snapshot.revision() == Long.MAX_VALUE) throw new IllegalStateException("vehicle crew catalog revision exhausted");
        return snapshot.revision() + 1L;
    }

    private static ParseResult parse(Map<String, JsonElement> documents) {
        List<Issue> issues = new ArrayList<>();
        // The count is checked before any parsing, so 257 documents yield a single
        // TOO_MANY_ENTRIES issue.
        if (documents.size() > MAX_ENTRIES) {
            issues.add(new Issue("catalog", "documents", IssueCode.TOO_MANY_ENTRIES));
            return new ParseResult(Map.of(), issues);
        }
        Map<String, DnvSbwVehicleCrewAdapter.AllowlistEntry> entries = new LinkedHashMap<>();
        Set<String> adapterIds = new LinkedHashSet<>();
        // Sorting by key makes duplicate reports deterministic: if documents "a" and "b" name the
        // same vehicle type, "b" is the one flagged.
        documents.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey)).forEach(document ->
                parseDocument(document.getKey(), document.getValue(), issues).ifPresent(entry -> {
                    // Only documents that produced an entry take part, so disabled or invalid
                    // documents never collide here.
                    if (entries.putIfAbsent(entry.vehicleTypeId(), entry) != null) issues.add(new Issue(document.getKey(), "vehicleTypeId", IssueCode.DUPLICATE_VEHICLE_TYPE));
                    if (!adapterIds.add(entry.adapterId())) issues.add(new Issue(document.getKey(), "adapterId", IssueCode.DUPLICATE_ADAPTER_ID));
                }));
        return issues.isEmpty() ? new ParseResult(entries, List.of()) : new ParseResult(Map.of(), issues);
    }

    private static Optional<DnvSbwVehicleCrewAdapter.AllowlistEntry> parseDocument(
            String source, JsonElement element, List<Issue> issues) {
        // Every reader below runs even after an earlier failure, so one pass reports all of a
        // document's problems; issueStart lets this document be judged apart from earlier ones.
        int issueStart = issues.size();
        // Issue rejects a null source, so a missing or blank name is replaced before any issue is
        // recorded.
        String safeSource = source == null || source.isBlank() ? "<unknown>" : source;
        if (element == null || !element.isJsonObject()) { issues.add(new Issue(safeSource, "$", IssueCode.EXPECTED_OBJECT)); return Optional.empty(); }
        JsonObject object = element.getAsJsonObject();
        for (String field : object.keySet()) if (!ALLOWED_FIELDS.contains(field)) issues.add(new Issue(safeSource, field, IssueCode.UNKNOWN_FIELD));
        Long schemaVersion = integer(object, safeSource, "schemaVersion", issues);
        boolean enabled = enabled(object, safeSource, issues);
        // A missing or non-integer version is already reported by integer(); this check adds a
        // second issue only for a well-formed number other than 1.
        if (schemaVersion != null && schemaVersion != CURRENT_SCHEMA_VERSION) issues.add(new Issue(safeSource, "schemaVersion", IssueCode.UNSUPPORTED_SCHEMA));
        String adapterId = string(object, safeSource, "adapterId", issues);
        Long revision = integer(object, safeSource, "revision", issues);
        String vehicleTypeId = string(object, safeSource, "vehicleTypeId", issues);
        Long fingerprint = integer(object, safeSource, "expectedLayoutFingerprint", issues);
        Set<String> aiStations = stringSet(object, safeSource, "aiStationIds", issues);
        // The only optional string: absent becomes "", but a present empty or blank value is still
        // INVALID_ID.
        String flightActuatorId = optionalString(object, safeSource, "flightActuatorId", issues);
        Map<String, DnvSbwVehicleCrewAdapter.AimChannelBinding> aimChannels = aimChannels(object, safeSource, issues);
        Map<String, DnvStationEngagementCore.StationEngagementPolicy> policies = stationPolicies(object, safeSource, issues);
        // Policies may only name stations declared in aiStationIds.
        if (!aiStations.containsAll(policies.keySet())) issues.add(new Issue(safeSource, "stationPolicies", IssueCode.UNKNOWN_POLICY_STATION));
        // Range checks are skipped for nulls because those fields were already reported as the
        // wrong type.
        if (revision != null && revision < 0) issues.add(new Issue(safeSource, "revision", IssueCode.OUT_OF_RANGE));
        // For example, 4294967296 is one past MAX_LAYOUT_FINGERPRINT and is reported as
        // OUT_OF_RANGE.
        if (fingerprint != null && (fingerprint < 0 || fingerprint > MAX_LAYOUT_FINGERPRINT)) issues.add(new Issue(safeSource, "expectedLayoutFingerprint", IssueCode.OUT_OF_RANGE));
        // Disabled documents are still validated but contribute no entry.
        if (issues.size() != issueStart || !enabled) return Optional.empty();
        // Every value here is non-null, because each reader returns null only after adding an
        // issue, and any issue returns empty above.
        return Optional.of(new DnvSbwVehicleCrewAdapter.AllowlistEntry(adapterId, revision, vehicleTypeId, fingerprint, aiStations, flightActuatorId, aimChannels, policies));
    }

    /**
     * A missing key means enabled. A present value that is not a JSON boolean, such as the string
     * "true", records EXPECTED_BOOLEAN and returns false.
     */
    private static boolean enabled(JsonObject object, String source, List<Issue> issues) {
        if (!object.has("enabled")) return true;
        JsonElement value = object.get("enabled");
        if (value instanceof JsonPrimitive primitive && primitive.isBoolean()) return primitive.getAsBoolean();
        issues.add(new Issue(source, "enabled", IssueCode.EXPECTED_BOOLEAN));
        return false;
    }

    /**
     * A missing block is valid and gives no policies. More than 32 stations rejects the whole
     * block without reading any policy.
     */
    private static Map<String, DnvStationEngagementCore.StationEngagementPolicy> stationPolicies(JsonObject object, String source, List<Issue> issues) {
        if (!object.has("stationPolicies")) return Map.of();
        JsonElement element = object.get("stationPolicies");
        if (!element.isJsonObject()) { issues.add(new Issue(source, "stationPolicies", IssueCode.EXPECTED_OBJECT)); return Map.of(); }
        JsonObject policies = element.getAsJsonObject();
        if (policies.size() > 32) {
            issues.add(new Issue(source, "stationPolicies", IssueCode.TOO_MANY_STATIONS));
            return Map.of();
        }
        Map<String, DnvStationEngagementCore.StationEngagementPolicy> parsed = new LinkedHashMap<>();
        DnvStationEngagementCore.StationEngagementPolicy defaults = DnvSbwVehicleCrewAdapter.defaultStationPolicy();
        for (var entry : policies.entrySet()) {
            String field = "stationPolicies." + entry.getKey();
            // A blank or overlong station key, or a non-object value, is reported, and that
            // station is skipped without reading its fields.
            if (entry.getKey().isBlank() || entry.getKey().length() > MAX_ID_LENGTH || !entry.getValue().isJsonObject()) {
                issues.add(new Issue(source, field, IssueCode.INVALID_STATION_POLICY));
                continue;
            }
            JsonObject policy = entry.getValue().getAsJsonObject();
            int start = issues.size();
            // All four keys are effectively required, because each typed reader below reports a
            // missing key.
            for (String key : policy.keySet()) if (!Set.of("targetingMode", "allowedTargetKinds", "minimumRange", "maximumRange").contains(key)) issues.add(new Issue(source, field + "." + key, IssueCode.UNKNOWN_FIELD));
            String mode = string(policy, source, field + ".targetingMode", issues);
            // At most two target kinds are accepted, which matches the two names allowed below;
            // duplicates are reported by boundedStringSet.
            Set<String> kinds = boundedStringSet(policy, source, field + ".allowedTargetKinds", /* size: */ 2, issues);
            Double minimum = finiteNumber(policy, source, field + ".minimumRange", issues);
            Double maximum = finiteNumber(policy, source, field + ".maximumRange", issues);
            // Skips the semantic checks if any typed read failed, so mode, minimum and maximum are
            // non-null inside the try block.
            if (issues.size() != start) continue;
            try {
                // valueOf is case-sensitive and throws IllegalArgumentException for an unknown
                // name, which the catch below reports like an explicit rejection.
                var targeting = DnvStationEngagementCore.TargetingMode.valueOf(mode);
                // maximumRange above 128.0 is rejected, as is any target kind other than LIVING or
                // VEHICLE.
                if (!Set.of(DnvStationEngagementCore.TargetingMode.SHARED_PREFERRED, DnvStationEngagementCore.TargetingMode.INDEPENDENT, DnvStationEngagementCore.TargetingMode.DESIGNATED_ONLY).contains(targeting) || maximum > 128.0 || !Set.of("LIVING", "VEHICLE").containsAll(kinds)) throw new IllegalArgumentException("unsupported policy");
                Set<DnvStationEngagementCore.TargetKind> targetKinds = kinds.stream().map(DnvStationEngagementCore.TargetKind::valueOf).collect(Collectors.toUnmodifiableSet());
                // Switching and hold/grace timings are not configurable here and come from the default policy.
                parsed.put(entry.getKey(), new DnvStationEngagementCore.StationEngagementPolicy(
                        targeting, targetKinds, minimum, maximum,
                        defaults.switchAdvantage(),
                        defaults.minimumHoldTicks(), defaults.lossGraceTicks()));
            } catch (IllegalArgumentException ignored) {
                // Any IllegalArgumentException raised in the try block becomes
                // INVALID_STATION_POLICY for this station only; other stations continue to be
                // read.
                issues.add(new Issue(source, field, IssueCode.INVALID_STATION_POLICY));
            }
        }
        return Map.copyOf(parsed);
    }

    /**
     * Looks up the last segment of the dotted path but reports the full path. Non-numbers, NaN and
     * infinite values all become EXPECTED_FINITE_NUMBER.
     */
    private static Double finiteNumber(JsonObject object, String source, String field, List<Issue> issues) {
        JsonElement element = object.get(simpleField(field));
        if (element instanceof JsonPrimitive primitive && primitive.isNumber()) try {
            double value = primitive.getAsDouble();
            if (Double.isFinite(value)) return value;
        } catch (NumberFormatException ignored) { }
        issues.add(new Issue(source, field, IssueCode.EXPECTED_FINITE_NUMBER));
        return null;
    }

    /**
     * Takes the part after the last dot, so "stationPolicies.turret.minimumRange" becomes
     * "minimumRange", and a dotted station key does not disturb the lookup.
     */
    private static String simpleField(String field) {
        int separator = field.lastIndexOf('.');
        return separator < 0 ? field : field.substring(separator + 1);
    }

    /**
     * Maps each station id to its aim channel binding, with at most 32 stations. Failures skip
     * only the station concerned, though any issue still rejects the whole document.
     */
    private static Map<String, DnvSbwVehicleCrewAdapter.AimChannelBinding> aimChannels(
            JsonObject object, String source, List<Issue> issues) {
        if (!object.has("aimChannels")) return Map.of();
        JsonElement element = object.get("aimChannels");
        if (element == null || !element.isJsonObject()) {
            issues.add(new Issue(source, "aimChannels", IssueCode.EXPECTED_OBJECT));
            return Map.of();
        }
        JsonObject channels = element.getAsJsonObject();
        if (channels.size() > 32) {
            issues.add(new Issue(source, "aimChannels", IssueCode.TOO_MANY_STATIONS));
            return Map.of();
        }
        Map<String, DnvSbwVehicleCrewAdapter.AimChannelBinding> parsed = new LinkedHashMap<>();
        for (String stationId : channels.keySet()) {
            String stationField = "aimChannels." + stationId;
            if (stationId.isBlank() || stationId.length() > MAX_ID_LENGTH) {
                issues.add(new Issue(source, stationField, IssueCode.INVALID_ID));
                continue;
            }
            JsonElement bindingElement = channels.get(stationId);
            if (bindingElement == null || !bindingElement.isJsonObject()) {
                issues.add(new Issue(source, stationField, IssueCode.EXPECTED_OBJECT));
                continue;
            }
            JsonObject binding = bindingElement.getAsJsonObject();
            // Unknown keys are recorded before issueStart, so they do not stop this binding from
            // being built, though they still fail the document in parseDocument.
            for (String field : binding.keySet()) {
                if (!AIM_CHANNEL_FIELDS.contains(field)) {
                    issues.add(new Issue(source, stationField + "." + field,
                            IssueCode.UNKNOWN_FIELD));
                }
            }
            int issueStart = issues.size();
            String channelId = string(binding, source, stationField + ".aimChannelId", issues);
            Set<String> sharedWith = boundedStringSet(binding, source,
                    stationField + ".sharedWith",
                    33, issues);
            if (issues.size() != issueStart) continue;
            // An IllegalArgumentException from the binding constructor is reported as INVALID_ID
            // for this station.
            try {
                parsed.put(stationId, new DnvSbwVehicleCrewAdapter.AimChannelBinding(
                        channelId, sharedWith));
            } catch (IllegalArgumentException exception) {
                issues.add(new Issue(source, stationField, IssueCode.INVALID_ID));
            }
        }
        return Collections.unmodifiableMap(parsed);
    }

    private static String optionalString(JsonObject object, String source, String field, List<Issue> issues) {
        // Tests presence with the full field name, which works because it is only given top-level
        // keys.
        return object.has(field) ? string(object, source, field, issues) : "";
    }

    /**
     * Returns the trimmed value only if it is 1 to 160 characters long: "  " gives INVALID_ID,
     * while a number or a missing key gives EXPECTED_STRING.
     */
    private static String string(JsonObject object, String source, String field, List<Issue> issues) {
        JsonElement element = object.get(simpleField(field));
        if (element instanceof JsonPrimitive primitive && primitive.isString()) {
            String value = primitive.getAsString().trim();
            if (!value.isEmpty() && value.length() <= MAX_ID_LENGTH) return value;
            issues.add(new Issue(source, field, IssueCode.INVALID_ID));
            return null;
        }
        issues.add(new Issue(source, field, IssueCode.EXPECTED_STRING));
        return null;
    }

    /**
     * Reads the key as given, without simpleField, so it serves only top-level fields. 100 strips
     * to 1E+2 with scale -2 and is accepted as 100; 1.0 strips to 1; 1.5 fails the scale test;
     * 1e20 overflows longValueExact. All three failures become EXPECTED_INTEGER.
     */
    private static Long integer(JsonObject object, String source, String field, List<Issue> issues) {
        JsonElement element = object.get(field);
        if (element instanceof JsonPrimitive primitive && primitive.isNumber()) try {
            BigDecimal value = primitive.getAsBigDecimal().stripTrailingZeros();
            if (value.scale() > 0) throw new ArithmeticException("fractional");
            return value.longValueExact();
        } catch (ArithmeticException | NumberFormatException ignored) { }
        issues.add(new Issue(source, field, IssueCode.EXPECTED_INTEGER));
        return null;
    }

    private static Set<String> stringSet(JsonObject object, String source, String field, List<Issue> issues) {
        // Station id lists allow up to 32 members.
        return boundedStringSet(object, source, field, 32, issues);
    }

    private static Set<String> boundedStringSet(JsonObject object, String source, String field, int maximumSize, List<Issue> issues) {
        JsonElement element = object.get(simpleField(field));
        // A missing key and a non-array value both give EXPECTED_ARRAY.
        if (element == null || !element.isJsonArray()) { issues.add(new Issue(source, field, IssueCode.EXPECTED_ARRAY)); return Set.of(); }
        JsonArray array = element.getAsJsonArray();
        // An oversized array is reported as TOO_MANY_STATIONS even when it holds target kinds, and
        // no member is read.
        if (array.size() > maximumSize) { issues.add(new Issue(source, field, IssueCode.TOO_MANY_STATIONS)); return Set.of(); }
        Set<String> values = new LinkedHashSet<>();
        for (int index = 0; index < array.size(); index++) {
            JsonElement member = array.get(index);
            // Member issues carry an indexed path such as "aiStationIds[2]".
            String memberField = field + "[" + index + "]";
            if (!(member instanceof JsonPrimitive primitive) || !primitive.isString()) issues.add(new Issue(source, memberField, IssueCode.EXPECTED_STRING));
            else {
                String value = primitive.getAsString().trim();
                if (value.isEmpty() || value.length() > MAX_ID_LENGTH) issues.add(new Issue(source, memberField, IssueCode.INVALID_ID));
                else if (!values.add(value)) issues.add(new Issue(source, memberField, IssueCode.DUPLICATE_STATION));
            }
        }
        // May return a partial set alongside issues; callers decide validity from the issue count,
        // not from this result.
        return values;
    }

    public record Snapshot(long revision, Map<String, DnvSbwVehicleCrewAdapter.AllowlistEntry> entries) {
        /**
         * Copies entries into an unmodifiable map that keeps insertion order, so later changes to
         * the caller's map cannot reach the snapshot.
         */
        public Snapshot { if (revision < 0) throw new IllegalArgumentException("catalog revision must not be negative"); entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries)); }
    }
    public record ReloadResult(boolean accepted, Snapshot snapshot, List<Issue> issues) {
        /**
         * accepted must be true exactly when issues is empty, so a result can never claim success
         * while carrying problems.
         */
        public ReloadResult { Objects.requireNonNull(snapshot, "snapshot"); issues = List.copyOf(issues); if (accepted == !issues.isEmpty()) throw new IllegalArgumentException("inconsistent catalog reload result"); }
        private static ReloadResult accepted(Snapshot snapshot) { return new ReloadResult(true, snapshot, List.of()); }
        private static ReloadResult rejected(Snapshot snapshot, List<Issue> issues) { return new ReloadResult(false, snapshot, issues); }
    }
    private record ParseResult(Map<String, DnvSbwVehicleCrewAdapter.AllowlistEntry> entries, List<Issue> issues) { private ParseResult { entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries)); issues = List.copyOf(issues); } }
    public enum IssueCode { UNKNOWN_POLICY_STATION, INVALID_STATION_POLICY, EXPECTED_FINITE_NUMBER, STALE_CATALOG_REVISION, TOO_MANY_ENTRIES, EXPECTED_OBJECT, UNKNOWN_FIELD, EXPECTED_STRING, EXPECTED_INTEGER, EXPECTED_BOOLEAN, EXPECTED_ARRAY, INVALID_ID, UNSUPPORTED_SCHEMA, OUT_OF_RANGE, TOO_MANY_STATIONS, DUPLICATE_STATION, DUPLICATE_VEHICLE_TYPE, DUPLICATE_ADAPTER_ID }
    /**
     * All three parts are required so that log lines built from an issue never print a null.
     */
    public record Issue(String source, String field, IssueCode code) { public Issue { Objects.requireNonNull(source, "source"); Objects.requireNonNull(field, "field"); Objects.requireNonNull(code, "code"); } }
}
