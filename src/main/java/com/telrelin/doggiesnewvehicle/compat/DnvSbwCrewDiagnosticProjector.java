/*
 * Turns each station weapon's live state into one diagnostic record. For every weapon name it
 * gathers the station's aim channel snapshot, the weapon state, the gun's ammo and readiness, the
 * desired aim angles and a fire-gate reason, then hands a WeaponDraft to the diagnostics sink.
 * recordStation pairs weapons with frames and decisions by list position. recordInactive fills the
 * same draft with NaN angles and a reason supplied by the caller. Both go through draft, which
 * fills in defaults for a missing intent or weapon state.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.core.DnvSbwWeaponDiagnostics;
import com.telrelin.doggiesnewvehicle.core.DnvStationEngagementCore;
import com.telrelin.doggiesnewvehicle.core.DnvWeaponFireGate;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class DnvSbwCrewDiagnosticProjector {
    private final VehicleEntity vehicle;
    private final DnvSbwAimChannelRuntime aimChannels;
    private final DnvSbwWeaponDiagnostics diagnostics;

    DnvSbwCrewDiagnosticProjector(
        VehicleEntity vehicle,
        DnvSbwAimChannelRuntime aimChannels,
        DnvSbwWeaponDiagnostics diagnostics
    ) {
        this.vehicle = Objects.requireNonNull(vehicle, "vehicle");
        this.aimChannels = Objects.requireNonNull(aimChannels, "aimChannels");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
    }

    void recordStation(
        String station,
        List<String> weapons,
        String crewMember,
        DnvSbwStationRuntime stations,
        DnvStationEngagementCore.StationIntent stationIntent,
        Entity target,
        List<DnvSbwStationRuntime.WeaponFrame> frames,
        List<DnvWeaponFireGate.Decision> decisions,
        int tick
    ) {
        // One channel snapshot is taken per call and shared by every weapon of the station.
        DnvSbwAimChannelRuntime.ChannelSnapshot channel = aimChannels.snapshot(station, crewMember);
        for (int index = 0; index < weapons.size(); index++) {
            String weapon = weapons.get(index);
            // Frames and decisions are matched to weapons by index, and a shorter list yields
            // null. For example, three weapons with two decisions give the third weapon NaN angles
            // if it has no frame, and the reason WEAPON_UNAVAILABLE.
            DnvSbwStationRuntime.WeaponFrame frame = index < frames.size() ? frames.get(index) : null;
            DnvSbwStationRuntime.WeaponState state = stations.weapon(weapon);
            DnvWeaponFireGate.Decision decision = index < decisions.size() ? decisions.get(index) : null;
            DiagnosticGun gun = diagnosticGun(weapon, frame == null ? null : frame.gunData());
            float[] desired = frame == null
                ? new float[] { Float.NaN, Float.NaN }
                : desiredAngles(frame.desired());
            // target is dereferenced directly here, so recordStation needs a non-null target,
            // unlike recordInactive.
            diagnostics.record(draft(
                station, stationIntent, channel, Optional.of(target.getUUID()), weapon, state, gun, desired,
                tick, decision == null ? DnvWeaponFireGate.Reason.WEAPON_UNAVAILABLE.name()
                    : decision.reason().name()));
        }
    }

    void recordInactive(
        String station,
        List<String> weapons,
        DnvSbwStationRuntime stations,
        DnvStationEngagementCore.StationIntent stationIntent,
        DnvSbwAimChannelRuntime.ChannelSnapshot channel,
        Entity target,
        int tick,
        DnvWeaponFireGate.Reason reason
    ) {
        for (String weapon : weapons) {
            // stations may be null on this path, and the state then falls back to the defaults
            // chosen in draft.
            DnvSbwStationRuntime.WeaponState state = stations == null ? null : stations.weapon(weapon);
            diagnostics.record(draft(
                station, stationIntent, channel, Optional.ofNullable(target).map(Entity::getUUID), weapon, state,
                diagnosticGun(weapon, null), new float[] { Float.NaN, Float.NaN }, tick, reason.name()));
        }
    }

    private DnvSbwWeaponDiagnostics.WeaponDraft draft(
        String station,
        DnvStationEngagementCore.StationIntent stationIntent,
        DnvSbwAimChannelRuntime.ChannelSnapshot channel,
        Optional<UUID> target,
        String weapon,
        DnvSbwStationRuntime.WeaponState state,
        DiagnosticGun gun,
        float[] desired,
        int tick,
        String gateReason
    ) {
        // A null intent gives "STATION_UNAVAILABLE" with zero local angles. A null state gives
        // zero aligned ticks, both clearances false and zero cooldown. channel is dereferenced, so
        // it must be non-null.
        return new DnvSbwWeaponDiagnostics.WeaponDraft(
            station, weapon, target,
            stationIntent == null ? "STATION_UNAVAILABLE" : stationIntent.reason().name(),
            stationIntent == null ? 0.0F : stationIntent.localYaw(),
            stationIntent == null ? 0.0F : stationIntent.localPitch(),
            channel.channelId(), channel.owner(), channel.reason(), channel.actualYaw(),
            channel.actualPitch(), desired[0], desired[1],
            state == null ? 0 : state.alignedTicks(),
            state != null && state.blockLineClear(), state != null && state.fireCorridorClear(),
            gun.ammoCount(), gun.canShoot(), state == null ? 0 : state.cooldownRemaining(tick), gateReason);
    }

    /**
     * Prefers the GunData already in the frame and otherwise looks the gun up by weapon name. A
     * missing gun, or any runtime or linkage failure, becomes zero ammo and not shootable, and
     * negative ammo is clamped to zero.
     */
    private DiagnosticGun diagnosticGun(String weapon, GunData known) {
        try {
            GunData data = known == null ? vehicle.getGunData(weapon) : known;
            if (data == null) return new DiagnosticGun(0, false);
            return new DiagnosticGun(
                Math.max(0, vehicle.getAmmo(data)), data.canShoot(vehicle.getAmmoSupplier()));
        } catch (RuntimeException | LinkageError ignored) {
            return new DiagnosticGun(0, false);
        }
    }

    /**
     * Converts a direction vector to yaw and pitch in degrees. (0,0,1) gives atan2(1,0)=90, minus
     * 90, so yaw 0; (1,0,0) gives yaw -90. Straight up (0,1,0) has xz clamped to 1e-9, giving
     * pitch about -90, so upward is negative pitch.
     */
    private static float[] desiredAngles(Vec3 desired) {
        double xz = Math.sqrt(desired.x * desired.x + desired.z * desired.z);
        return new float[] {
            (float) Math.toDegrees(Math.atan2(desired.z, desired.x)) - 90.0F,
            (float) -Math.toDegrees(Math.atan2(desired.y, Math.max(1.0E-9, xz)))
        };
    }

    private record DiagnosticGun(int ammoCount, boolean canShoot) {
    }
}
