/*
 * Defines immutable records for querying and viewing managed vehicles, validated in their
 * constructors. A Query may name a Selection, which identifies a vehicle by id, dimension, core id
 * and core revision. A View lists up to 64 Vehicle summaries and may add a Detail for one
 * selection, with up to 256 weapons. Vehicle.selection() turns a summary into the Selection that
 * queries and combat requests carry.
 */
package com.telrelin.doggiesnewvehicle.mission;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Bounded contract for the managed vehicle directory. */
public final class DnvManagedVehicleDirectory {
    /**
     * Upper bound on View.vehicles; a view built with 65 vehicles throws.
     */
    public static final int MAX_VEHICLES = 64;
    /**
     * Upper bound on Detail.weapons.
     */
    public static final int MAX_WEAPONS = 256;

    private DnvManagedVehicleDirectory() {
    }

    public record Query(UUID requestId, Optional<Selection> selected) {
        public Query {
            Objects.requireNonNull(requestId, "requestId");
            selected = Objects.requireNonNull(selected, "selected");
        }
    }

    public record Selection(UUID vehicleId, String dimension, UUID coreId, long coreRevision) {
        public Selection {
            Objects.requireNonNull(vehicleId, "vehicleId");
            Objects.requireNonNull(coreId, "coreId");
            // The dimension here must be non-blank, which is stricter than Vehicle.dimension.
            dimension = text(dimension, 256);
            if (coreRevision < 0L) {
                throw new IllegalArgumentException("negative core revision");
            }
        }
    }

    public record View(
            UUID requestId,
            boolean administrator,
            String issue,
            List<Vehicle> vehicles,
            Optional<Detail> detail) {
        public View {
            Objects.requireNonNull(requestId, "requestId");
            // The issue only needs to be non-null and at most 96 characters, so an empty string is
            // accepted.
            issue = Objects.requireNonNull(issue, "issue");
            // Copying rejects null lists and elements and stops later changes by the caller from
            // reaching the view.
            vehicles = List.copyOf(vehicles);
            detail = Objects.requireNonNull(detail, "detail");
            if (issue.length() > 96 || vehicles.size() > MAX_VEHICLES) {
                throw new IllegalArgumentException("managed vehicle directory is out of bounds");
            }
        }
    }

    public record Vehicle(
            UUID vehicleId,
            String vehicleTypeId,
            String dimension,
            int x,
            int y,
            int z,
            String flightMode,
            String runtimeState,
            boolean teleportAllowed,
            UUID coreId,
            long coreRevision) {
        /**
         * The coordinates are not range-checked; only ids, the revision and string lengths are
         * validated.
         */
        public Vehicle {
            Objects.requireNonNull(vehicleId, "vehicleId");
            Objects.requireNonNull(coreId, "coreId");
            if (coreRevision < 0L) {
                throw new IllegalArgumentException("negative core revision");
            }
            vehicleTypeId = Objects.requireNonNull(vehicleTypeId, "vehicleTypeId");
            dimension = Objects.requireNonNull(dimension, "dimension");
            flightMode = Objects.requireNonNull(flightMode, "flightMode");
            runtimeState = Objects.requireNonNull(runtimeState, "runtimeState");
            // These strings may be blank; only their lengths are capped.
            if (vehicleTypeId.length() > 256 || dimension.length() > 256
                    || flightMode.length() > 64 || runtimeState.length() > 64) {
                throw new IllegalArgumentException("managed vehicle summary is out of bounds");
            }
        }

        /**
         * Builds a new Selection on each call; a vehicle whose dimension is blank passes its own
         * checks, but this call then throws IllegalArgumentException.
         */
        public Selection selection() {
            return new Selection(vehicleId, dimension, coreId, coreRevision);
        }
    }

    public record Detail(
            Selection identity,
            DetailStatus status,
            boolean routeSupported,
            long sampleAgeTicks,
            List<Weapon> weapons) {
        public Detail {
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(status, "status");
            weapons = List.copyOf(weapons);
            // Only a sampled detail may list weapons.
            if (sampleAgeTicks < 0L || weapons.size() > MAX_WEAPONS
                    || (status != DetailStatus.SAMPLED && !weapons.isEmpty())) {
                throw new IllegalArgumentException("invalid vehicle detail");
            }
        }
    }

    public record Weapon(
            String stationId,
            String weaponName,
            String controlOwner,
            String gateReason,
            int ammoCount,
            boolean canShoot,
            int cooldownTicks) {
        public Weapon {
            // Every weapon string must be non-blank; the station and weapon name may be up to 160
            // characters, the other two up to 64.
            stationId = text(stationId, 160);
            weaponName = text(weaponName, 160);
            controlOwner = text(controlOwner, 64);
            gateReason = text(gateReason, 64);
            // Zero ammo and zero cooldown are valid.
            if (ammoCount < 0 || cooldownTicks < 0) {
                throw new IllegalArgumentException("negative weapon counters");
            }
        }
    }

    /** Rejects null, blank or overlong text. */
    private static String text(String value, int maximum) {
        // A null value raises NullPointerException; blank or over-length text raises
        // IllegalArgumentException.
        Objects.requireNonNull(value, "text");
        if (value.isBlank() || value.length() > maximum) {
            throw new IllegalArgumentException("text is out of bounds");
        }
        return value;
    }

    /**
     * Only SAMPLED allows a Detail to carry weapons; the other statuses require an empty list.
     */
    public enum DetailStatus {
        SAMPLED,
        DIAGNOSTICS_PENDING,
        STALE,
        CORE_CHANGED,
        NOT_AVAILABLE
    }
}
