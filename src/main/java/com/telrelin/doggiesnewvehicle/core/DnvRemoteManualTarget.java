package com.telrelin.doggiesnewvehicle.core;

import java.util.UUID;

/**
 * A turret that can be driven remotely, exposing its definition and owning player.
 */
public interface DnvRemoteManualTarget {
	DnvTurretDefinition remoteManualDefinition();

	UUID remoteManualOwner();
}
