/*
 * Decides, for each fixed weapon station on a vehicle, whether to hold, track or fire and at which
 * target, working from one request snapshot of vehicle pose, candidate targets and per-station
 * state. A fresh computation first reserves the targets that stations already hold. It then walks
 * the stations in request order through ownership, readiness, designation and legality gates,
 * scoring legal candidates and spreading stations over targets through a shared claim count.
 * Per-station target memory, the last decision and a safety key persist between calls. Calls are
 * expected in non-decreasing game time, and an earlier time fails closed. The nested records check
 * their bounds on construction, and withinExecutionEnvelope exposes the same range and arc test
 * for later checks.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Pure fixed-station targeting and engagement policy working on bounded candidate snapshots.
 */
public final class DnvStationEngagementCore {

    /**
     * Upper bound on candidates per request; it also caps a decision's candidateCount and each
     * station's line-of-sight override map.
     */
    public static final int MAX_CANDIDATES = 32;
    public static final int MAX_STATIONS = 32;
    public static final int MAX_YAW_ARCS = 4;
    /**
     * Base reuse window for a cached decision; nextDecisionTime adds a spread of 0 to 4 ticks,
     * giving 10 to 14.
     */
    public static final int MIN_DECISION_INTERVAL_TICKS = 10;
    /**
     * Upper bound for a policy's minimumHoldTicks and lossGraceTicks.
     */
    public static final int MAX_POLICY_TICKS = 1200;
    /**
     * Longest allowed station or profile id after trimming, enforced by requireId.
     */
    public static final int MAX_TEXT_LENGTH = 96;

    /**
     * Last selected target per station id, with acquisition and last-seen times; entries for
     * stations absent from a request are dropped at the end of decide.
     */
    private final Map<String, StationMemory> memories = new LinkedHashMap<>();
    private Decision lastDecision = Decision.empty();
    /**
     * Null means no decision may be reused, as after construction, clear or a fail-closed result.
     */
    private SafetyKey lastSafetyKey;
    /**
     * Starts below zero so the first request, whose time is never negative, cannot count as a
     * regression.
     */
    private long lastGameTime = -1L;
    /**
     * First game time at which an unchanged safety key no longer suffices to reuse lastDecision.
     */
    private long nextDecisionGameTime;

    /**
     * Returns one intent per requested station, either reused from the previous call or freshly
     * computed. A fresh computation reserves retained targets before any station is decided, so
     * earlier stations in map order already see later stations' existing claims.
     */
    public Decision decide(Request request) {
        Objects.requireNonNull(request, "request");
        // Equal times pass and only a strictly earlier time fails closed; that call then becomes
        // the new time baseline.
        if (request.gameTime() < lastGameTime) {
            return failClosed(request, Reason.TIME_REGRESSION);
        }
        SafetyKey currentSafetyKey = SafetyKey.from(request);
        // Positions, vehicle pose and threat values are not part of the key, so changes to them
        // alone do not end reuse inside the window. Example: a decision at 100 with a 12-tick
        // interval is reused for requests at 100 to 111 with an equal key and recomputed at 112.
        if (lastSafetyKey != null && lastSafetyKey.equals(currentSafetyKey)
                && request.gameTime() < nextDecisionGameTime) {
            // Advancing lastGameTime on reuse keeps the regression check measured from the latest
            // call.
            lastGameTime = request.gameTime();
            lastDecision = lastDecision.asCached();
            return lastDecision;
        }
        // Request guarantees unique ids, so no candidate overwrites another and iteration follows
        // the request list.
        Map<UUID, TargetSnapshot> candidateById = new LinkedHashMap<>();
        request.candidates().forEach(candidate -> candidateById.put(candidate.targetId(), candidate));
        // Number of stations currently claiming each target id; an absent id means zero.
        Map<UUID, Integer> allocation = new HashMap<>();
        Map<String, UUID> retainedTargets = reserveRetained(request, candidateById, allocation);
        Map<String, StationIntent> intents = new LinkedHashMap<>();
        request.stations().forEach((stationId, station) -> {
            StationIntent intent = decideStation(request, stationId, station, candidateById, allocation);
            intents.put(stationId, intent);
            // Swaps this station's reservation for its actual choice, so stations decided later
            // see the real spread of claims.
            UUID previous = retainedTargets.get(stationId);
            if (previous != null) {
                adjustAllocation(allocation, previous, -1);
            }
            // A TRACK still counts as a claim; HOLD intents do not, including memory-grace holds
            // that name a target.
            if (intent.command() != DnvAutonomyCore.DomainCommand.HOLD) {
                intent.targetId().ifPresent(targetId -> adjustAllocation(allocation, targetId, 1));
            }
        });
        // Runs after the loop, so only memories of stations missing from this request are dropped,
        // while unavailable or unauthorized AI stations keep theirs.
        memories.keySet().retainAll(request.stations().keySet());
        lastGameTime = request.gameTime();
        lastSafetyKey = currentSafetyKey;
        nextDecisionGameTime = nextDecisionTime(request.gameTime(), request.scheduleKey());
        lastDecision = new Decision(request.gameTime(), request.candidates().size(), false, Collections.unmodifiableMap(intents));
        return lastDecision;
    }

