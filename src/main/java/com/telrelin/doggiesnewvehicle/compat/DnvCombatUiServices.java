/*
 * Handles one combat request on the server. It finds and checks the selected vehicle, then either
 * only observes (REFRESH) or runs a cancel or entity designation through the designation services,
 * and sends the player a view built from the resulting session state. Vehicle lookup depends on
 * the tracked set, so handle refreshes that set first. Reasons and results are short upper-case
 * codes, with "NONE" meaning no problem.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.core.DnvEntityDesignationSession;
import com.telrelin.doggiesnewvehicle.mission.DnvCombatUi;
import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleDirectory;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Resolves every combat-station mutation through the vehicle's server-side crew core. */
final class DnvCombatUiServices {
    private DnvCombatUiServices() {}

    /**
     * Every path ends in exactly one view sent to the player; result stays "NONE" for REFRESH or
     * an accepted mutation and otherwise carries the session's rejection reason.
     */
    static void handle(ServerPlayer player, DnvCombatUi.Request request) {
        DnvVehicleCrewServices.synchronizeTracked(player.server);
        ResolutionOutcome outcome = resolve(player, request.selection());
        if (outcome.resolution() == null) {
            sendUnavailable(player, request, outcome.reason());
            return;
        }
        Resolution resolution = outcome.resolution();
        VehicleEntity vehicle = resolution.vehicle();
        DnvVehicleCrewAttachment attachment = resolution.attachment();
        DnvEntityDesignationSession.View view = DnvEntityDesignationServices.observe(vehicle, attachment);
        String result = "NONE";
        if (request.action() != DnvCombatUi.Action.REFRESH) {
            DnvEntityDesignationSession.Result mutation = submit(player, vehicle, attachment, request);
            // The reply shows the session state after the mutation, not the one observed before
            // it.
            view = mutation.view();
            result = mutation.accepted() ? "NONE" : mutation.reason();
        }
        DnvCombatUiNetwork.send(player, project(request, resolution, view, result));
    }

    private static DnvEntityDesignationSession.Result submit(ServerPlayer player, VehicleEntity vehicle,
                                                             DnvVehicleCrewAttachment attachment,
                                                             DnvCombatUi.Request request) {
        // REFRESH never reaches this switch because handle filters it out, so that branch only
        // throws. CANCEL with no active order is refused locally as NO_ACTIVE_INTENT without
        // calling cancel.
        return switch (request.action()) {
            case REFRESH -> throw new IllegalStateException("refresh has no mutation");
            case CANCEL -> DnvEntityDesignationServices.observe(vehicle, attachment).orders().activeOrder().isEmpty()
                    ? rejected(vehicle, attachment, request.operationId(), "NO_ACTIVE_INTENT")
                    : DnvEntityDesignationServices.cancel(player, vehicle, attachment, request.operationId(),
                    request.expectedOrderRevision());
            case DESIGNATE_ENTITY -> {
                // A designation request without a target makes orElseThrow throw
                // NoSuchElementException. The target's dimension must equal the selection's
                // dimension string, or the request is refused as DIMENSION_MISMATCH.
                DnvCombatUi.TargetIdentity target = request.target().orElseThrow();
                if (!target.dimension().equals(request.selection().dimension())) {
                    yield rejected(vehicle, attachment, request.operationId(), "DIMENSION_MISMATCH");
                }
                yield DnvEntityDesignationServices.submitEntity(player, vehicle, attachment, target.entityId(),
                        request.operationId(), request.expectedOrderRevision());
            }
        };
    }

    private static DnvEntityDesignationSession.Result rejected(VehicleEntity vehicle,
                                                               DnvVehicleCrewAttachment attachment, UUID operationId,
                                                               String reason) {
        // Builds a refused Result that still carries the current session view, so the reply shows
        // the unchanged state alongside the reason.
        return new DnvEntityDesignationSession.Result(false, reason, operationId,
                DnvEntityDesignationServices.observe(vehicle, attachment));
    }

    /**
     * Checks run in a fixed order and the first failure wins: vehicle present and intact, level
     * and dimension, chunk loaded, crew attachment and managed state, core identity, then
     * permission.
     */
    static ResolutionOutcome resolve(ServerPlayer player, DnvManagedVehicleDirectory.Selection selection) {
        VehicleEntity vehicle = DnvVehicleCrewServices.trackedVehicle(player.server, selection.vehicleId())
                .orElse(null);
        if (vehicle == null || vehicle.isRemoved() || vehicle.isWreck()) {
            return ResolutionOutcome.rejected("PLATFORM_UNAVAILABLE");
        }
        if (!(vehicle.level() instanceof ServerLevel level)
                || level != player.serverLevel()
                || !level.dimension().location().toString().equals(selection.dimension())) {
            return ResolutionOutcome.rejected("DIMENSION_MISMATCH");
        }
        if (!level.hasChunkAt(vehicle.blockPosition())) {
            return ResolutionOutcome.rejected("PLATFORM_UNAVAILABLE");
        }
        DnvVehicleCrewAttachment attachment = DnvVehicleCrewCapability.find(vehicle).orElse(null);
        if (attachment == null) {
            return ResolutionOutcome.rejected("PLATFORM_UNAVAILABLE");
        }
        attachment.synchronize(DnvVehicleCrewServices.sbwCatalog());
        DnvVehicleCrewAttachment.ManagedState state = attachment.managedState().orElse(null);
        if (state == null) {
            return ResolutionOutcome.rejected("PLATFORM_UNAVAILABLE");
        }
        // The selection is a snapshot taken by the client; if the core's revision has moved, say
        // from 4 to 5, or its id differs, the request is refused as CORE_CHANGED.
        if (!state.coreId().equals(selection.coreId()) || state.coreRevision() != selection.coreRevision()) {
            return ResolutionOutcome.rejected("CORE_CHANGED");
        }
        if (!DnvEntityDesignationServices.mayOperate(player, vehicle, state.ownerId())) {
            return ResolutionOutcome.rejected("PERMISSION_DENIED");
        }
        return new ResolutionOutcome(new Resolution(vehicle, attachment, state), "NONE");
    }

