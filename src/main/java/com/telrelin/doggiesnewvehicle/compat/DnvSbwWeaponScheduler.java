/*
 * Supplies the pure helpers an automated crew uses to decide whether and when a vehicle weapon
 * fires. Each fire attempt gets a deterministic operation id, which goes into a bounded audit map
 * so a repeated attempt is rejected. Alongside that are a round-robin choice of the next ready
 * weapon, an aim check based on the dot product of normalised vectors, and a conversion from
 * rounds per minute to a tick interval. The muzzle index comes from the gun's shoot-position data.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class DnvSbwWeaponScheduler {

    private DnvSbwWeaponScheduler() {
    }

    /**
     * Returns false and leaves the map unchanged when the operation id is already present.
     * Otherwise it evicts entries, first key in the map's iteration order, until there is room,
     * then stores the audit.
     */
    static boolean rememberFireAttempt(Map<UUID, DnvSbwCrewAutonomy.FireAudit> audits,
            DnvSbwCrewAutonomy.FireAudit audit, int maximumAudits) {
        Objects.requireNonNull(audits, "audits");
        Objects.requireNonNull(audit, "audit");
        if (audits.containsKey(audit.operationId())) {
            return false;
        }
        while (audits.size() >= maximumAudits) {
            audits.remove(audits.keySet().iterator().next());
        }
        audits.put(audit.operationId(), audit);
        return true;
    }

    /**
     * The newline separators keep adjacent fields from running together. The name-based UUID means
     * identical inputs always give the same id, so a retried attempt maps to the same audit key.
     */
    static UUID fireOperationId(UUID coreId, long coreRevision, String stationId, String weaponName,
            UUID targetId, long gameTime, int fireIndex) {
        String canonical = coreId + "\n" + coreRevision + "\n" + stationId + "\n" + weaponName
                + "\n" + targetId + "\n" + gameTime + "\n" + fireIndex;
        return UUID.nameUUIDFromBytes(canonical.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Scans every slot once, starting at startIndex and wrapping around. A null entry counts as
     * not ready. For example, with ready [false, true, true] and startIndex 5, the scan starts at
     * 2 and returns 2; it returns -1 when nothing is ready.
     */
    static int selectReadyWeapon(List<Boolean> ready, int startIndex) {
        Objects.requireNonNull(ready, "ready");
        if (ready.isEmpty()) {
            return -1;
        }
        int start = Math.floorMod(startIndex, ready.size());
        for (int offset = 0; offset < ready.size(); offset++) {
            int index = Math.floorMod(start + offset, ready.size());
            if (Boolean.TRUE.equals(ready.get(index))) {
                return index;
            }
        }
        return -1;
    }

    static boolean isAligned(Vec3 current, Vec3 desired, double minimumDot) {
        // Vectors of near-zero length are rejected before normalising, so an undefined direction
        // never counts as aligned.
        return current != null
                && desired != null
                && current.lengthSqr() > 0.00000001D
                && desired.lengthSqr() > 0.00000001D
                && current.normalize().dot(desired.normalize()) >= minimumDot;
    }

    static boolean isPointAligned(Vec3 current, Vec3 desired) {
        // The threshold is the cosine of 0.1 degrees, so the two directions must lie within a
        // tenth of a degree of each other.
        return isAligned(current, desired, Math.cos(Math.toRadians(0.1D)));
    }

    static int fireIntervalTicks(int rpm) {
        // 1200 is the number of ticks in a minute at 20 ticks per second. 600 rpm gives 2 ticks,
        // 700 rpm gives ceil(1.71) = 2, and 5000 rpm is floored at 1; a non-positive rpm falls
        // back to 20.
        return rpm <= 0 ? 20 : Math.max(1, (int) Math.ceil(1200.0D / rpm));
    }

    static int currentFireIndex(GunData gunData) {
        ShootPos shootPos = gunData.get(GunProp.SHOOT_POS);
        int size = shootPos.getPositions().size();
        if (size <= 1) {
            return 0;
        }
        // When positions are bound to ammo, ammo 3 with 4 positions gives index 2, and ammo 0
        // clamps to 0.
        if (shootPos.getBoundUpWithAmmoAmount()) {
            return Mth.clamp(gunData.ammo.get() - 1, 0, size - 1);
        }
        return Math.floorMod(gunData.fireIndex.get(), size);
    }
}