    /**
     * Forgets all station memory and any reusable decision. Afterwards a request earlier than
     * gameTime, clamped to zero, fails closed as a regression, and the next valid request is
     * computed fresh because the safety key is null.
     */
    public void clear(long gameTime) {
        memories.clear();
        lastDecision = Decision.empty();
        lastSafetyKey = null;
        lastGameTime = Math.max(0L, gameTime);
        nextDecisionGameTime = 0L;
    }

    /**
     * Applies the gates in a fixed order, and the first failing gate decides the reason. Ownership
     * failures and PvP designations erase memory, while unavailability and denied authority keep
     * it, so it can be reserved again once the station recovers. After a target is chosen, line of
     * sight and readiness only downgrade FIRE to TRACK, keeping the target and aiming angles.
     */
    private StationIntent decideStation(
            Request request,
            String stationId,
            StationSnapshot station,
            Map<UUID, TargetSnapshot> candidates,
            Map<UUID, Integer> allocation) {
        if (station.owner() == DnvAutonomyCore.DomainOwner.PLAYER) {
            memories.remove(stationId);
            return StationIntent.hold(Reason.PLAYER_DOMAIN_OVERRIDE);
        }
        if (station.owner() != DnvAutonomyCore.DomainOwner.AI) {
            memories.remove(stationId);
            return StationIntent.hold(Reason.DOMAIN_NOT_AUTHORIZED);
        }
        if (!station.available()) {
            return StationIntent.hold(Reason.STATION_UNAVAILABLE);
        }
        if (!station.readiness().authorityValid()) {
            return StationIntent.hold(Reason.AUTHORITY_DENIED);
        }
        Optional<UUID> designatedId = request.designatedTargetId();
        if (designatedId.isPresent()) {
            TargetSnapshot designatedCandidate = candidates.get(designatedId.orElseThrow());
            // A PvP-protected designated target stops this station in every targeting mode, even
            // INDEPENDENT, instead of letting it fall back to another target.
            if (designatedCandidate != null && designatedCandidate.kind().pvpProtected()) {
                memories.remove(stationId);
                return StationIntent.hold(Reason.PVP_TARGET_DENIED);
            }
        }

        List<EvaluatedTarget> legal = evaluateTargets(request, station, candidates.values());
        // The designation only counts if the designated target passed this station's legality
        // filter.
        EvaluatedTarget designated = designatedId
                .map(id -> legal.stream().filter(target -> id.equals(target.target().targetId())).findFirst().orElse(null))
                .orElse(null);
        if (station.policy().targetingMode() == TargetingMode.DESIGNATED_ONLY && designated == null) {
            memories.remove(stationId);
            return StationIntent.hold(designatedFailureReason(request, station, candidates, designatedId));
        }

        EvaluatedTarget selected = selectTarget(request, stationId, station.policy(), legal, designated, allocation);
        if (selected == null) {
            // Grace applies while at most lossGraceTicks have passed since the target was last
            // selected. Example: last seen at 100 with grace 40 holds the remembered target at 140
            // and gives NO_LEGAL_TARGET at 141. Memory is not refreshed here, so the window does
            // not extend.
            StationMemory memory = memories.get(stationId);
            if (memory != null
                    && request.gameTime() >= memory.lastSeenGameTime()
                    && request.gameTime() - memory.lastSeenGameTime() <= station.policy().lossGraceTicks()) {
                return new StationIntent(Optional.of(memory.targetId()), DnvAutonomyCore.DomainCommand.HOLD,
                        Reason.TARGET_MEMORY_GRACE, memory.localYaw(), memory.localPitch(), false);
            }
            memories.remove(stationId);
            return StationIntent.hold(Reason.NO_LEGAL_TARGET);
        }
        // Recorded before the line-of-sight and readiness checks, so a station that can only track
        // still keeps its target's acquisition time.
        remember(request.gameTime(), stationId, selected);
        // A per-station line-of-sight entry overrides the target's own flag; without an entry the
        // target's flag decides.
        if (!station.lineOfSight().getOrDefault(selected.target().targetId(),
                selected.target().lineOfSight())) {
            return selected.intent(DnvAutonomyCore.DomainCommand.TRACK, Reason.FIRING_LINE_BLOCKED, false);
        }
        if (!station.readiness().weaponAvailable()) {
            return selected.intent(DnvAutonomyCore.DomainCommand.TRACK, Reason.WEAPON_UNAVAILABLE, false);
        }
        if (!station.readiness().ammoAvailable()) {
            return selected.intent(DnvAutonomyCore.DomainCommand.TRACK, Reason.OUT_OF_AMMO, false);
        }
        if (!station.readiness().baseReady()) {
            return selected.intent(DnvAutonomyCore.DomainCommand.TRACK, Reason.WEAPON_NOT_READY, false);
        }
        if (!station.readiness().cooldownReady()) {
            return selected.intent(DnvAutonomyCore.DomainCommand.TRACK, Reason.COOLDOWN, false);
        }
        return selected.intent(DnvAutonomyCore.DomainCommand.FIRE, Reason.TARGET_AUTHORIZED, false);
    }

