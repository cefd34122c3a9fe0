/*
 * Decides whether the close-in air defense may fire and whether one of its zones can engage a
 * contact, using only static tests. The defense needs power plus multicrew or an active secondary
 * battery. A contact must then pass range and elevation tests, followed by a side test and a
 * bearing-sector test that depend on the zone.
 */
package com.telrelin.libertad.naval;

/** Rules for the close-in air defense. */
public final class AirDefenseRules {
	public static final int ZONES = 4;
	public static final int PULSE_TICKS = 8;
	public static final int RANGE = 150;	// spherical; squared in all range tests
	public static final float PULSE_DAMAGE = 45.0F;
	public static final float FIRE_VOLUME = 0.75F;
	public static final int FIRE_SOUND_RANGE = 200;

	private AirDefenseRules() {}

	/**
	 * The defense fires only while powered and either multicrew or the secondary battery is active.
	 */
	public static boolean enabled(boolean multicrew, boolean secondaryActive, boolean powered) {
		return powered && (multicrew || secondaryActive);
	}

	/**
	 * Whether a point in local model coordinates lies in the superstructure area.
	 */
	public static boolean nearSuperstructure(double x, double y, double z) {
		return Math.abs(x) <= 6.0 && Math.abs(z) <= 30.0 && y >= 3.0 && y <= 18.0;
	}

	/**
	 * Returns true when the close-in defense can engage this world-space contact.
	 */
	public static boolean covers(int zone, double localX, double relativeX, double relativeY, double relativeZ,
			boolean closeDefense) {
		double range2 = relativeX * relativeX + relativeY * relativeY + relativeZ * relativeZ;
		// Compares squared distances so no square root is needed. For example, a contact at (90,
		// 0, 120) has a squared range of exactly 22500, which equals 150 squared and still passes
		// because the test is strictly greater.
		if (range2 > RANGE * (double) RANGE) return false;
		double horizontal = Math.hypot(relativeX, relativeZ);
		// This is the elevation above the horizontal plane in degrees. atan2 gives +90 or -90 when
		// the horizontal distance is zero.
		double above = Math.toDegrees(Math.atan2(relativeY, horizontal));
		double allowedElevation = -22.0;
		if (above < allowedElevation) return false;
		// Close defense skips the side and bearing tests once the range and elevation tests have
		// passed.
		if (closeDefense) return true;
		double side = (zone & 1) == 0 ? 1.0 : -1.0;	// even zones on one side, odd zones on the other
		// A mount on the centerline (localX of 0) counts only for even zones.
		if (localX * side < 0.0 || (localX == 0.0 && side < 0.0)) return false;
		if (above > 80.0) return true;
		// Multiplying X by the side mirrors odd zones, so both sides share one sector. For
		// example, in an odd zone, relativeX -10 with relativeZ 0 gives a bearing of 90.
		double bearing = Math.toDegrees(Math.atan2(relativeX * side, relativeZ));
		// Zones 0 and 1 use a plain interval. Zones 2 and 3 use a sector that wraps through 180.
		return zone < 2
				? bearing >= -18.0 && bearing <= 146.0
				: bearing >= 38.0 || bearing <= -160.0;
	}
}
