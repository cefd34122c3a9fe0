/*
 * Decides whether an entity may be targeted, using one rule set for combat weapons and a slightly
 * looser one for lasers. Registry keys identify internal combat proxies, DnvSporeScentIdentity
 * identifies spore scents from class name and type key, and DnvCombatCoordinator can exclude any
 * entity.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.core.DnvSporeScentIdentity;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class DnvTargetExclusions {
    /** Entity types that serve only as internal combat proxies and are never valid targets. */
    private static final Set<ResourceLocation> INTERNAL_COMBAT_PROXIES = Set.of(
        ResourceLocation.fromNamespaceAndPath("doggievehicle", "combat_proxy"));

    private DnvTargetExclusions() {
    }

    public static boolean isInternalCombatProxy(Entity entity) {
        return entity != null
            && isInternalCombatProxy(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    public static boolean isUnavailableCombatTarget(Entity entity) {
        return unavailable(entity, false);
    }

    public static boolean isUnavailableLaserTarget(Entity entity) {
        return unavailable(entity, true);
    }

    public static boolean isSporeScent(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // The type key is passed as a string, or null when the registry returns none.
        return DnvSporeScentIdentity.matches(entity.getClass().getName(),
            id == null ? null : id.toString());
    }

    /**
     * Null, removed, dead, proxy and coordinator-excluded entities are always unavailable; spore
     * scents are excluded only for combat, so lasers may target them. Vehicles count as down when
     * wrecked or at zero health; non-living entities that are not vehicles otherwise stay
     * available.
     */
    private static boolean unavailable(Entity entity, boolean laser) {
        if (entity == null || entity.isRemoved() || !entity.isAlive() || isInternalCombatProxy(entity)
                || !laser && isSporeScent(entity) || DnvCombatCoordinator.isExcluded(entity)) {
            return true;
        }
        if (entity instanceof VehicleEntity vehicle) {
            return vehicle.isWreck() || vehicle.getHealth() <= 0.0F;
        }
        return entity instanceof LivingEntity living && living.getHealth() <= 0.0F;
    }

    static boolean isInternalCombatProxy(ResourceLocation entityTypeId) {
        return entityTypeId != null && INTERNAL_COMBAT_PROXIES.contains(entityTypeId);
    }
}