    /**
     * Filters candidates to those this station may engage and sorts them best first. The
     * designated target bypasses only the ambientEligible test, while the loaded, valid, kind,
     * range and envelope tests still apply. Score is threat minus one hundredth of the distance,
     * so threat 5 at distance 100 scores 4.0, and threat 4.5 at distance 20 scores 4.3 and ranks
     * first.
     */
    private List<EvaluatedTarget> evaluateTargets(
            Request request,
            StationSnapshot station,
            Iterable<TargetSnapshot> candidates) {
        List<EvaluatedTarget> legal = new ArrayList<>();
        for (TargetSnapshot target : candidates) {
            boolean designated = request.designatedTargetId().filter(target.targetId()::equals).isPresent();
            if (target.kind().pvpProtected()) {
                continue;
            }
            if (!target.loaded() || !target.valid() || (!target.ambientEligible() && !designated)
                    || !station.policy().allowedTargetKinds().contains(target.kind())) {
                continue;
            }
            RelativeTarget relative = relativeTarget(request, station.geometry(), target);
            if (relative.distance() < station.policy().minimumRange()
                    || relative.distance() > station.policy().maximumRange()) {
                continue;
            }
            if (!station.geometry().contains(relative.localYaw(), relative.localPitch())) {
                continue;
            }
            double score = target.threat() - relative.distance() * 0.01D;
            // The bonus places a legal designated target ahead of any candidate whose threat is
            // below about a million.
            if (designated && station.policy().targetingMode() != TargetingMode.INDEPENDENT) {
                score += 1_000_000.0D;
            }
            legal.add(new EvaluatedTarget(target, relative, score));
        }
        // Equal scores fall back to the id text, so the order does not depend on the candidate
        // order in the request.
        legal.sort(Comparator.comparingDouble(EvaluatedTarget::score).reversed()
                .thenComparing(candidate -> candidate.target().targetId().toString()));
        return legal;
    }

    /**
     * Returns null only when no legal target exists and no designation applies. Without a usable
     * memory the least-claimed target is taken; with one, the station stays on its current target
     * unless every switch condition holds.
     */
    private EvaluatedTarget selectTarget(
            Request request,
            String stationId,
            StationEngagementPolicy policy,
            List<EvaluatedTarget> legal,
            EvaluatedTarget designated,
            Map<UUID, Integer> allocation) {
        if (designated != null && policy.targetingMode() != TargetingMode.INDEPENDENT) {
            return designated;
        }
        if (legal.isEmpty()) {
            return null;
        }
        StationMemory memory = memories.get(stationId);
        if (memory == null) {
            return leastAllocated(legal, allocation);
        }
        EvaluatedTarget current = legal.stream()
                .filter(target -> memory.targetId().equals(target.target().targetId()))
                .findFirst()
                .orElse(null);
        if (current == null) {
            return leastAllocated(legal, allocation);
        }
        EvaluatedTarget best = legal.get(0);
        // Hold time counts from first acquisition, which remember keeps for as long as the same
        // target stays selected.
        long heldTicks = request.gameTime() - memory.acquiredGameTime();
        // A switch needs all of these: the target held for at least minimumHoldTicks, a different
        // best target, a score lead of at least switchAdvantage, and no more claims on best than
        // on current once this station's own claim is excluded. Example: current claimed only by
        // this station (1) and best by none (0) allows a switch, while best claimed by one other
        // station (1) keeps current.
        if (heldTicks < policy.minimumHoldTicks()
                || best.target().targetId().equals(current.target().targetId())
                || best.score() < current.score() + policy.switchAdvantage()
                || allocation.getOrDefault(best.target().targetId(), 0)
                    > allocation.getOrDefault(current.target().targetId(), 0) - 1) {
            return current;
        }
        return best;
    }

    /**
     * Pre-claims the remembered target of each AI station that will keep it, and returns a map
     * from station id to target id. A memory is skipped when ownership, availability or authority
     * would stop the station, when DESIGNATED_ONLY has no matching designation, or when a
     * different designation takes precedence. Otherwise it is kept only if the target is present
     * and still legal for that station.
     */
    private Map<String, UUID> reserveRetained(
            Request request,
            Map<UUID, TargetSnapshot> candidates,
            Map<UUID, Integer> allocation) {
        Map<String, UUID> retained = new HashMap<>();
        request.stations().forEach((stationId, station) -> {
            StationMemory memory = memories.get(stationId);
            // The last clause binds as one conjunction: outside INDEPENDENT mode, a present
            // designation for another target overrides memory only when designationOverridesMemory
            // says so.
            if (memory == null || station.owner() != DnvAutonomyCore.DomainOwner.AI
                    || !station.available() || !station.readiness().authorityValid()
                    || (station.policy().targetingMode() == TargetingMode.DESIGNATED_ONLY
                        && request.designatedTargetId().filter(memory.targetId()::equals).isEmpty())
                    || request.designatedTargetId().isPresent() && station.policy().targetingMode()
                        != TargetingMode.INDEPENDENT
                        && !request.designatedTargetId().orElseThrow().equals(memory.targetId())
                        && designationOverridesMemory(request, station, candidates)) {
                return;
            }
            TargetSnapshot target = candidates.get(memory.targetId());
            if (target != null && !evaluateTargets(request, station, List.of(target)).isEmpty()) {
                retained.put(stationId, memory.targetId());
                adjustAllocation(allocation, memory.targetId(), 1);
            }
        });
        return retained;
    }

