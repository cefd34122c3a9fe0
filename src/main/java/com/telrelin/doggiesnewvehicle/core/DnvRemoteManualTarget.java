package com.telrelin.doggiesnewvehicle.core;

import java.util.Optional;
import java.util.UUID;

/**
 * A turret that can be driven remotely, exposing its definition and owning player.
 */
public interface DnvRemoteManualTarget {
	DnvTurretDefinition remoteManualDefinition();

	UUID remoteManualOwner();

	/** The authority a remote session leases its station from; the same instance on every call. */
	Optional<DnvControlAuthority> remoteManualControl();

	/** The station id of remoteManualControl that remote sessions claim. */
	String remoteManualStation();

	/**
	 * Turns the weapon by the given degrees while the player holds the station's remote lease at
	 * that revision; false when the lease or the turret does not allow it.
	 */
	boolean applyRemoteManualAim(UUID player, long sessionRevision, float yawDelta, float elevationDelta);

	/** Applies a test-mechanism intent for the session; "NONE" on success, else a reason code. */
	String applyRemoteManualMechanism(UUID player, UUID session, long sessionRevision,
			DnvRemoteWeaponMechanism.Intent intent);

	/** Interrupts the test mechanism if it belongs to the session. */
	void endRemoteManualMechanism(UUID session);

	Optional<DnvRemoteWeaponMechanism.Snapshot> remoteManualMechanism();
}
