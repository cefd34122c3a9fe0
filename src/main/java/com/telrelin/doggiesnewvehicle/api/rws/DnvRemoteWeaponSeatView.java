/*
 * Exposes a seat's facing angles and whether it belongs to a menu.
 */
package com.telrelin.doggiesnewvehicle.api.rws;

import java.util.UUID;

public interface DnvRemoteWeaponSeatView {
	boolean matchesMenu(UUID menu);

	float facingYaw();

	float facingPitch();
}