    /**
     * True when the designated target is present and is either PvP-protected, which makes
     * decideStation hold, or legal for this station, which makes it the selection. In both cases
     * the remembered target would not be used.
     */
    private boolean designationOverridesMemory(
            Request request,
            StationSnapshot station,
            Map<UUID, TargetSnapshot> candidates) {
        TargetSnapshot designated = candidates.get(request.designatedTargetId().orElseThrow());
        return designated != null && (designated.kind().pvpProtected()
                || !evaluateTargets(request, station, List.of(designated)).isEmpty());
    }

    /**
     * Walks the score-sorted list and replaces the pick only on a strictly lower claim count, so
     * ties go to the higher score. Example: counts 1, 0, 0 in score order pick the second entry.
     */
    private static EvaluatedTarget leastAllocated(List<EvaluatedTarget> legal, Map<UUID, Integer> allocation) {
        EvaluatedTarget best = legal.get(0);
        int bestCount = allocation.getOrDefault(best.target().targetId(), 0);
        for (int i = 1; i < legal.size(); i++) {
            EvaluatedTarget candidate = legal.get(i);
            int count = allocation.getOrDefault(candidate.target().targetId(), 0);
            if (count < bestCount) {
                best = candidate;
                bestCount = count;
            }
        }
        return best;
    }

    /**
     * Entries that fall to zero or below are removed, so the map holds only positive counts and
     * getOrDefault yields zero for unclaimed targets.
     */
    private static void adjustAllocation(Map<UUID, Integer> allocation, UUID targetId, int delta) {
        int count = allocation.getOrDefault(targetId, 0) + delta;
        if (count <= 0) {
            allocation.remove(targetId);
        } else {
            allocation.put(targetId, count);
        }
    }

    /**
     * Keeps the original acquisition time while the same target stays selected and resets it to
     * now on a change; the last-seen time and aiming angles are refreshed every time.
     */
    private void remember(long gameTime, String stationId, EvaluatedTarget selected) {
        StationMemory previous = memories.get(stationId);
        long acquired = previous != null && previous.targetId().equals(selected.target().targetId())
                ? previous.acquiredGameTime()
                : gameTime;
        memories.put(stationId, new StationMemory(selected.target().targetId(), acquired, gameTime,
                selected.relative().localYaw(), selected.relative().localPitch()));
    }

    /**
     * Gives the reason DESIGNATED_ONLY found no usable designation. The envelope test here ignores
     * range, so a designated target inside the arcs but out of range, or of a disallowed kind,
     * falls through to DESIGNATED_TARGET_POLICY_DENIED.
     */
    private Reason designatedFailureReason(
            Request request,
            StationSnapshot station,
            Map<UUID, TargetSnapshot> candidates,
            Optional<UUID> designatedId) {
        if (designatedId.isEmpty()) {
            return Reason.DESIGNATED_TARGET_REQUIRED;
        }
        TargetSnapshot candidate = candidates.get(designatedId.orElseThrow());
        if (candidate == null || !candidate.loaded() || !candidate.valid()) {
            return Reason.DESIGNATED_TARGET_UNAVAILABLE;
        }
        if (candidate.kind().pvpProtected()) {
            return Reason.PVP_TARGET_DENIED;
        }
        RelativeTarget relative = relativeTarget(request, station.geometry(), candidate);
        if (!station.geometry().contains(relative.localYaw(), relative.localPitch())) {
            return Reason.DESIGNATED_TARGET_OUTSIDE_ENVELOPE;
        }
        return Reason.DESIGNATED_TARGET_POLICY_DENIED;
    }

    /**
     * Clears all memories and answers HOLD for every requested station. With a null safety key the
     * maximal window cannot cause reuse, so the next non-regressing request is computed fresh.
     */
    private Decision failClosed(Request request, Reason reason) {
        memories.clear();
        Map<String, StationIntent> stations = new LinkedHashMap<>();
        request.stations().keySet().forEach(stationId -> stations.put(stationId, StationIntent.hold(reason)));
        lastGameTime = request.gameTime();
        lastSafetyKey = null;
        nextDecisionGameTime = Long.MAX_VALUE;
        lastDecision = new Decision(request.gameTime(), request.candidates().size(), false,
                Collections.unmodifiableMap(stations));
        return lastDecision;
    }

    private static RelativeTarget relativeTarget(Request request, StationGeometryProfile geometry, TargetSnapshot target) {
        return relativeTarget(request.vehicleX(), request.vehicleY(), request.vehicleZ(), request.vehicleYaw(),
                geometry, target.x(), target.y(), target.z());
    }

