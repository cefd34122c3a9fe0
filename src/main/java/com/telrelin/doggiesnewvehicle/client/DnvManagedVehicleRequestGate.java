/*
 * Tracks one outstanding directory query and the age, in ticks, of the last accepted view. begin
 * issues a query with a random request id. accept takes a view only when it carries that id and
 * any detail it holds matches the query's selection. Age starts at, and is reset to, the expiry
 * value, so data counts as expired until a view is accepted.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleDirectory;

import java.util.Optional;
import java.util.UUID;

/** Guards temporary vehicle widgets so stale detail cannot be shown or acted upon. */
final class DnvManagedVehicleRequestGate {
	static final int REFRESH_TICKS = 20;
	/**
	 * Accepted data expires after three refresh intervals, 60 ticks, and an unanswered query is
	 * dropped after the same count.
	 */
	static final int EXPIRY_TICKS = REFRESH_TICKS * 3;
	private DnvManagedVehicleDirectory.Query pending;
	private int pendingTicks;
	private int age = EXPIRY_TICKS;

	DnvManagedVehicleDirectory.Query begin(
			Optional<DnvManagedVehicleDirectory.Selection> selection) {
		pending = new DnvManagedVehicleDirectory.Query(UUID.randomUUID(), selection);
		pendingTicks = 0;
		return pending;
	}

	boolean accept(DnvManagedVehicleDirectory.View view) {
		if (pending == null || !pending.requestId().equals(view.requestId()))
			return false;
		if (view.detail().isPresent() && !pending.selected().equals(
				view.detail().map(DnvManagedVehicleDirectory.Detail::identity)))
			return false;
		pending = null;
		age = 0;
		return true;
	}

	void tick() {
		age = Math.min(EXPIRY_TICKS, age + 1);
		if (pending != null && ++pendingTicks >= EXPIRY_TICKS)
			pending = null;
	}

	void invalidate() {
		pending = null;
		age = EXPIRY_TICKS;
	}

	boolean waiting() {
		return pending != null;
	}

	boolean refreshDue() {
		return !waiting() && age >= REFRESH_TICKS;
	}

	boolean expired() {
		return age >= EXPIRY_TICKS;
	}
}
