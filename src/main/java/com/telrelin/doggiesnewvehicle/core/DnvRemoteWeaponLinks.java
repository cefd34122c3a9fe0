/*
 * Holds an in-memory registry of remote weapon stations. Each station has an owner, a dimension
 * and a position, and links to at most one target; a target-to-station map keeps each target
 * linked to at most one station. apply is the only mutation path: ownership, then replay by
 * operation id, then the expected revision, then action rules; success bumps the revision and
 * updates both maps. Outcomes are stored as bounded receipts so an identical retry replays its
 * result, even after retirement. snapshot and restore round-trip the state, rejecting oversized or
 * conflicting data.
 */
package com.telrelin.doggiesnewvehicle.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class DnvRemoteWeaponLinks {
	public static final int MAX_STATIONS = 256;
	public static final int MAX_RECEIPTS = 512;

	private final Map<UUID, Station> stations = new LinkedHashMap<>();
	/**
	 * Inverse of Station.target: target id to the id of the station linked to it.
	 */
	private final Map<UUID, UUID> targets = new LinkedHashMap<>();
	/**
	 * Insertion order lets remember evict the oldest receipt first.
	 */
	private final Map<Operation, Receipt> receipts = new LinkedHashMap<>();

	public Optional<Station> station(UUID id) {
		return Optional.ofNullable(stations.get(id));
	}

	public Optional<Station> at(String dimension, long position) {
		return stations.values().stream()
				.filter(station -> station.dimension().equals(dimension) && station.position() == position)
				.findFirst();
	}

	/**
	 * Building the station first lets its constructor reject a bad dimension key before any
	 * duplicate check; new stations start at revision 0 with no target and leave no receipt.
	 */
	public Reason create(UUID id, UUID owner, String dimension, long position) {
		Station station = new Station(id, owner, dimension, position, 0, Optional.empty());
		if (stations.containsKey(id) || at(dimension, position).isPresent()) {
			return Reason.STATION_EXISTS;
		}
		if (stations.size() >= MAX_STATIONS) {
			return Reason.CAPACITY;
		}
		stations.put(id, station);
		return Reason.NONE;
	}

	public Result apply(Request request, Reason observation) {
		Objects.requireNonNull(observation);
		Station station = stations.get(request.station());
		// With no station, only an exact retry of a stored RETIRE is replayed; every other request
		// gets STATION_MISSING with revision -1 and is not remembered.
		if (station == null) {
			Receipt retired = receipts.get(new Operation(request.actor(), request.operation()));
			if (retired == null || !retired.request().equals(request) || request.action() != Action.RETIRE) {
				return result(request, Reason.STATION_MISSING, -1);
			}
			return new Result(retired.reason(), retired.revision(), request.operation(), true);
		}
		// Ownership is checked before the receipt lookup, and NOT_OWNER results are never
		// remembered.
		if (!station.owner().equals(request.actor())) {
			return result(request, Reason.NOT_OWNER, station.revision());
		}
		var key = new Operation(request.actor(), request.operation());
		Receipt previous = receipts.get(key);
		// Reusing an operation id with a different request yields OPERATION_CONFLICT without
		// overwriting the stored receipt.
		if (previous != null) {
			return previous.request().equals(request)
					? new Result(previous.reason(), previous.revision(), request.operation(), true)
					: result(request, Reason.OPERATION_CONFLICT, station.revision());
		}
		// The caller's observation only counts when the expected revision matches; otherwise the
		// result is STALE_REVISION.
		Reason reason = request.expectedRevision() != station.revision() ? Reason.STALE_REVISION : observation;
		if (reason == Reason.NONE) {
			// At Long.MAX_VALUE only RETIRE can proceed, and the guard below keeps the increment
			// from overflowing.
			if (station.revision() == Long.MAX_VALUE && request.action() != Action.RETIRE) {
				reason = Reason.REVISION_EXHAUSTED;
			} else if (request.action() == Action.LINK && station.target().isPresent()) {
				reason = Reason.STATION_ALREADY_LINKED;
			} else if ((request.action() == Action.REPLACE || request.action() == Action.UNLINK)
					&& station.target().isEmpty()) {
				reason = Reason.STATION_UNLINKED;
			} else if (request.target().isPresent()) {
				Target target = request.target().orElseThrow();
				UUID occupied = targets.get(target.id());
				if (!station.dimension().equals(target.dimension())) {
					reason = Reason.WRONG_DIMENSION;
				} else if (station.target().equals(request.target())) {
					reason = Reason.SAME_TARGET;
				} else if (occupied != null && !occupied.equals(station.id())) {
					reason = Reason.TARGET_ALREADY_LINKED;
				}
			}
		}
		long revision = station.revision();
		if (reason == Reason.NONE) {
			if (revision < Long.MAX_VALUE) {
				revision++;
			}
			// The old target is released before the new one is mapped, so REPLACE never leaves two
			// targets pointing at the station.
			station.target().ifPresent(target -> targets.remove(target.id()));
			if (request.action() == Action.RETIRE) {
				stations.remove(station.id());
			} else {
				stations.put(station.id(), new Station(station.id(), station.owner(), station.dimension(),
						station.position(), revision, request.target()));
				request.target().ifPresent(target -> targets.put(target.id(), station.id()));
			}
		}
		// Rejections are remembered too, so a retry of the same request replays the original
		// rejection even if the station has changed since.
		remember(new Receipt(request, reason, revision));
		return result(request, reason, revision);
	}

	private void remember(Receipt receipt) {
		// Evicts from the oldest end until there is room; an evicted operation can then be applied
		// again as new.
		while (receipts.size() >= MAX_RECEIPTS) {
			receipts.remove(receipts.keySet().iterator().next());
		}
		receipts.put(new Operation(receipt.request().actor(), receipt.request().operation()), receipt);
	}

	public Snapshot snapshot() {
		return new Snapshot(List.copyOf(stations.values()), List.copyOf(receipts.values()));
	}

	public static DnvRemoteWeaponLinks restore(Snapshot snapshot) {
		var state = new DnvRemoteWeaponLinks();
		if (snapshot.stations().size() > MAX_STATIONS || snapshot.receipts().size() > MAX_RECEIPTS) {
			throw new IllegalArgumentException("RWS state exceeds capacity");
		}
		for (Station station : snapshot.stations()) {
			// create rejects duplicate ids and positions; the snapshot's station then replaces the
			// placeholder, so its stored revision and target survive.
			if (state.create(station.id(), station.owner(), station.dimension(), station.position()) != Reason.NONE) {
				throw new IllegalArgumentException("duplicate station");
			}
			station.target().ifPresent(target -> {
				if (!station.dimension().equals(target.dimension())
						|| state.targets.putIfAbsent(target.id(), station.id()) != null) {
					throw new IllegalArgumentException("conflicting target");
				}
			});
			state.stations.put(station.id(), station);
		}
		for (Receipt receipt : snapshot.receipts()) {
			var key = new Operation(receipt.request().actor(), receipt.request().operation());
			if (state.receipts.putIfAbsent(key, receipt) != null) {
				throw new IllegalArgumentException("duplicate operation");
			}
		}
		return state;
	}

	private static Result result(Request request, Reason reason, long revision) {
		return new Result(reason, revision, request.operation(), false);
	}

	public enum Action {
		LINK, UNLINK, REPLACE, RETIRE
	}

	public enum Reason {
		NONE, STATION_EXISTS, STATION_MISSING, STATION_CHANGED, STATION_UNLOADED, NOT_OWNER, ACTOR_UNAVAILABLE,
		TOO_FAR, WRONG_DIMENSION, TARGET_UNLOADED, TARGET_CHANGED, TARGET_NOT_REMOTE_MANUAL_CAPABLE,
		TARGET_NOT_OWNED, STATION_ALREADY_LINKED, STATION_UNLINKED, TARGET_ALREADY_LINKED, SAME_TARGET,
		STALE_REVISION, OPERATION_CONFLICT, REVISION_EXHAUSTED, CAPACITY, STORAGE_INVALID, DRAFT_EXPIRED, DRAFT_MISSING
	}

	public record Station(UUID id, UUID owner, String dimension, long position, long revision, Optional<Target> target) {
		public Station {
			Objects.requireNonNull(id);
			Objects.requireNonNull(owner);
			dimension = key(dimension);
			Objects.requireNonNull(target);
			if (revision < 0) throw new IllegalArgumentException("negative revision");
		}
	}

	public record Target(UUID id, String type, String dimension) {
		public Target {
			Objects.requireNonNull(id);
			type = key(type);
			dimension = key(dimension);
		}
	}

	public record Request(UUID actor, UUID operation, UUID station, long expectedRevision, Action action, Optional<Target> target) {
		public Request {
			Objects.requireNonNull(actor);
			Objects.requireNonNull(operation);
			Objects.requireNonNull(station);
			Objects.requireNonNull(action);
			Objects.requireNonNull(target);
			// A target must be present exactly when the action is LINK or REPLACE.
			if (expectedRevision < 0 || (action == Action.LINK || action == Action.REPLACE) != target.isPresent()) {
				throw new IllegalArgumentException("invalid RWS request");
			}
		}
	}

	/**
	 * replayed is true only when the result comes from a stored receipt rather than a fresh
	 * evaluation.
	 */
	public record Result(Reason reason, long revision, UUID operation, boolean replayed) {
		public boolean accepted() {
			return reason == Reason.NONE;
		}
	}

	public record Receipt(Request request, Reason reason, long revision) {
		public Receipt {
			Objects.requireNonNull(request);
			Objects.requireNonNull(reason);
			if (revision < 0) throw new IllegalArgumentException("invalid receipt revision");
		}
	}

	public record Snapshot(List<Station> stations, List<Receipt> receipts) {
		public Snapshot {
			stations = List.copyOf(stations);
			receipts = List.copyOf(receipts);
		}
	}

	private record Operation(UUID actor, UUID id) {
	}

	private static String key(String value) {
		// Accepts a lowercase namespace, a colon and a path, at most 256 characters, such as
		// "abc:def/ghi"; null or anything else throws.
		if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
			throw new IllegalArgumentException("invalid resource key");
		}
		return value;
	}
}