    /**
     * Execution uses the exact deterministic envelope predicate used during ambient selection.
     */
    public static boolean withinExecutionEnvelope(
            double vehicleX,
            double vehicleY,
            double vehicleZ,
            float vehicleYaw,
            StationGeometryProfile geometry,
            StationEngagementPolicy policy,
            double targetX,
            double targetY,
            double targetZ) {
        // Applies only the range and arc tests; target kind and the loaded, valid and
        // line-of-sight flags play no part here. Non-finite inputs yield false instead of an
        // exception.
        Objects.requireNonNull(geometry, "geometry");
        Objects.requireNonNull(policy, "policy");
        if (!Double.isFinite(vehicleX) || !Double.isFinite(vehicleY) || !Double.isFinite(vehicleZ)
                || !Float.isFinite(vehicleYaw) || !Double.isFinite(targetX) || !Double.isFinite(targetY)
                || !Double.isFinite(targetZ)) {
            return false;
        }
        RelativeTarget relative = relativeTarget(vehicleX, vehicleY, vehicleZ, vehicleYaw, geometry, targetX, targetY, targetZ);
        return relative.distance() >= policy.minimumRange()
                && relative.distance() <= policy.maximumRange()
                && geometry.contains(relative.localYaw(), relative.localPitch());
    }

    /**
     * Converts a world target position into distance and angles relative to the station mount. The
     * mount offset is rotated by the vehicle yaw; for example, yaw 90 turns the mount offset (1,
     * 0, 0) into a world offset of roughly (0, 0, 1).
     */
    private static RelativeTarget relativeTarget(
            double vehicleX, double vehicleY, double vehicleZ, float vehicleYaw,
            StationGeometryProfile geometry, double targetX, double targetY, double targetZ) {
        double yaw = Math.toRadians(vehicleYaw);
        double cosine = Math.cos(yaw);
        double sine = Math.sin(yaw);
        double mountX = vehicleX + geometry.mountX() * cosine - geometry.mountZ() * sine;
        double mountY = vehicleY + geometry.mountY();
        double mountZ = vehicleZ + geometry.mountX() * sine + geometry.mountZ() * cosine;
        double dx = targetX - mountX;
        double dy = targetY - mountY;
        double dz = targetZ - mountZ;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double distance = Math.sqrt(horizontal * horizontal + dy * dy);
        // A target along +Z gives 0 and one along +X gives -90: atan2(1, 0) is 90 degrees, and
        // minus 90 is 0.
        float absoluteYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        // Removes both the vehicle heading and the station's base yaw, then wraps the result into
        // [-180, 180).
        float localYaw = wrapDegrees(absoluteYaw - vehicleYaw - geometry.baseYaw());
        // The floor keeps the denominator positive, so a target straight above gives a pitch near
        // 90 and a target at the mount gives 0.
        float localPitch = (float) Math.toDegrees(Math.atan2(dy, Math.max(1.0E-9D, horizontal)));
        return new RelativeTarget(distance, localYaw, localPitch);
    }

    /**
     * Spreads reuse windows by schedule key; floorMod keeps the spread between 0 and 4 even if key
     * times 31 overflows. Example: key 0 gives 17 mod 5 = 2, an interval of 12, and key 1 gives 48
     * mod 5 = 3, an interval of 13. The sum saturates at Long.MAX_VALUE.
     */
    private static long nextDecisionTime(long gameTime, int scheduleKey) {
        int spread = Math.floorMod(scheduleKey * 31 + 17, MIN_DECISION_INTERVAL_TICKS / 2);
        long interval = MIN_DECISION_INTERVAL_TICKS + spread;
        return gameTime > Long.MAX_VALUE - interval ? Long.MAX_VALUE : gameTime + interval;
    }

    /**
     * Maps any finite angle into [-180, 180). Example: 190 becomes -170 and -190 becomes 170,
     * while 540 leaves 180 after the remainder and becomes -180.
     */
    private static float wrapDegrees(float degrees) {
        degrees %= 360.0F;
        if (degrees >= 180.0F) {
            degrees -= 360.0F;
        }
        if (degrees < -180.0F) {
            degrees += 360.0F;
        }
        return degrees;
    }

    /**
     * Trims the id and requires 1 to 96 characters; the trimmed form is returned and becomes the
     * stored key.
     */
    private static String requireId(String value, String name) {
        String normalized = Objects.requireNonNull(value, name).trim();
        if (normalized.isEmpty() || normalized.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException(name + " must be bounded text");
        }
        return normalized;
    }

    /**
     * Kinds marked true are PvP-protected: evaluateTargets never admits them, and designating one
     * that is among the candidates makes each station reaching the designation check hold with
     * PVP_TARGET_DENIED.
     */
    public enum TargetKind {
        LIVING(false), VEHICLE(false), PROJECTILE(false), PLAYER(true), PLAYER_OCCUPIED_VEHICLE(true), UNKNOWN(false);

        private final boolean pvpProtected;

        TargetKind(boolean pvpProtected) {
            this.pvpProtected = pvpProtected;
        }

        public boolean pvpProtected() {
            return pvpProtected;
        }
    }

    /**
     * Only INDEPENDENT and DESIGNATED_ONLY are tested by this class. The other modes behave like
     * SHARED_PREFERRED, where a legal designation overrides the ambient choice.
     */
    public enum TargetingMode { SHARED_PREFERRED, INDEPENDENT, DESIGNATED_ONLY, SELF_DEFENSE, SECTOR_DEFENSE }

