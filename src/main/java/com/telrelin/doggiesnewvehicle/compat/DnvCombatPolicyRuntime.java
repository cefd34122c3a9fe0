/*
 * Decides whether an entity may be targeted by vehicle crews, bosses, native autonomy or external
 * assignments. Each check layers relation tests (vanilla alliance and teams, SBW SeekTool
 * friendliness, players aboard) over the coordinator's provider exclusions. It then passes a
 * TargetRequest with a scope and a target kind to DnvCombatPolicy.evaluate. Crew checks run
 * crewCandidate, then crewFriendly and crewHostile, then allowsSbwNativeTarget and
 * allowsNativeTarget. Owner relations resolve the owner UUID through the server player list, so
 * they only take effect while that player is online.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCombatPolicy;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

public final class DnvCombatPolicyRuntime {

    /**
     * In blocks; crewCandidate compares squared distance against 128 * 128 = 16384.
     */
    public static final double CREW_TARGET_RANGE = 128.0D;

    private DnvCombatPolicyRuntime() {
    }

    /**
     * Filters applied before any relation test. Example: a zombie at squared distance 16384 passes
     * the range check and one at 16385 fails. The owner itself and anything carrying the owner are
     * rejected. So is anything whose root vehicle is the source, or that is the source's root
     * vehicle.
     */
    public static boolean crewCandidate(VehicleEntity source, Entity target,
                                          Optional<UUID> owner) {
        return target != null
                && !DnvTargetExclusions.isUnavailableCombatTarget(target)
                && target != source && target.level() == source.level()
                && target.getRootVehicle() != source && source.getRootVehicle() != target
                && (target instanceof LivingEntity || target instanceof VehicleEntity)
                && source.distanceToSqr(target) <= CREW_TARGET_RANGE * CREW_TARGET_RANGE
                && owner.filter(target.getUUID()::equals).isEmpty()
                && owner.filter(id -> target.getSelfAndPassengers()
                .anyMatch(passenger -> id.equals(passenger.getUUID()))).isEmpty()
                && !isPvpProtected(target);
    }

    /**
     * Hostile means not friendly and natively hostile: a living Enemy with positive health, or,
     * for other targets, a teamed target not allied to an online owner who has a team. That flag
     * then passes through allowsSbwNativeTarget for exclusions and policy.
     */
    public static boolean crewHostile(VehicleEntity source, Entity target,
                                        Optional<UUID> owner) {
        if (!crewCandidate(source, target, owner)
                || crewFriendly(source, target, owner)) {
            return false;
        }
        // The owner lookup is skipped for Enemy targets, whose hostility comes from health alone.
        ServerPlayer relationOwner = !(target instanceof Enemy)
                && source.level() instanceof ServerLevel level && owner.isPresent()
                ? level.getServer().getPlayerList().getPlayer(owner.orElseThrow()) : null;
        boolean nativeHostile = target instanceof Enemy && target instanceof LivingEntity living
                ? living.getHealth() > 0.0F
                : relationOwner != null && relationOwner.getTeam() != null
                && target.getTeam() != null && !target.isAlliedTo(relationOwner);
        return allowsSbwNativeTarget(source, target, relationOwner, nativeHostile);
    }

    /**
     * Unlike hostility, an active external assignment can stand in for native hostility here;
     * friendliness still blocks.
     */
    public static boolean crewExecutionAllowed(VehicleEntity source, Entity target,
                                                  Optional<UUID> owner) {
        if (!crewCandidate(source, target, owner)) {
            return false;
        }
        return executionRelationsAllowed(crewFriendly(source, target, owner),
                crewHostile(source, target, owner),
                DnvCombatCoordinator.isActiveAssignment(source, target));
    }

    /**
     * Example: friendly=false, nativeHostile=false, assigned=true gives true; friendly=true gives
     * false whatever the other two are.
     */
    static boolean executionRelationsAllowed(boolean friendly, boolean nativeHostile,
                                               boolean assigned) {
        return !friendly && (nativeHostile || assigned);
    }

    /**
     * Friendly if the target is allied with the vehicle or with the online owner. When the target
     * has a team, it is also friendly if SeekTool counts it friendly to the vehicle or the owner.
     * An offline owner adds nothing.
     */
    private static boolean crewFriendly(VehicleEntity source, Entity target,
                                          Optional<UUID> owner) {
        ServerPlayer relationOwner = source.level() instanceof ServerLevel level
                && owner.isPresent()
                ? level.getServer().getPlayerList().getPlayer(owner.orElseThrow()) : null;
        return target.isAlliedTo(source)
                || (relationOwner != null && target.isAlliedTo(relationOwner))
                || target.getTeam() != null
                && (SeekTool.IS_FRIENDLY.test(source, target)
                || relationOwner != null
                && SeekTool.IS_FRIENDLY.test(relationOwner, target));
    }

    /**
     * Designation also needs the owner online; an offline owner gives null here and the result is
     * false even for a hostile target.
     */
    public static boolean crewDesignationAllowed(VehicleEntity source, Entity target,
                                                    UUID owner) {
        if (!crewHostile(source, target, Optional.of(owner))
                || !(source.level() instanceof ServerLevel level)) {
            return false;
        }
        ServerPlayer relationOwner = level.getServer().getPlayerList().getPlayer(owner);
        // Recomputes friendliness against the online owner. nativeHostile is passed as true
        // because crewHostile already succeeded.
        boolean friendly = target.isAlliedTo(source)
                || (relationOwner != null && (target.isAlliedTo(relationOwner)
                || target.getTeam() != null && (SeekTool.IS_FRIENDLY.test(relationOwner, target)
                || SeekTool.IS_FRIENDLY.test(source, target))));
        return designationRelationsAllowed(true, relationOwner != null, friendly);
    }

    static boolean designationRelationsAllowed(boolean nativeHostile, boolean ownerPresent,
                                                 boolean friendly) {
        return nativeHostile && ownerPresent && !friendly;
    }

    /**
     * Counts a player anywhere in the target's passenger tree, so a vehicle carrying a player is
     * protected too.
     */
    public static boolean isPvpProtected(Entity target) {
        return target != null && (target instanceof Player
                || target.getSelfAndPassengers().anyMatch(Player.class::isInstance));
    }

    /**
     * Explicit designation is always false in this request; nativeEligible comes from the caller's
     * own hostility test.
     */
    public static boolean allowsNativeTarget(Entity source, Entity target,
                                               boolean nativeEligible) {
        if (source == null || target == null || DnvCombatCoordinator.isExcluded(target)) {
            return false;
        }
        return DnvCombatPolicy.evaluate(new DnvCombatPolicy.TargetRequest(
                source.getUUID(), target.getUUID(),
                DnvCombatPolicy.Scope.NATIVE_AUTONOMY,
                kind(target), nativeEligible, false)).allowed();
    }

    /**
     * Only spectators and creative players aboard are blocked here, not every player. Alliance is
     * tested both ways because isAlliedTo need not be symmetric.
     */
    public static boolean bossRelationsAllow(Entity source, Entity target) {
        if (source == null || target == null || source == target
                || isProtectedPlayerTarget(target)) {
            return false;
        }
        return target.getSelfAndPassengers()
                .noneMatch(passenger -> source.isAlliedTo(passenger)
                        || passenger.isAlliedTo(source));
    }

    public static boolean isProtectedPlayerTarget(Entity target) {
        return target != null && target.getSelfAndPassengers().anyMatch(passenger ->
                passenger.isSpectator()
                        || (passenger instanceof Player player && player.isCreative()));
    }

    public static boolean allowsBossNativeTarget(Entity source, Entity target,
                                                   boolean nativeEligible) {
        // Only sources implementing BossAutonomy get the boss scope.
        if (!(source instanceof DnvCombatPolicy.BossAutonomy)
                || !bossRelationsAllow(source, target)
                || DnvCombatCoordinator.isExcluded(target)) {
            return false;
        }
        return DnvCombatPolicy.evaluate(new DnvCombatPolicy.TargetRequest(
                source.getUUID(), target.getUUID(),
                DnvCombatPolicy.Scope.BOSS_AUTONOMY,
                kind(target), nativeEligible, false)).allowed();
    }

    /**
     * Laser variant of allowsBossNativeTarget: the target is screened with the laser exclusion,
     * under which spore scents stay available, and a spore scent counts as a native target.
     */
    public static boolean allowsBossLaserTarget(Entity source, Entity target,
                                                  boolean nativeEligible) {
        return !DnvTargetExclusions.isUnavailableLaserTarget(target)
                && allowsBossNativeTarget(source, target,
                nativeEligible || DnvTargetExclusions.isSporeScent(target));
    }

    /**
     * Combines the caller's intrinsic hostility with SBW team hostility. SBW hostility needs an
     * owner entity and a teamed target, with neither SeekTool nor vanilla alliance calling them
     * friendly.
     */
    public static boolean allowsSbwNativeTarget(VehicleEntity source, Entity target,
                                                  Entity relationOwner, boolean intrinsicHostile) {
        if (source == null || target == null
                || DnvCombatCoordinator.isExcluded(target)
                || isPvpProtected(target)) {
            return false;
        }
        boolean sbwHostile = relationOwner != null && target.getTeam() != null
                && !SeekTool.IS_FRIENDLY.test(relationOwner, target)
                && !SeekTool.IS_FRIENDLY.test(source, target)
                && !target.isAlliedTo(relationOwner);
        // The pvp flag is false because player-related targets were already rejected above.
        return allowsNativeTarget(source, target,
                nativeHostilityAllowed(false, sbwHostile, intrinsicHostile));
    }

    static boolean nativeHostilityAllowed(boolean pvpProtected, boolean sbwHostile,
                                            boolean intrinsicHostile) {
        return !pvpProtected && (sbwHostile || intrinsicHostile);
    }

    /**
     * nativeEligible is false, so the policy judges the request on scope, kind and explicit
     * designation. A null target, as when an assigned UUID is not loaded, gives false.
     */
    public static boolean allowsExternalAssignment(
            Entity source,
            Entity target,
            boolean explicitDesignation
    ) {
        if (source == null || target == null
                || DnvCombatCoordinator.isExcluded(target)) {
            return false;
        }
        return DnvCombatPolicy.evaluate(new DnvCombatPolicy.TargetRequest(
                source.getUUID(),
                target.getUUID(),
                DnvCombatPolicy.Scope.EXTERNAL_ASSIGNMENT,
                kind(target),
                false,
                explicitDesignation)).allowed();
    }

    /**
     * An active lease on this exact target skips the native policy check.
     */
    public static boolean allowsNativeOrActiveAssignment(
            Entity source,
            Entity target,
            boolean nativeEligible
    ) {
        return DnvCombatCoordinator.isActiveAssignment(source, target)
                || allowsNativeTarget(source, target, nativeEligible);
    }

    /**
     * Only a living Enemy with positive health counts as native-eligible; any other target still
     * goes to the policy, as ineligible.
     */
    public static boolean isNativeHostileLiving(Entity source, Entity target) {
        boolean hostile = target instanceof LivingEntity living
                && living instanceof Enemy && living.getHealth() > 0.0F;
        return allowsNativeTarget(source, target, hostile);
    }

    /**
     * The order matters. Player is tested first, so a player is never classed as an occupied
     * vehicle. Any other entity carrying a player, even a hostile mob, becomes
     * PLAYER_OCCUPIED_VEHICLE before its own type is examined.
     */
    private static DnvCombatPolicy.TargetKind kind(Entity target) {
        if (target instanceof Player) {
            return DnvCombatPolicy.TargetKind.PLAYER;
        }
        if (isPvpProtected(target)) {
            return DnvCombatPolicy.TargetKind.PLAYER_OCCUPIED_VEHICLE;
        }
        if (target instanceof LivingEntity living && living instanceof Enemy) {
            return DnvCombatPolicy.TargetKind.HOSTILE_LIVING;
        }
        if (target instanceof LivingEntity) {
            return DnvCombatPolicy.TargetKind.OTHER_LIVING;
        }
        if (target instanceof VehicleEntity) {
            return DnvCombatPolicy.TargetKind.OTHER_VEHICLE;
        }
        return DnvCombatPolicy.TargetKind.OTHER;
    }
}
