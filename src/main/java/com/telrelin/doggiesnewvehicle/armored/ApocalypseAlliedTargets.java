/*
 * Decides whether an entity may be auto-targeted by an allied vehicle. eligible rejects null or
 * identical entities, entities in a different level or in the same vehicle stack, excluded
 * candidates and wrecks, and candidates where the candidate or any of its passengers is protected.
 * It then passes the decision to DnvCombatPolicyRuntime with a flag marking bosses and non-neutral
 * hostile mobs as preferred. protectedEntity shields players, spectators, allies in either
 * direction, SBW-friendly entities and owned entities.
 */
package com.telrelin.doggiesnewvehicle.armored;

import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.telrelin.doggiesnewvehicle.api.combat.DnvCombatPolicy;
import com.telrelin.doggiesnewvehicle.compat.DnvCombatPolicyRuntime;
import com.telrelin.doggiesnewvehicle.compat.DnvTargetExclusions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

public final class ApocalypseAlliedTargets {
    private ApocalypseAlliedTargets() {}

    public static boolean eligible(Entity vehicle, Entity candidate) {
        if (vehicle == null || candidate == null || vehicle == candidate || vehicle.level() != candidate.level()) {
            return false;
        }
        // A shared root vehicle means the candidate rides the vehicle, carries it, or shares a
        // mount with it, so the vehicle never fires on its own stack.
        if (vehicle.getRootVehicle() == candidate.getRootVehicle()
                || DnvTargetExclusions.isUnavailableCombatTarget(candidate)
                || candidate instanceof VehicleEntity entity && entity.isWreck()) {
            return false;
        }
        // Skip the candidate if it or any of its passengers is protected.
        // 若候选者本身或其任一乘客受保护，则跳过。
        if (candidate.getSelfAndPassengers().anyMatch(target -> protectedEntity(vehicle, target))) {
            return false;
        }
        // Bosses and non-neutral hostile mobs count as preferred targets.
        // Boss 与非中立的敌对生物视为优先目标。
        boolean preferredTarget = candidate instanceof DnvCombatPolicy.BossAutonomy
                || candidate instanceof LivingEntity living && living instanceof Enemy && !(living instanceof NeutralMob);
        return DnvCombatPolicyRuntime.allowsNativeTarget(vehicle, candidate, preferredTarget);
    }

    /**
     * Any owned pet or SBW auto-aim entity with an owner is protected, whoever the owner is.
     */
    private static boolean protectedEntity(Entity vehicle, Entity target) {
        return target instanceof Player
                || target.isSpectator()
                || vehicle.isAlliedTo(target)
                || target.isAlliedTo(vehicle)
                || SeekTool.IS_FRIENDLY.test(vehicle, target)
                || target instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null
                || target instanceof AutoAimableEntity owned && owned.getOptionalOwnerUUID().isPresent();
    }
}