    public enum Reason {
        TARGET_AUTHORIZED, NO_LEGAL_TARGET, TARGET_MEMORY_GRACE, PLAYER_DOMAIN_OVERRIDE,
        DOMAIN_NOT_AUTHORIZED, STATION_UNAVAILABLE, AUTHORITY_DENIED, OUT_OF_AMMO,
        WEAPON_UNAVAILABLE, WEAPON_NOT_READY, COOLDOWN, FIRING_LINE_BLOCKED,
        DESIGNATED_TARGET_REQUIRED, DESIGNATED_TARGET_UNAVAILABLE, DESIGNATED_TARGET_OUTSIDE_ENVELOPE,
        DESIGNATED_TARGET_POLICY_DENIED, PVP_TARGET_DENIED, TIME_REGRESSION
    }

    public record YawArc(float minimum, float maximum) {
        /**
         * Both ends must lie in [-180, 180]; a minimum above the maximum describes an arc crossing
         * the ±180 seam.
         */
        public YawArc {
            if (!Float.isFinite(minimum) || !Float.isFinite(maximum)
                    || minimum < -180.0F || minimum > 180.0F || maximum < -180.0F || maximum > 180.0F) {
                throw new IllegalArgumentException("yaw arc must be finite and normalized");
            }
        }

        /**
         * The full circle is checked first because wrapping 180 gives -180, which would shrink
         * (-180, 180) to a single point. Otherwise a reversed range matches either side of the
         * seam; for example, (170, -170) contains 175 and -175 but not 0.
         */
        public boolean contains(float value) {
            if (!Float.isFinite(value)) {
                return false;
            }
            if (minimum == -180.0F && maximum == 180.0F) {
                return true;
            }
            value = wrapDegrees(value);
            float lower = wrapDegrees(minimum);
            float upper = wrapDegrees(maximum);
            return lower <= upper ? value >= lower && value <= upper : value >= lower || value <= upper;
        }
    }

    public record PitchArc(float minimum, float maximum) {
        /**
         * Bounds must lie in [-90, 90] with the minimum not above the maximum; contains is
         * inclusive and never wraps.
         */
        public PitchArc {
            if (!Float.isFinite(minimum) || !Float.isFinite(maximum)
                    || minimum < -90.0F || maximum > 90.0F || maximum < minimum) {
                throw new IllegalArgumentException("pitch arc is invalid");
            }
        }

        public boolean contains(float value) {
            return Float.isFinite(value) && value >= minimum && value <= maximum;
        }
    }

