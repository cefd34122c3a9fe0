/*
 * Holds one vehicle's crew controller together with its configured crew core, and tracks whether
 * that core still validates against a catalog revision. install passes an item tag to the core
 * installation step; when it is accepted, install stores the snapshot, stamps the revision and
 * becomes ACTIVE. revalidate checks the stored snapshot again against the current adapter template
 * unless it is already ACTIVE at that revision. It reinstalls the core on success, and on failure
 * it clears the controller's runtime and moves to CATALOG_REJECTED. remove and the clear methods
 * reset to NO_CORE, and occupant sync and station decisions go straight to the controller.
 */
package com.telrelin.doggiesnewvehicle.ai;

import com.telrelin.doggiesnewvehicle.item.DnvVehicleCrewCoreInstallation;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class DnvVehicleCrewRuntime {
    private final DnvVehicleCrewController controller;
    /**
     * Last accepted snapshot, where null means no core. disarm keeps it, so a rejected core can be
     * rearmed by a later revalidate.
     */
    private DnvVehicleCrewProfile.Snapshot configuredCore;
    /**
     * The value -1 means no revision has been validated yet. Incoming revisions must be
     * non-negative, so -1 never equals a real revision.
     */
    private long validatedCatalogRevision = -1L;
    private State state = State.NO_CORE;

    public DnvVehicleCrewRuntime(UUID vehicleId, String vehicleTypeId) {
        this.controller = new DnvVehicleCrewController(vehicleId, vehicleTypeId);
    }

    public State state() {
        return this.state;
    }

    public long validatedCatalogRevision() {
        return this.validatedCatalogRevision;
    }

    public DnvVehicleCrewController.RuntimeRevision revision() {
        return this.controller.revision();
    }

    public Optional<UUID> configuredCoreId() {
        return this.configuredCore == null ? Optional.empty() : Optional.of(this.configuredCore.coreId());
    }

    public Optional<UUID> configuredBy() {
        return this.configuredCore == null ? Optional.empty() : Optional.of(this.configuredCore.configuredBy());
    }

    public Optional<DnvVehicleCrewProfile.FlightMode> flightMode() {
        return this.configuredCore == null ? Optional.empty() : Optional.of(this.configuredCore.flightMode());
    }

    public DnvVehicleCrewCoreInstallation.InstallationResult install(
        CompoundTag itemTag,
        DnvVehicleCrewProfile.AdapterTemplate currentTemplate,
        DnvVehicleCrewProfile.ValidationContext context,
        long catalogRevision,
        long expectedCoreRevision) {
        // Rejects a negative revision before any install work, so the -1 marker can never be
        // stored as a validated revision.
        requireCatalogRevision(catalogRevision);
        DnvVehicleCrewCoreInstallation.InstallationResult result = DnvVehicleCrewCoreInstallation.install(
            itemTag,
            currentTemplate,
            context,
            this.controller,
            expectedCoreRevision);
        // On rejection this runtime's fields stay as they were, so a failed install leaves an
        // already active core recorded here.
        if (result.accepted()) {
            // An accepted result is expected to carry a snapshot; if it is empty, this throws
            // before any field changes.
            this.configuredCore = result.snapshot().orElseThrow();
            this.validatedCatalogRevision = catalogRevision;
            this.state = State.ACTIVE;
        }
        return result;
    }

    public RevalidationResult revalidate(
        Optional<DnvVehicleCrewProfile.AdapterTemplate> currentTemplate,
        long catalogRevision) {
        Objects.requireNonNull(currentTemplate, "currentTemplate");
        requireCatalogRevision(catalogRevision);
        // With no core there is nothing to validate, so only the revision is recorded and NO_CORE
        // is reported.
        if (this.configuredCore == null) {
            this.state = State.NO_CORE;
            this.validatedCatalogRevision = catalogRevision;
            return new RevalidationResult(Action.NO_CORE, this.state, List.of(), this.controller.revision());
        }
        // Fast path: if the runtime is ACTIVE at revision 5, a call with 5 returns NO_CHANGE and a
        // call with 6 validates in full. A CATALOG_REJECTED runtime is checked again even at the
        // same revision.
        if (this.state == State.ACTIVE && this.validatedCatalogRevision == catalogRevision) {
            return new RevalidationResult(Action.NO_CHANGE, this.state, List.of(), this.controller.revision());
        }
        // An absent template is reported as UNKNOWN_ADAPTER on the adapterId field after
        // disarming.
        if (currentTemplate.isEmpty()) {
            disarm(catalogRevision);
            return new RevalidationResult(
                Action.DISARMED,
                this.state,
                List.of(new RuntimeIssue("adapterId", DnvVehicleCrewProfile.IssueCode.UNKNOWN_ADAPTER.name())),
                this.controller.revision());
        }
        // Rebuilds a draft from the stored snapshot so it goes through the same validation as a
        // new configuration, using the stored configuredBy as context.
        DnvVehicleCrewProfile.ValidationResult validation = DnvVehicleCrewProfile.validate(
            draft(this.configuredCore),
            currentTemplate.orElseThrow(),
            new DnvVehicleCrewProfile.ValidationContext(this.configuredCore.configuredBy(), false));
        if (!validation.accepted()) {
            disarm(catalogRevision);
            return new RevalidationResult(
                Action.DISARMED,
                this.state,
                validation.issues().stream()
                    .map(issue -> new RuntimeIssue(issue.field(), issue.code().name()))
                    .toList(),
                this.controller.revision());
        }
        DnvVehicleCrewProfile.Snapshot validated = validation.snapshot().orElseThrow();
        // Passes the controller's own current core revision as the expected one, so the revision
        // check is made against the present state.
        DnvVehicleCrewController.MutationResult installed = this.controller.installCore(
            validated,
            this.controller.coreRevision());
        if (!installed.accepted()) {
            disarm(catalogRevision);
            return new RevalidationResult(
                Action.DISARMED,
                this.state,
                List.of(new RuntimeIssue("core", installed.reason().name())),
                this.controller.revision());
        }
        // The new snapshot, revision and ACTIVE state are committed only after the controller
        // accepted the install.
        this.configuredCore = validated;
        this.validatedCatalogRevision = catalogRevision;
        this.state = State.ACTIVE;
        return new RevalidationResult(Action.REARMED, this.state, List.of(), this.controller.revision());
    }

    public DnvVehicleCrewController.MutationResult synchronizePhysicalOccupants(
        Map<String, UUID> occupants,
        long serverTick,
        int aiResumeDelayTicks,
        DnvVehicleCrewController.RuntimeRevision expectedRevision) {
        return this.controller.synchronizePhysicalOccupants(
            occupants,
            serverTick,
            aiResumeDelayTicks,
            expectedRevision);
    }

    public DnvVehicleCrewController.StationDecision stationDecision(String stationId, long serverTick) {
        return this.controller.stationDecision(stationId, serverTick);
    }

    /**
     * The runtime resets only when the controller accepts the removal. A wrong core id or a stale
     * expected revision leaves everything unchanged.
     */
    public DnvVehicleCrewController.MutationResult remove(UUID coreId, long expectedCoreRevision) {
        DnvVehicleCrewController.MutationResult result = this.controller.removeCore(coreId, expectedCoreRevision);
        if (result.accepted()) {
            this.configuredCore = null;
            this.validatedCatalogRevision = -1L;
            this.state = State.NO_CORE;
        }
        return result;
    }

    /**
     * Unlike remove, this resets without any id or revision check.
     */
    public void clearWhenItemRemoved() {
        this.controller.clearRuntime();
        this.configuredCore = null;
        this.validatedCatalogRevision = -1L;
        this.state = State.NO_CORE;
    }

    public void clearOnUnload() {
        clearWhenItemRemoved();
    }

    /**
     * Clears the controller's runtime but keeps configuredCore, and records the revision at which
     * the rejection happened.
     */
    private void disarm(long catalogRevision) {
        this.controller.clearRuntime();
        this.validatedCatalogRevision = catalogRevision;
        this.state = State.CATALOG_REJECTED;
    }

    /**
     * Only the id and mode of each station are carried over, in the order the snapshot's station
     * map yields its values.
     */
    private static DnvVehicleCrewProfile.Draft draft(DnvVehicleCrewProfile.Snapshot snapshot) {
        List<DnvVehicleCrewProfile.StationDraft> stations = snapshot.stations().values().stream()
            .map(station -> new DnvVehicleCrewProfile.StationDraft(station.id(), station.mode()))
            .toList();
        return new DnvVehicleCrewProfile.Draft(
            snapshot.schemaVersion(),
            snapshot.coreId(),
            snapshot.configuredBy(),
            snapshot.adapterId(),
            snapshot.adapterRevision(),
            snapshot.vehicleTypeId(),
            snapshot.flightMode(),
            stations);
    }

    private static void requireCatalogRevision(long revision) {
        if (revision < 0L) {
            throw new IllegalArgumentException("catalog revision must not be negative");
        }
    }

    public enum State {
        NO_CORE,
        ACTIVE,
        CATALOG_REJECTED
    }

    public enum Action {
        NO_CORE,
        NO_CHANGE,
        REARMED,
        DISARMED
    }

    public record RevalidationResult(
        Action action,
        State state,
        List<RuntimeIssue> issues,
        DnvVehicleCrewController.RuntimeRevision revision) {
        public RevalidationResult {
            Objects.requireNonNull(action, "action");
            Objects.requireNonNull(state, "state");
            // Copies the issues so later changes to the caller's list cannot show through; a null
            // list throws.
            issues = List.copyOf(issues);
            Objects.requireNonNull(revision, "revision");
        }
    }

    public record RuntimeIssue(String field, String code) {
        public RuntimeIssue {
            Objects.requireNonNull(field, "field");
            Objects.requireNonNull(code, "code");
        }
    }
}
