/*
 * Installs an item-carried crew profile on the server in three stages. It decodes the item tag,
 * validates the draft against the current adapter template and context, then hands the snapshot to
 * the controller. The first stage that fails ends the call with issues tagged by that Stage, their
 * codes turned into enum names so codes from different enums fit one list. Every result carries a
 * controller revision: the current one when decoding or validation fails, otherwise the one
 * returned by the controller's install call.
 */
package com.telrelin.doggiesnewvehicle.item;

import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewController;
import com.telrelin.doggiesnewvehicle.ai.DnvVehicleCrewProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Server-side installation path for an item-carried crew profile.
 */
public final class DnvVehicleCrewCoreInstallation {
    private DnvVehicleCrewCoreInstallation() {
    }

    public static InstallationResult install(CompoundTag itemTag,
            DnvVehicleCrewProfile.AdapterTemplate currentTemplate,
            DnvVehicleCrewProfile.ValidationContext context,
            DnvVehicleCrewController controller,
            long expectedCoreRevision) {
        Objects.requireNonNull(currentTemplate, "currentTemplate");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(controller, "controller");
        // itemTag is not null-checked here because decode turns a null tag into a REQUIRED issue.
        DnvVehicleCrewCoreCodec.DecodeResult decoded = DnvVehicleCrewCoreCodec.decode(itemTag);
        if (!decoded.accepted()) {
            List<Issue> issues = decoded.issues().stream()
                    .map(issue -> new Issue(Stage.DECODE, issue.field(), issue.code().name()))
                    .toList();
            return InstallationResult.rejected(issues, controller.revision());
        }
        DnvVehicleCrewProfile.ValidationResult validated = DnvVehicleCrewProfile.validate(
                decoded.draft().orElseThrow(), currentTemplate, context);
        if (!validated.accepted()) {
            List<Issue> issues = validated.issues().stream()
                    .map(issue -> new Issue(Stage.PROFILE, issue.field(), issue.code().name()))
                    .toList();
            return InstallationResult.rejected(issues, controller.revision());
        }
        DnvVehicleCrewProfile.Snapshot snapshot = validated.snapshot().orElseThrow();
        // expectedCoreRevision is handed to the controller unchanged; nothing in this class
        // compares it.
        DnvVehicleCrewController.MutationResult installed = controller.installCore(snapshot, expectedCoreRevision);
        if (!installed.accepted()) {
            // A controller refusal becomes one issue on field core, with the refusal reason's name
            // as its code.
            return InstallationResult.rejected(List.of(new Issue(Stage.CONTROLLER, "core",
                    installed.reason().name())), installed.revision());
        }
        return new InstallationResult(true, Optional.of(snapshot), List.of(), installed.revision());
    }

    public enum Stage {
        DECODE,
        PROFILE,
        CONTROLLER
    }

    public record Issue(Stage stage, String field, String code) {
        public Issue {
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(field, "field");
            Objects.requireNonNull(code, "code");
        }
    }

    public record InstallationResult(boolean accepted,
            Optional<DnvVehicleCrewProfile.Snapshot> snapshot,
            List<Issue> issues,
            DnvVehicleCrewController.RuntimeRevision revision) {
        public InstallationResult {
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            issues = List.copyOf(issues);
            Objects.requireNonNull(revision, "revision");
            // accepted must be true exactly when a snapshot is present and the issue list is
            // empty; any other combination throws.
            if (accepted != (snapshot.isPresent() && issues.isEmpty())) {
                throw new IllegalArgumentException("inconsistent installation result");
            }
        }

        /**
         * Empty for a rejected installation, since no snapshot is attached then.
         */
        public Optional<UUID> coreId() {
            return snapshot.map(DnvVehicleCrewProfile.Snapshot::coreId);
        }

        private static InstallationResult rejected(List<Issue> issues,
                DnvVehicleCrewController.RuntimeRevision revision) {
            List<Issue> copy = new ArrayList<>(issues);
            // Rejections built here must list at least one issue, so the caller can always show
            // why.
            if (copy.isEmpty()) {
                throw new IllegalArgumentException("rejected installation requires an issue");
            }
            return new InstallationResult(false, Optional.empty(), copy, revision);
        }
    }
}
