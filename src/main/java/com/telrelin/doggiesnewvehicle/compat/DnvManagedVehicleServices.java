/*
 * Builds a player's managed-vehicle directory and handles teleporting an operator to a listed
 * vehicle. sendDirectory refreshes the tracked set, keeps unremoved vehicles that carry crew
 * managed state and that visibleTo allows for this player, then sorts, caps and sends them with an
 * issue code and an optional detail for the selected vehicle. teleport requires permission level
 * 2, looks the selected vehicle up again, searches for a free two-block column near it and moves
 * the player. Every path through teleport ends by resending the directory with an issue code that
 * names the outcome.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.mission.DnvManagedVehicleDirectory;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class DnvManagedVehicleServices {
    private DnvManagedVehicleServices() {
    }

    /**
     * The issue string goes into the view unchanged; teleport uses it to report its outcome codes.
     */
    static void sendDirectory(ServerPlayer player, DnvManagedVehicleDirectory.Query query, String issue) {
        DnvVehicleCrewServices.synchronizeTracked(player.server);
        // Permission level 2 is passed to visibleTo and also decides whether a summary may be
        // marked as reachable in a loaded chunk.
        boolean administrator = player.hasPermissions(2);
        // Vehicles without a crew capability or managed state, or hidden from this player, map to
        // null and are dropped. Sorting by dimension, then type id, then UUID string gives a
        // stable order, and only the first 64 after sorting are sent, so visible vehicles beyond
        // that are left out.
        List<DnvManagedVehicleDirectory.Vehicle> vehicles = DnvVehicleCrewServices.trackedVehicles(player.server).stream()
                .filter(vehicle -> !vehicle.isRemoved())
                .map(vehicle -> DnvVehicleCrewCapability.find(vehicle)
                        .flatMap(DnvVehicleCrewAttachment::managedState)
                        .map(state -> summary(player, administrator, vehicle, state))
                        .orElse(null))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(DnvManagedVehicleDirectory.Vehicle::dimension)
                        .thenComparing(DnvManagedVehicleDirectory.Vehicle::vehicleTypeId)
                        .thenComparing(vehicle -> vehicle.vehicleId().toString()))
                .limit(64L)
                .toList();
        // A detail is built only when the query names a selection; otherwise the view carries an
        // empty Optional.
        DnvManagedVehicleNetwork.sendDirectory(player, new DnvManagedVehicleDirectory.View(
                query.requestId(),
                administrator,
                issue,
                vehicles,
                query.selected().map(selection -> detail(player, selection))));
    }

    static void teleport(ServerPlayer player, DnvManagedVehicleDirectory.Query query) {
        if (!player.hasPermissions(2)) {
            sendDirectory(player, query, "TELEPORT_PERMISSION_DENIED");
            return;
        }
        // A missing selection is reported with the same VEHICLE_NOT_LOADED code as an unloaded
        // vehicle.
        if (query.selected().isEmpty()) {
            sendDirectory(player, query, "VEHICLE_NOT_LOADED");
            return;
        }
        UUID vehicleId = query.selected().orElseThrow().vehicleId();
        // Refreshes the tracked set again so the lookup reflects the current state rather than the
        // list the client was shown.
        DnvVehicleCrewServices.synchronizeTracked(player.server);
        VehicleEntity vehicle = DnvVehicleCrewServices.trackedVehicle(player.server, vehicleId).orElse(null);
        // The vehicle must still be tracked, sit on a server level with its chunk loaded, and keep
        // managed state; the pattern binds level for the steps below.
        if (vehicle == null || !(vehicle.level() instanceof ServerLevel level)
                || !level.hasChunkAt(vehicle.blockPosition())
                || DnvVehicleCrewCapability.find(vehicle).flatMap(DnvVehicleCrewAttachment::managedState).isEmpty()) {
            sendDirectory(player, query, "VEHICLE_NOT_LOADED");
            return;
        }
        BlockPos target = safeTeleportTarget(level, vehicle.blockPosition());
        // A free position is still rejected when it lies outside the world border.
        if (target == null || !level.getWorldBorder().isWithinBounds(target)) {
            sendDirectory(player, query, "NO_SAFE_TELEPORT_POSITION");
            return;
        }
        player.stopRiding();
        // The 0.5 offsets place the player at the block centre, and the player's own facing is
        // kept.
        player.teleportTo(level, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D,
                player.getYRot(), player.getXRot());
        sendDirectory(player, query, "TELEPORTED");
    }

    /**
     * Returns null for vehicles this player may not see, which sendDirectory filters out. The
     * loaded flag is true only for administrators whose vehicle chunk is loaded, and the type id
     * becomes an empty string when the registry returns no key.
     */
    private static DnvManagedVehicleDirectory.Vehicle summary(
            ServerPlayer player, boolean administrator, VehicleEntity vehicle,
            DnvVehicleCrewAttachment.ManagedState state) {
        UUID ownerId = state.ownerId();
        UUID coreId = state.coreId();
        if (!DnvManagedVehicleDetailProjector.visibleTo(player.getUUID(), administrator, ownerId)) {
            return null;
        }
        String dimension = vehicle.level().dimension().location().toString();
        BlockPos position = vehicle.blockPosition();
        return new DnvManagedVehicleDirectory.Vehicle(
                vehicle.getUUID(),
                Objects.toString(BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()), ""),
                dimension,
                position.getX(), position.getY(), position.getZ(),
                state.flightMode(), state.runtimeState(),
                administrator && vehicle.level() instanceof ServerLevel level && level.hasChunkAt(position),
                coreId, state.coreRevision());
    }

    /**
     * Rechecks the requested vehicle live: it must be tracked, not removed, chunk-loaded and in
     * the dimension the client named, or NOT_AVAILABLE is returned. Visibility uses a fresh
     * permission check. The requested and current selections are both passed to project, so it can
     * compare the client's core id and revision with the live ones.
     */
    private static DnvManagedVehicleDirectory.Detail detail(
            ServerPlayer player, DnvManagedVehicleDirectory.Selection requested) {
        VehicleEntity vehicle = DnvVehicleCrewServices.trackedVehicle(player.server, requested.vehicleId()).orElse(null);
        if (vehicle == null || vehicle.isRemoved() || !(vehicle.level() instanceof ServerLevel level)
                || !level.hasChunkAt(vehicle.blockPosition())
                || !level.dimension().location().toString().equals(requested.dimension())) {
            return DnvManagedVehicleDetailProjector.unavailable(
                    requested, DnvManagedVehicleDirectory.DetailStatus.NOT_AVAILABLE);
        }
        DnvVehicleCrewAttachment attachment = DnvVehicleCrewCapability.find(vehicle).orElse(null);
        DnvVehicleCrewAttachment.ManagedState state = attachment == null ? null : attachment.managedState().orElse(null);
        if (state == null || !DnvManagedVehicleDetailProjector.visibleTo(
                player.getUUID(), player.hasPermissions(2), state.ownerId())) {
            return DnvManagedVehicleDetailProjector.unavailable(
                    requested, DnvManagedVehicleDirectory.DetailStatus.NOT_AVAILABLE);
        }
        // Reuses the requested dimension, already checked equal above, but takes core id and
        // revision from the live state.
        DnvManagedVehicleDirectory.Selection current =
                new DnvManagedVehicleDirectory.Selection(vehicle.getUUID(), requested.dimension(),
                        state.coreId(), state.coreRevision());
        return DnvManagedVehicleDetailProjector.project(requested, current,
                attachment.hasRouteActuator(), attachment.currentWeaponDiagnostics(), level.getGameTime());
    }

    /**
     * Starts two blocks along x and z and one block up from the vehicle, then tries six heights
     * upward until both the feet and head blocks have empty collision shapes. For a vehicle at
     * (10,64,10) it tries (12,65,12) through (12,70,12). An unloaded chunk at any tried height
     * ends the search with null.
     */
    private static BlockPos safeTeleportTarget(ServerLevel level, BlockPos vehiclePosition) {
        BlockPos start = vehiclePosition.offset(2, 1, 2);
        for (int offset = 0; offset <= 5; offset++) {
            BlockPos feet = start.above(offset);
            if (!level.hasChunkAt(feet)) {
                return null;
            }
            BlockPos head = feet.above();
            if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                    && level.getBlockState(head).getCollisionShape(level, head).isEmpty()) {
                return feet;
            }
        }
        return null;
    }
}