    public record StationGeometryProfile(
            String profileId,
            long revision,
            double mountX,
            double mountY,
            double mountZ,
            float baseYaw,
            List<YawArc> allowedYawArcs,
            PitchArc pitchArc,
            List<YawArc> forbiddenYawArcs,
            boolean allowReposition) {

        /**
         * Copies both arc lists, requires one to four allowed arcs and at most four forbidden
         * ones, and normalizes baseYaw into [-180, 180).
         */
        public StationGeometryProfile {
            profileId = requireId(profileId, "profileId");
            if (revision < 0L || !Double.isFinite(mountX) || !Double.isFinite(mountY)
                    || !Double.isFinite(mountZ) || !Float.isFinite(baseYaw)) {
                throw new IllegalArgumentException("geometry values must be finite");
            }
            allowedYawArcs = List.copyOf(Objects.requireNonNull(allowedYawArcs, "allowedYawArcs"));
            forbiddenYawArcs = List.copyOf(Objects.requireNonNull(forbiddenYawArcs, "forbiddenYawArcs"));
            Objects.requireNonNull(pitchArc, "pitchArc");
            if (allowedYawArcs.isEmpty() || allowedYawArcs.size() > MAX_YAW_ARCS
                    || forbiddenYawArcs.size() > MAX_YAW_ARCS
                    || allowedYawArcs.stream().anyMatch(Objects::isNull)
                    || forbiddenYawArcs.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("geometry yaw arc budget is invalid");
            }
            baseYaw = wrapDegrees(baseYaw);
        }

        /**
         * A forbidden arc wins over an allowed one, so an angle inside both is rejected.
         */
        public boolean contains(float localYaw, float localPitch) {
            if (!Float.isFinite(localYaw) || !Float.isFinite(localPitch)) {
                return false;
            }
            float normalizedYaw = wrapDegrees(localYaw);
            return pitchArc.contains(localPitch)
                    && allowedYawArcs.stream().anyMatch(arc -> arc.contains(normalizedYaw))
                    && forbiddenYawArcs.stream().noneMatch(arc -> arc.contains(normalizedYaw));
        }

        /**
         * Tests a direction from the mount against this envelope, given the vehicle yaw.
         */
        public boolean containsDirection(double dx, double dy, double dz, float vehicleYaw) {
            // The direction is taken from the mount, so no offset is applied. Directions shorter
            // than 1e-6 (squared length below 1e-12) are rejected, and contains wraps the
            // unwrapped yaw computed below.
            if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)
                    || dx * dx + dy * dy + dz * dz < 1.0E-12D) {
                return false;
            }
            float localYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F - vehicleYaw - baseYaw;
            float localPitch = (float) Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
            return contains(localYaw, localPitch);
        }
    }

    public record StationEngagementPolicy(
            TargetingMode targetingMode,
            Set<TargetKind> allowedTargetKinds,
            double minimumRange,
            double maximumRange,
            double switchAdvantage,
            int minimumHoldTicks,
            int lossGraceTicks) {

        /**
         * Requires a non-empty kind set, 0 <= minimumRange < maximumRange, a non-negative
         * switchAdvantage, and both tick values between 0 and MAX_POLICY_TICKS.
         */
        public StationEngagementPolicy {
            Objects.requireNonNull(targetingMode, "targetingMode");
            allowedTargetKinds = Set.copyOf(Objects.requireNonNull(allowedTargetKinds, "allowedTargetKinds"));
            if (allowedTargetKinds.isEmpty() || allowedTargetKinds.stream().anyMatch(Objects::isNull)
                    || !Double.isFinite(minimumRange) || !Double.isFinite(maximumRange)
                    || minimumRange < 0.0D || maximumRange <= minimumRange
                    || !Double.isFinite(switchAdvantage) || switchAdvantage < 0.0D
                    || minimumHoldTicks < 0 || minimumHoldTicks > MAX_POLICY_TICKS
                    || lossGraceTicks < 0 || lossGraceTicks > MAX_POLICY_TICKS) {
                throw new IllegalArgumentException("station policy contains invalid bounds");
            }
        }
    }

    public record WeaponReadiness(
            boolean ammoAvailable, boolean cooldownReady, boolean authorityValid,
            boolean weaponAvailable, boolean baseReady) {

        /**
         * Shorter form that assumes the weapon is present and its base is ready.
         */
        public WeaponReadiness(boolean ammoAvailable, boolean cooldownReady, boolean authorityValid) {
            this(ammoAvailable, cooldownReady, authorityValid, true, true);
        }

        public static WeaponReadiness ready() {
            return new WeaponReadiness(true, true, true);
        }
    }

    public record TargetSnapshot(
            UUID targetId,
            TargetKind kind,
            double x,
            double y,
            double z,
            double threat,
            boolean loaded,
            boolean valid,
            boolean lineOfSight,
            boolean ambientEligible) {

        /**
         * Positions and threat must be finite and threat non-negative, which keeps the scores in
         * evaluateTargets finite.
         */
        public TargetSnapshot {
            Objects.requireNonNull(targetId, "targetId");
            Objects.requireNonNull(kind, "kind");
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Double.isFinite(threat) || threat < 0.0D) {
                throw new IllegalArgumentException("target values must be finite");
            }
        }
    }

    public record StationSnapshot(
            DnvAutonomyCore.DomainOwner owner,
            boolean available,
            StationGeometryProfile geometry,
            StationEngagementPolicy policy,
            WeaponReadiness readiness,
            Map<UUID, Boolean> lineOfSight) {

        public StationSnapshot {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(geometry, "geometry");
            Objects.requireNonNull(policy, "policy");
            Objects.requireNonNull(readiness, "readiness");
            // The copy may hold at most MAX_CANDIDATES entries; Map.copyOf rejects null keys and
            // values.
            lineOfSight = Map.copyOf(Objects.requireNonNull(lineOfSight, "lineOfSight"));
            if (lineOfSight.size() > MAX_CANDIDATES) {
                throw new IllegalArgumentException("station observation budget exceeded");
            }
        }

        public StationSnapshot(
                DnvAutonomyCore.DomainOwner owner,
                boolean available,
                StationGeometryProfile geometry,
                StationEngagementPolicy policy,
                WeaponReadiness readiness) {
            // No overrides, so each target's own line-of-sight flag applies.
            this(owner, available, geometry, policy, readiness, Map.of());
        }
    }

    public record Request(
            long gameTime,
            int scheduleKey,
            double vehicleX,
            double vehicleY,
            double vehicleZ,
            float vehicleYaw,
            Optional<UUID> designatedTargetId,
            List<TargetSnapshot> candidates,
            Map<String, StationSnapshot> stations) {

        /**
         * Besides the bounds, candidate ids must be unique. Station ids are trimmed into an
         * insertion-ordered copy, which fixes the order in which decide walks and allocates
         * stations. Ids that are equal after trimming collapse to one entry, and the later one
         * wins.
         */
        public Request {
            if (gameTime < 0L || !Double.isFinite(vehicleX) || !Double.isFinite(vehicleY)
                    || !Double.isFinite(vehicleZ) || !Float.isFinite(vehicleYaw)) {
                throw new IllegalArgumentException("request pose and time must be finite");
            }
            designatedTargetId = Objects.requireNonNull(designatedTargetId, "designatedTargetId");
            candidates = List.copyOf(Objects.requireNonNull(candidates, "candidates"));
            if (candidates.size() > MAX_CANDIDATES) {
                throw new IllegalArgumentException("candidate budget exceeded");
            }
            Set<UUID> identities = new LinkedHashSet<>();
            if (candidates.stream().anyMatch(Objects::isNull)
                    || candidates.stream().anyMatch(candidate -> !identities.add(candidate.targetId()))) {
                throw new IllegalArgumentException("candidates must be non-null and unique");
            }
            Objects.requireNonNull(stations, "stations");
            if (stations.size() > MAX_STATIONS) {
                throw new IllegalArgumentException("station budget exceeded");
            }
            Map<String, StationSnapshot> copied = new LinkedHashMap<>();
            stations.forEach((stationId, station) -> copied.put(
                    requireId(stationId, "stationId"), Objects.requireNonNull(station, "station")));
            stations = Collections.unmodifiableMap(copied);
        }
    }

    public record StationIntent(
            Optional<UUID> targetId,
            DnvAutonomyCore.DomainCommand command,
            Reason reason,
            float localYaw,
            float localPitch,
            boolean requestReposition) {

        public StationIntent {
            targetId = Objects.requireNonNull(targetId, "targetId");
            Objects.requireNonNull(command, "command");
            Objects.requireNonNull(reason, "reason");
            if (!Float.isFinite(localYaw) || !Float.isFinite(localPitch)) {
                throw new IllegalArgumentException("station intent angles must be finite");
            }
            // FIRE must name a target; TRACK and HOLD may carry one or not.
            if (command == DnvAutonomyCore.DomainCommand.FIRE && targetId.isEmpty()) {
                throw new IllegalArgumentException("fire intent requires a target");
            }
        }

        /**
         * Target-less HOLD with zero angles, returned whenever a gate fails without a target to
         * report.
         */
        private static StationIntent hold(Reason reason) {
            return new StationIntent(Optional.empty(), DnvAutonomyCore.DomainCommand.HOLD, reason, 0.0F, 0.0F, false);
        }
    }

    public record Decision(
            long evaluatedGameTime,
            int candidateCount,
            boolean cached,
            Map<String, StationIntent> stationIntents) {

        public Decision {
            if (evaluatedGameTime < 0L || candidateCount < 0 || candidateCount > MAX_CANDIDATES) {
                throw new IllegalArgumentException("decision counters are invalid");
            }
            // Copied into an insertion-ordered read-only map, so intents keep the request's
            // station order.
            stationIntents = Collections.unmodifiableMap(
                    new LinkedHashMap<>(Objects.requireNonNull(stationIntents, "stationIntents")));
        }

        /**
         * Seed value before any computation; the reuse path cannot return it because reuse
         * requires a non-null safety key.
         */
        private static Decision empty() {
            return new Decision(0L, 0, false, Map.of());
        }

        /**
         * Same content with the cached flag set; evaluatedGameTime still names the call that
         * computed it.
         */
        private Decision asCached() {
            return new Decision(evaluatedGameTime, candidateCount, true, stationIntents);
        }
    }

    private record EvaluatedTarget(TargetSnapshot target, RelativeTarget relative, double score) {
        /**
         * Carries this evaluation's target id and aiming angles into an intent.
         */
        private StationIntent intent(DnvAutonomyCore.DomainCommand command, Reason reason, boolean reposition) {
            return new StationIntent(Optional.of(target.targetId()), command, reason,
                    relative.localYaw(), relative.localPitch(), reposition);
        }
    }

    private record RelativeTarget(double distance, float localYaw, float localPitch) {
    }

    /**
     * acquiredGameTime drives the minimum hold, lastSeenGameTime drives the loss grace, and the
     * angles are replayed during grace.
     */
    private record StationMemory(UUID targetId, long acquiredGameTime, long lastSeenGameTime,
                                 float localYaw, float localPitch) {
    }

    /** A cached decision is reused only while this execution-critical state stays unchanged. */
    private record SafetyKey(
            Optional<UUID> designated,
            Map<String, StationSafety> stations,
            Map<UUID, TargetSafety> targets) {

        /**
         * Captures every station field and, per candidate, the kind and flags that gate legality,
         * but not positions or threat. Comparison uses record and map equality, so the order of
         * map entries does not matter.
         */
        private static SafetyKey from(Request request) {
            Map<String, StationSafety> stations = new LinkedHashMap<>();
            request.stations().forEach((stationId, station) -> stations.put(stationId,
                    new StationSafety(station.owner(), station.available(), station.geometry(),
                            station.policy(), station.readiness(), station.lineOfSight())));
            Map<UUID, TargetSafety> targets = new LinkedHashMap<>();
            request.candidates().forEach(target -> targets.put(target.targetId(),
                    new TargetSafety(target.kind(), target.loaded(), target.valid(),
                            target.ambientEligible(), target.lineOfSight())));
            return new SafetyKey(request.designatedTargetId(), Collections.unmodifiableMap(stations), Map.copyOf(targets));
        }
    }

    private record StationSafety(
            DnvAutonomyCore.DomainOwner owner, boolean available, StationGeometryProfile geometry,
            StationEngagementPolicy policy, WeaponReadiness readiness, Map<UUID, Boolean> lineOfSight) {
    }

    private record TargetSafety(
            TargetKind kind, boolean loaded, boolean valid, boolean ambientEligible, boolean lineOfSight) {
    }
}