    private static DnvCombatUi.View project(DnvCombatUi.Request request, Resolution resolution,
                                            DnvEntityDesignationSession.View view, String result) {
        VehicleEntity vehicle = resolution.vehicle();
        // The cast holds because project runs only after resolve has confirmed a ServerLevel. The
        // capability list is one fixed entry reporting entity designation as ready.
        ServerLevel level = (ServerLevel) vehicle.level();
        List<DnvCombatUi.Target> targets = targets(vehicle, resolution.state().ownerId());
        return new DnvCombatUi.View(request.requestId(), request.sequence(), request.selection(), result,
                view.orders().revision(), level.getGameTime(),
                List.of(new DnvCombatUi.Capability(true, true, "NONE")), targets,
                order(view));
    }

    private static List<DnvCombatUi.Target> targets(VehicleEntity vehicle, UUID owner) {
        ServerLevel level = (ServerLevel) vehicle.level();
        // Candidates lie in the vehicle's box grown by 128 on each side and exclude the vehicle
        // and removed or dead entities; boundedTopK keeps at most 32 by squared distance, matching
        // the codec's limit.
        List<Entity> nearby = level.getEntities(vehicle, vehicle.getBoundingBox().inflate(128.0),
                entity -> entity != vehicle && !entity.isRemoved() && entity.isAlive());
        return DnvTargetCandidateCache.boundedTopK(nearby, entity -> true, vehicle::distanceToSqr, Entity::getUUID,
                        32).stream()
                .map(entity -> {
                    boolean protectedTarget = DnvCombatPolicyRuntime.isPvpProtected(entity);
                    boolean eligible = !protectedTarget && DnvCombatPolicyRuntime.crewDesignationAllowed(vehicle,
                            entity, owner);
                    // A PvP-protected entity is never eligible and is reported as PVP_FORBIDDEN;
                    // otherwise the crew policy decides between NONE and TARGET_INVALID.
                    String issue = protectedTarget ? "PVP_FORBIDDEN"
                            : eligible ? "NONE" : "TARGET_INVALID";
                    String label = entity.getDisplayName().getString();
                    // A blank display name falls back to the UUID, and labels are cut to fit the
                    // codec's 160-char cap, so a 200-char name keeps its first 160.
                    if (label.isBlank()) {
                        label = entity.getUUID().toString();
                    }
                    if (label.length() > 160) {
                        label = label.substring(0, 160);
                    }
                    return new DnvCombatUi.Target(new DnvCombatUi.TargetIdentity(
                            level.dimension().location().toString(), entity.getUUID()), label, eligible, issue);
                }).toList();
    }

    private static Optional<DnvCombatUi.Order> order(DnvEntityDesignationSession.View view) {
        return view.displayedOrder().map(order -> {
            DnvCombatUi.Phase phase = phase(view);
            String reason = reason(view, phase);
            // cancellable is true only while the session has an active order.
            return new DnvCombatUi.Order(order.orderId(), order.revision(),
                    order.targetId().map(id -> new DnvCombatUi.TargetIdentity(order.dimension(), id)),
                    view.orders().activeOrder().isPresent(), phase, reason, order.expiresGameTime());
        });
    }

    private static DnvCombatUi.Phase phase(DnvEntityDesignationSession.View view) {
        // An active order always shows as INTENT_ACCEPTED whatever the session state; without one,
        // CANCELLED and EXPIRED map across and every other state becomes REJECTED.
        if (view.orders().activeOrder().isPresent()) {
            return DnvCombatUi.Phase.INTENT_ACCEPTED;
        }
        return switch (view.state()) {
            case CANCELLED -> DnvCombatUi.Phase.CANCELLED;
            case EXPIRED -> DnvCombatUi.Phase.EXPIRED;
            default -> DnvCombatUi.Phase.REJECTED;
        };
    }

    private static String reason(DnvEntityDesignationSession.View view, DnvCombatUi.Phase phase) {
        // The session's execution reason wins unless it is "NONE", in which case the phase name is
        // used, e.g. "EXPIRED".
        if (!"NONE".equals(view.executionReason())) {
            return view.executionReason();
        }
        return phase.name();
    }

    private static void sendUnavailable(ServerPlayer player, DnvCombatUi.Request request, String reason) {
        // With no resolved vehicle there is no session revision, so the client's expected revision
        // is echoed back; game time is clamped to at least 0.
        DnvCombatUiNetwork.send(player, new DnvCombatUi.View(request.requestId(), request.sequence(),
                request.selection(), reason, request.expectedOrderRevision(),
                Math.max(0L, player.level().getGameTime()), List.of(), List.of(), Optional.empty()));
    }

    record Resolution(VehicleEntity vehicle, DnvVehicleCrewAttachment attachment,
                      DnvVehicleCrewAttachment.ManagedState state) {
    }

    /**
     * A null resolution marks failure, with reason holding the code; success uses "NONE".
     */
    record ResolutionOutcome(Resolution resolution, String reason) {
        private static ResolutionOutcome rejected(String reason) {
            return new ResolutionOutcome(null, reason);
        }
    }
}
