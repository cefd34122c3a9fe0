/*
 * Tracks which player sits in each of three seats (0 is the helm, 1 and 2 are the side seats) and
 * hands out epoch-stamped Control capabilities. Any reassignment, mode toggle or restore issues
 * new epochs, so capabilities that were handed out earlier stop matching. A fire request is stored
 * with its tick and consumed at most once, and static helpers map mounts and view yaw to seats.
 */
package com.telrelin.libertad.naval;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Revocable weapon-control capability and the player-independent state of the optional multicrew model.
 */
public final class CrewControl {
	private final SalvoControl.Control[] occupants = new SalvoControl.Control[3];
	private final SalvoControl.Control[] requests = new SalvoControl.Control[3];
	private final long[] requestedAt = new long[3];
	/**
	 * This counter only grows. Each new Control takes the next value, so an old copy never equals
	 * a fresh one.
	 */
	private long epoch;
	/**
	 * MIN_VALUE marks that no toggle has happened yet, which disables the cooldown.
	 */
	private long lastToggle = Long.MIN_VALUE;
	private boolean multicrew;

	public boolean multicrew() {
		return multicrew;
	}

	/**
	 * Begins a new seat session unless the same player is already bound to the seat.
	 */
	public void assign(int seat, UUID player) {
		if (seat < 0 || seat >= occupants.length) return;
		SalvoControl.Control old = occupants[seat];
		// Reassigning the same player keeps the existing epoch, so a capability they already hold
		// stays valid. Assigning null to an empty seat also returns here.
		if (Objects.equals(player, old == null ? null : old.player())) return;
		occupants[seat] = player == null ? null : new SalvoControl.Control(player, ++epoch);
		// A pending request from the previous session is discarded.
		requests[seat] = null;
	}

	/** The side seats hold control only in multicrew mode; the helm seat always does. */
	public SalvoControl.Control controller(int seat) {
		// In multicrew mode every in-range seat passes, since seat < 0 was already excluded.
		// Otherwise only the helm seat passes.
		if (seat < 0 || seat >= occupants.length || (multicrew ? seat < 0 : seat != 0)) return null;
		return occupants[seat];
	}

	public boolean current(int seat, SalvoControl.Control control) {
		return control != null && control.equals(controller(seat));
	}

	public boolean toggle(UUID player, long gameTime) {
		SalvoControl.Control helm = controller(0);
		if (helm == null || !helm.player().equals(player)
				|| lastToggle != Long.MIN_VALUE && gameTime - lastToggle < 10L) return false;
		lastToggle = gameTime;
		multicrew = !multicrew;
		// Reissuing epochs makes every capability from before the mode switch fail current().
		invalidate();
		return true;
	}

	public void restore(boolean enabled) {
		this.multicrew = enabled;
		Arrays.fill(occupants, null);
		Arrays.fill(requests, null);
		lastToggle = Long.MIN_VALUE;
		epoch++;
	}

	private void invalidate() {
		for (int i = 0; i < occupants.length; i++) {
			if (occupants[i] != null) occupants[i] = new SalvoControl.Control(occupants[i].player(), ++epoch);
		}
		Arrays.fill(requests, null);
	}

	public void request(int seat, UUID player, long gameTime) {
		SalvoControl.Control control = controller(seat);
		if (control == null || !control.player().equals(player)) return;
		// Stores the capability as it was at request time, so a reassignment before consume()
		// makes the request fail.
		requests[seat] = control;
		requestedAt[seat] = gameTime;
	}

	public boolean consume(int seat, long gameTime) {
		SalvoControl.Control requested = requests[seat];
		// Requests are one-shot and are cleared whether or not they validate.
		requests[seat] = null;
		long age = gameTime - requestedAt[seat];
		// The request must be consumed on the same tick or the next one. A request at 50 is
		// accepted at 51 and refused at 52, and a negative age, from a clock that went backwards,
		// is refused too.
		return current(seat, requested) && age >= 0 && age <= 1;
	}

	/** Side seat for a mount: 1 for positive local X, otherwise 2. */
	public static int sideSeat(double localX) {
		return localX > 0.0 ? 1 : 2;
	}

	/**
	 * Whether a seat controls the given mount.
	 * @param mount indices 0..5 are helm-only; 6..23 belong to the side seat in multicrew mode
	 */
	public static boolean controls(boolean multicrew, int seat, int mount, double localX) {
		if (mount < 0 || mount >= 24) return false;
		if (mount < 6) return seat == 0;
		return multicrew ? seat == sideSeat(localX) : seat == 0;
	}

	/**
	 * Clamps the view yaw to within 90 degrees of the seat's facing relative to the bow.
	 */
	public static float viewYaw(float yaw, float bow, int seat, boolean firstPerson) {
		if (seat < 0 || seat > 2 || seat == 0 && !firstPerson) return yaw;
		float center = bow + (seat == 1 ? -90 : seat == 2 ? 90 : 0);
		// Java's % keeps the sign of the dividend, so the two adjustments below move delta into
		// [-180, 180).
		float delta = (yaw - center) % 360;
		if (delta >= 180) delta -= 360;
		if (delta < -180) delta += 360;
		// Shifts yaw by the amount that clamping removed. With bow 0 and seat 1 the center is -90;
		// a yaw of 60 gives a delta of 150, clamped to 90, so the result is 0.
		float locked = yaw + Math.max(-90, Math.min(90, delta)) - delta;
		return locked;
	}
}
