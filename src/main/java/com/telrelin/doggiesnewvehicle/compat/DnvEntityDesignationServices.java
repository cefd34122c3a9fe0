/*
 * Links a vehicle's crew attachment to its combat-order session on the server, so an operator can
 * designate an entity target or cancel the current order. `observe` rebinds the session from the
 * attachment's managed state, then checks any active order against the live world and invalidates
 * it with a reason. Each submit path re-synchronizes the attachment and runs `observe`. It then
 * checks the binding, operator permission and external control, classifies the target, and hands a
 * `Command` and a `ValidationContext` to the session, which accepts or rejects it. Resubmitting an
 * operation id keeps that operation's original issue and expiry times.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.core.DnvCombatOrderService;
import com.telrelin.doggiesnewvehicle.core.DnvEntityDesignationSession;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

final class DnvEntityDesignationServices {
    /**
     * Lifetime of a new designation in game ticks; at the standard 20 ticks per second this is 30
     * seconds.
     */
    private static final int DESIGNATION_TTL = 600;

    private DnvEntityDesignationServices() {
    }

    /**
     * Only `hasLiveLease` decides the answer; the value returned by `assignedTarget` is not used
     * here.
     */
    private static boolean externalControl(VehicleEntity vehicle) {
        DnvCombatCoordinator.assignedTarget(vehicle);
        return DnvCombatCoordinator.hasLiveLease(vehicle);
    }

    /**
     * Passes the player id, vehicle owner, operator level 2 flag, a liveness and same-level flag,
     * and the squared distance; `allowsOperator` applies the owner and range rules.
     */
    static boolean mayOperate(ServerPlayer player, VehicleEntity vehicle, UUID owner) {
        return DnvEntityDesignationSession.allowsOperator(player.getUUID(), owner, player.hasPermissions(2),
                !player.isSpectator() && player.isAlive() && !vehicle.isRemoved() && !vehicle.isWreck()
                        && vehicle.level() == player.level(), player.distanceToSqr(vehicle));
    }

    static DnvEntityDesignationSession.View observe(VehicleEntity vehicle, DnvVehicleCrewAttachment attachment) {
        DnvEntityDesignationSession session = attachment.combatOrders();
        long now = vehicle.level().getGameTime();
        // A binding is built only when the attachment has a weapon actuator, the vehicle is
        // neither removed nor wrecked, and managed state exists; otherwise the session gets an
        // empty binding.
        session.synchronize(attachment.hasWeaponActuator() && !vehicle.isRemoved() && !vehicle.isWreck()
                ? attachment.managedState().map(state -> new DnvEntityDesignationSession.Binding(vehicle.getUUID(),
                state.coreId(), state.coreRevision(), state.ownerId(), vehicle.level().dimension().location().toString()))
                : Optional.empty());
        DnvEntityDesignationSession.View view = session.view(now);
        // With no active order, or off the server, nothing is checked against the world.
        if (view.orders().activeOrder().isEmpty() || !(vehicle.level() instanceof ServerLevel level)) {
            return view;
        }
        DnvCombatOrderService.OrderSnapshot order = view.orders().activeOrder().orElseThrow();
        UUID owner = view.binding().orElseThrow().ownerId();
        ServerPlayer issuer = level.getServer().getPlayerList().getPlayer(order.issuerId());
        Entity target = order.targetId().map(level::getEntity).orElse(null);
        // Checks run in this order and only the first failing reason is recorded: issuer offline
        // or no longer allowed, then external control, then a missing, unloaded or
        // policy-disallowed target.
        if (issuer == null || !mayOperate(issuer, vehicle, owner)) {
            session.invalidate(DnvEntityDesignationSession.State.ISSUER_UNAVAILABLE, now);
        } else if (externalControl(vehicle)) {
            session.invalidate(DnvEntityDesignationSession.State.EXTERNAL_CONTROL, now);
        } else if (target == null || !level.hasChunkAt(target.blockPosition())
                || !DnvCombatPolicyRuntime.crewDesignationAllowed(vehicle, target, owner)) {
            session.invalidate(DnvEntityDesignationSession.State.TARGET_INVALID, now);
        }
        // Read the view again so any invalidation above shows in the result.
        return session.view(now);
    }

    static DnvEntityDesignationSession.Result submit(ServerPlayer player, VehicleEntity vehicle,
            DnvVehicleCrewAttachment attachment, Optional<UUID> targetId) {
        DnvEntityDesignationSession.View view = observe(vehicle, attachment);
        // Each call is a new operation with a fresh random id, checked against the revision just
        // observed.
        return submit(player, vehicle, attachment, targetId, UUID.randomUUID(), view.orders().revision());
    }

    static DnvEntityDesignationSession.Result submitEntity(ServerPlayer player, VehicleEntity vehicle,
            DnvVehicleCrewAttachment attachment, UUID targetId, UUID operationId, long expectedRevision) {
        return submit(player, vehicle, attachment, Optional.of(targetId), operationId, expectedRevision);
    }

    static DnvEntityDesignationSession.Result cancel(ServerPlayer player, VehicleEntity vehicle,
            DnvVehicleCrewAttachment attachment, UUID operationId, long expectedRevision) {
        // An empty target turns the command into `CANCEL_ORDER`.
        return submit(player, vehicle, attachment, Optional.empty(), operationId, expectedRevision);
    }

    private static DnvEntityDesignationSession.Result submit(ServerPlayer player, VehicleEntity vehicle,
            DnvVehicleCrewAttachment attachment, Optional<UUID> targetId, UUID operation, long expectedRevision) {
        // Re-synchronize immediately before checking authority.
        attachment.synchronize(DnvVehicleCrewServices.sbwCatalog());
        // Observing after the sync means authority is checked against the current binding and
        // order state.
        DnvEntityDesignationSession.View view = observe(vehicle, attachment);
        if (view.binding().isEmpty()) {
            return new DnvEntityDesignationSession.Result(false, "UNAVAILABLE", operation, view);
        }
        DnvEntityDesignationSession.Binding binding = view.binding().orElseThrow();
        if (!mayOperate(player, vehicle, binding.ownerId())) {
            return new DnvEntityDesignationSession.Result(false, "PERMISSION_DENIED", operation, view);
        }
        // External control blocks only new designations; a cancel still goes through.
        if (targetId.isPresent() && externalControl(vehicle)) {
            return new DnvEntityDesignationSession.Result(false, "EXTERNAL_CONTROL", operation, view);
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        Entity target = targetId.map(level::getEntity).orElse(null);
        // Classification order matters: a player is `PLAYER` even if PvP-protected, other
        // protected entities become `PLAYER_OCCUPIED_VEHICLE`, then living entities, then null is
        // `NONE` and anything else `UNKNOWN`.
        DnvCombatOrderService.TargetKind kind = target instanceof Player ? DnvCombatOrderService.TargetKind.PLAYER
                : DnvCombatPolicyRuntime.isPvpProtected(target) ? DnvCombatOrderService.TargetKind.PLAYER_OCCUPIED_VEHICLE
                : target instanceof LivingEntity ? DnvCombatOrderService.TargetKind.LIVING
                : target == null ? DnvCombatOrderService.TargetKind.NONE : DnvCombatOrderService.TargetKind.UNKNOWN;
        // If the session already holds a command for this operation id, its issue and expiry times
        // are reused, so a retried submission does not extend its lifetime.
        DnvCombatOrderService.Command canonical = attachment.combatOrders()
                .commandForOperation(operation).orElse(null);
        long issued = canonical == null ? now : canonical.issuedGameTime();
        // `addExact` throws on overflow instead of wrapping; for example `now` 1000 gives an
        // expiry of 1600.
        long expires = canonical == null ? Math.addExact(now, DESIGNATION_TTL) : canonical.expiresGameTime();
        DnvCombatOrderService.Command command = new DnvCombatOrderService.Command(operation, operation, player.getUUID(),
                vehicle.getUUID(), expectedRevision, issued, expires, binding.dimension(),
                targetId.isPresent() ? DnvCombatOrderService.OrderType.DESIGNATE_ENTITY
                        : DnvCombatOrderService.OrderType.CANCEL_ORDER, targetId);
        // Distance here is the square root, in blocks, while `mayOperate` used the squared value.
        // The loaded-and-allowed flag is true for loaded PvP-protected targets even when
        // `crewDesignationAllowed` would refuse, which leaves that case to the session's rules for
        // the target kind.
        return attachment.combatOrders().submit(binding, command, new DnvCombatOrderService.ValidationContext(now,
                player.getUUID(), level.dimension().location().toString(), true, Math.sqrt(player.distanceToSqr(vehicle)),
                target != null, target != null && level.hasChunkAt(target.blockPosition())
                && (DnvCombatPolicyRuntime.isPvpProtected(target)
                || DnvCombatPolicyRuntime.crewDesignationAllowed(vehicle, target, binding.ownerId())), kind));
    }
}
