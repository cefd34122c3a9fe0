/*
 * Decides which entity types count as mob retaliation targets: three fixed doggievehicle types
 * plus a boss set installed once at runtime. supports reads the boss set without locking.
 * installBossTypes is synchronized and stores, via Set.copyOf, only a non-empty set of non-null
 * doggievehicle ids.
 */
package com.telrelin.doggiesnewvehicle.compat;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class DnvMobRetaliationPolicy {
    private static final Set<ResourceLocation> SUPPORTED_TARGETS = Set.of(
            id("50_changfeng_cannon"),
            id("storm_turret"),
            id("jingzhe_turret"));

    /**
     * The field is volatile so a set installed on one thread is seen by supports on others; it
     * stays empty until installed.
     */
    private static volatile Set<ResourceLocation> bossTargets = Set.of();

    private DnvMobRetaliationPolicy() {
    }

    /**
     * A null id is never supported.
     */
    public static boolean supports(ResourceLocation entityTypeId) {
        return entityTypeId != null
                && (SUPPORTED_TARGETS.contains(entityTypeId)
                || bossTargets.contains(entityTypeId));
    }

    /**
     * Because empty sets are rejected, any non-empty current set means an install already
     * happened, and a second call throws.
     */
    public static synchronized void installBossTypes(Set<ResourceLocation> types) {
        if (!bossTargets.isEmpty()) {
            throw new IllegalStateException("boss retaliation types already installed");
        }
        if (types == null || types.isEmpty()
                || types.stream().anyMatch(type -> type == null
                || !"doggievehicle".equals(type.getNamespace()))) {
            throw new IllegalArgumentException("invalid boss retaliation types");
        }
        bossTargets = Set.copyOf(types);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("doggievehicle", path);
    }
}
