/*
 * Runs the secondary battery's automatic targeting as a small state machine of OFF, ACTIVE and
 * RETURNING, owned by one controller capability. While ACTIVE it hands out one scan token at a
 * time, no more often than every 100 ticks. Publishing a scan builds each station's in-arc hostile
 * solutions and an ordered reserve list, then replaces assignments with the allocator's result.
 * retain() keeps a still-valid assignment or moves the station to its least-shared reserve target.
 * A controller change, stop or restore drops the scan in flight and all targets.
 */
package com.telrelin.libertad.naval;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Automatic target assignment for the secondary stations. Scan input is bounded:
 * at most 32 contacts and 18 stations.
 */
public final class SecondaryDirector {
	private static final int MAX_HOSTILE_CONTACTS = 32;
	private static final int SCAN_INTERVAL_TICKS = 100;
	private static final int MAX_SOLUTIONS_PER_STATION = 32;
	/**
	 * This allows 18 stations.
	 */
	private static final int MAX_STATIONS = 6 + 6 * 2;

	public enum Mode { OFF, ACTIVE, RETURNING }
	public enum Relation { HOSTILE, FRIENDLY, NEUTRAL }

	public record Contact(UUID id, Relation relation, double priority) {}

	/** A firing station with its clear aim solution per contact. */
	public record Station(String id, SalvoControl.Arc arc,
			Map<UUID, MountGeometry.Angles> clearSolutions) {
		public Station {
			if (clearSolutions.size() > MAX_SOLUTIONS_PER_STATION)
				throw new IllegalArgumentException("Too many per-station solutions");
			clearSolutions = Map.copyOf(clearSolutions);
		}
	}

	/** One asynchronous scan's private identity. Completion is accepted only if this is still current. */
	public static final class Scan {
		private Scan() {}
	}

	private SalvoControl.Control controller;
	private Mode mode = Mode.OFF;
	private long nextScanAt;
	/**
	 * Holds the only accepted scan token, compared by reference.
	 */
	private Scan inFlight;
	/**
	 * Maps station id to target. The map is replaced as a whole, never edited in place.
	 */
	private Map<String, UUID> assignments = Map.of();
	/**
	 * Per-station fallback targets in priority order, used by retain().
	 */
	private final Map<String, List<UUID>> reserves = new HashMap<>();

	public Mode mode() { return mode; }
	public Map<String, UUID> assignments() { return assignments; }

	/** An unchanged controller keeps the mode; any change of controller stops it. */
	public void updateController(SalvoControl.Control current) {
		// Control is a record, so the same player with a new seat epoch still counts as a change
		// and stops the director.
		if (Objects.equals(controller, current)) return;
		controller = current;
		stop();
	}

	/** Only the current controller may change the mode. */
	public boolean setEnabled(SalvoControl.Control requester, boolean enabled) {
		if (controller == null || !controller.equals(requester)) return false;
		if (enabled) mode = Mode.ACTIVE;
		else stop();
		return true;
	}

	private void stop() {
		// OFF and RETURNING are left as they are. Dropping inFlight makes any scan in progress
		// fail to publish.
		if (mode == Mode.ACTIVE) mode = Mode.RETURNING;
		inFlight = null;
		assignments = Map.of();
		reserves.clear();
	}

	/** Called once the mounts are back at their home position. */
	public void reachedHome() {
		if (mode == Mode.RETURNING) mode = Mode.OFF;
	}

	/** Resets to an idle state without a controller; mounts away from home keep returning. */
	public void restoreIdle(boolean awayFromHome) {
		controller = null;
		inFlight = null;
		assignments = Map.of();
		reserves.clear();
		// Resetting this lets the first scan start at once when the mode becomes ACTIVE again.
		nextScanAt = 0;
		mode = awayFromHome ? Mode.RETURNING : Mode.OFF;
	}

	/** Returns a scan token at most once per 100 game ticks; returns null otherwise. */
	public Scan beginScan(long gameTime) {
		if (mode != Mode.ACTIVE || inFlight != null || gameTime < nextScanAt) return null;
		// addExact throws on overflow rather than wrapping to a past tick.
		nextScanAt = Math.addExact(gameTime, SCAN_INTERVAL_TICKS);
		return inFlight = new Scan();
	}

	/** Filters and publishes a scan atomically. The scan budget is checked before any target mutation. */
	public boolean completeScan(Scan scan, List<Contact> contacts, List<Station> stations) {
		return publishScan(scan, contacts, stations, true);
	}

