/*
 * Builds the detail record for one managed vehicle from an optional weapon diagnostics snapshot.
 * It returns CORE_CHANGED if the selection moved, DIAGNOSTICS_PENDING without weapons, and STALE
 * when the sample's age falls outside 0..40 ticks. Otherwise it returns SAMPLED, with each weapon
 * mapped and its reason rewritten for display.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.core.DnvSbwWeaponDiagnostics;
import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleDirectory;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

final class DnvManagedVehicleDetailProjector {
    private DnvManagedVehicleDetailProjector() {
    }

    static boolean visibleTo(UUID requester, boolean administrator, UUID owner) {
        // Administrators see every vehicle, others only their own. owner must be non-null, since
        // equals is called on it.
        return administrator || owner.equals(requester);
    }

    static DnvManagedVehicleDirectory.Detail project(
            DnvManagedVehicleDirectory.Selection requested,
            DnvManagedVehicleDirectory.Selection current,
            boolean routeSupported,
            Optional<DnvSbwWeaponDiagnostics.Snapshot> sample,
            long gameTime
    ) {
        if (!requested.equals(current)) {
            return unavailable(requested, DnvManagedVehicleDirectory.DetailStatus.CORE_CHANGED);
        }
        if (sample.isEmpty() || sample.orElseThrow().weapons().isEmpty()) {
            return new DnvManagedVehicleDirectory.Detail(requested,
                    DnvManagedVehicleDirectory.DetailStatus.DIAGNOSTICS_PENDING, routeSupported, 0L, List.of());
        }
        var snapshot = sample.orElseThrow();
        // With game time 1000 and capture at 950, age is 50, which exceeds 40, so the result is
        // STALE with age 50. A capture time ahead of game time gives a negative age, reported as
        // 0.
        var age = gameTime - snapshot.capturedGameTime();
        if (age < 0L || age > 40L) {
            return new DnvManagedVehicleDirectory.Detail(requested, DnvManagedVehicleDirectory.DetailStatus.STALE,
                    routeSupported, Math.max(0L, age), List.of());
        }
        return new DnvManagedVehicleDirectory.Detail(requested, DnvManagedVehicleDirectory.DetailStatus.SAMPLED,
                routeSupported, age, snapshot.weapons().stream().map(weapon ->
                new DnvManagedVehicleDirectory.Weapon(weapon.stationId(), weapon.weaponName(),
                        weapon.physicalOwner().name(), displayReason(weapon), weapon.ammoCount(),
                        weapon.canShoot(), weapon.cooldownRemainingTicks())).toList());
    }

    /**
     * Outside STATION_HOLD, an OUT_OF_AMMO gate with ammo left becomes WEAPON_UNAVAILABLE and
     * other gate reasons pass through. Under STATION_HOLD, readiness arc reasons are re-derived:
     * canShoot false with 3 rounds gives WEAPON_NOT_READY, and canShoot true with no cooldown
     * keeps the arc reason. Unlisted arc reasons fall back to the gate reason.
     */
    private static String displayReason(DnvSbwWeaponDiagnostics.WeaponSnapshot weapon) {
        if (!"STATION_HOLD".equals(weapon.gateReason())) {
            return "OUT_OF_AMMO".equals(weapon.gateReason()) && weapon.ammoCount() > 0
                    ? "WEAPON_UNAVAILABLE" : weapon.gateReason();
        }
        // Readiness-type arc reasons are re-derived from the weapon's live state.
        return switch (weapon.arcReason()) {
            case "OUT_OF_AMMO", "COOLDOWN", "WEAPON_NOT_READY" -> weapon.canShoot()
                    ? (weapon.cooldownRemainingTicks() > 0 ? "COOLDOWN" : weapon.arcReason())
                    : (weapon.ammoCount() > 0 ? "WEAPON_NOT_READY" : "OUT_OF_AMMO");
            case "WEAPON_UNAVAILABLE", "FIRING_LINE_BLOCKED" -> weapon.arcReason();
            default -> weapon.gateReason();
        };
    }

    static DnvManagedVehicleDirectory.Detail unavailable(
            DnvManagedVehicleDirectory.Selection requested, DnvManagedVehicleDirectory.DetailStatus status) {
        // Unavailable details never advertise a route and carry age 0 with no weapons.
        return new DnvManagedVehicleDirectory.Detail(requested, status, false, 0L, List.of());
    }
}