	/** Publishes a scan result; the scan stays in flight unless it is complete. */
	public boolean publishScan(Scan scan, List<Contact> orderedContacts, List<Station> orderedStations, boolean complete) {
		// Stale or foreign tokens are refused by identity, as is any publish after the mode has
		// left ACTIVE.
		if (scan == null || scan != inFlight || mode != Mode.ACTIVE) return false;
		// A complete scan releases its token before the budget check, so a scan that throws here
		// cannot publish again.
		if (complete) inFlight = null;
		if (orderedContacts.size() > MAX_HOSTILE_CONTACTS || orderedStations.size() > MAX_STATIONS) {
			throw new IllegalArgumentException("Secondary scan exceeded its input budget");
		}
		List<TargetAllocator.Candidate> markers = new ArrayList<>();
		HashSet<UUID> hostile = new HashSet<>();
		for (Contact contact : orderedContacts) {
			// Only hostile contacts become candidates. All contacts, whatever their relation,
			// still count as detected below.
			if (contact.relation() == Relation.HOSTILE) {
				markers.add(new TargetAllocator.Candidate(contact.id(), contact.priority()));
				hostile.add(contact.id());
			}
		}
		List<TargetAllocator.Station> constraints = new ArrayList<>();
		Set<UUID> detected = orderedContacts.stream().map(Contact::id).collect(Collectors.toSet());
		// Sorts by ascending priority, and by id when priorities tie, so the order is
		// deterministic.
		markers.sort(Comparator.comparingDouble(TargetAllocator.Candidate::priority)
				.thenComparing(TargetAllocator.Candidate::targetId));
		for (Station station : orderedStations) {
			HashSet<UUID> clearSolutions = new HashSet<>();
			for (var candidate : station.clearSolutions().entrySet()) {
				// A solution counts only for a hostile contact whose aim lies inside the station's
				// arc.
				if (hostile.contains(candidate.getKey()) && station.arc().allows(candidate.getValue())) {
					clearSolutions.add(candidate.getKey());
				}
			}
			constraints.add(new TargetAllocator.Station(
					station.id(), assignments.get(station.id()), clearSolutions, null, true, false));
			List<UUID> previous = reserves.getOrDefault(station.id(), List.of());
			// The reserve starts as this station's clear hostile targets, in candidate order.
			ArrayList<UUID> reserve = new ArrayList<>(markers.stream().map(TargetAllocator.Candidate::targetId)
					.filter(clearSolutions::contains).toList());
			// Old reserve entries absent from this scan are appended, up to 32. Entries detected
			// but no longer hostile or clear are dropped.
			for (UUID id : previous) {
				if (reserve.size() >= MAX_HOSTILE_CONTACTS) break;
				if (!detected.contains(id) && !reserve.contains(id)) reserve.add(id);
			}
			reserves.put(station.id(), reserve);
		}
		assignments = TargetAllocator.assign(markers, constraints);
		return true;
	}

	/** Keeps a still valid assignment; otherwise drops it and picks the least-shared reserve target. */
	public boolean retain(String station, UUID target, Relation relation, SalvoControl.Arc arc,
			MountGeometry.Angles aim, boolean clear) {
		// Only acts on the exact target the station currently holds.
		if (mode != Mode.ACTIVE || target == null || !target.equals(assignments.get(station))) return false;
		if (relation == Relation.HOSTILE && clear && aim != null && arc.allows(aim)) return true;
		HashMap<String, UUID> shifted = new HashMap<>(assignments);
		shifted.remove(station);
		List<UUID> reserve = reserves.get(station);
		if (reserve != null) {
			// Removes the failed target so it cannot be chosen again.
			reserve.remove(target);
			if (!reserve.isEmpty()) {
				HashMap<UUID, Integer> load = new HashMap<>();
				// Counts how many other stations hold each target.
				for (UUID assigned : shifted.values()) load.merge(assigned, 1, Integer::sum);
				// min returns the first of any tied entries. With reserve [A, B], where A is held
				// by two stations and B by none, B is chosen.
				UUID next = reserve.stream().min(Comparator
						.comparingInt(id -> load.getOrDefault(id, 0))).orElseThrow();
				shifted.put(station, next);
			}
		}
		// With no reserve left, the station simply loses its assignment. The method returns false
		// even when it switched targets.
		assignments = Map.copyOf(shifted);
		return false;
	}
}
