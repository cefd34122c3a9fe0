/*
 * When a vanilla hostile mob takes damage from an attacker whose type DnvMobRetaliationPolicy
 * supports, the mob's target is set to a combat proxy entity bound to that attacker rather than to
 * the attacker itself. A static map from attacker UUID to proxy UUID lets repeated hits reuse one
 * live proxy. resolveProxy prunes stale entries, acquireProxy falls back to creating, binding and
 * spawning a new proxy, and forgetProxy removes mappings by proxy id.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.entity.DnvCombatProxyEntity;
import com.telrelin.doggiesnewvehicle.init.ModEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Routes vanilla hostile-mob retaliation against supported attackers through a combat proxy entity. */
@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvVanillaMobRetaliationBridge {
    /**
     * Keyed by attacker UUID and shared across every level. A lookup only succeeds if the proxy is
     * found in the level being asked.
     */
    private static final Map<UUID, UUID> PROXIES_BY_TARGET = new HashMap<>();

    private DnvVanillaMobRetaliationBridge() {
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        Entity attacker = event.getSource().getEntity();
        // Only mobs that implement Enemy, run server-side and have a "minecraft" namespaced type
        // qualify, and only when the damage source has a supported attacker entity.
        if (!(event.getEntity() instanceof Mob mob)
                || !(mob instanceof Enemy)
                || !(mob.level() instanceof ServerLevel level)
                || !isVanilla(mob) || attacker == null || !isSupportedDnvTarget(attacker)) {
            return;
        }
        DnvCombatProxyEntity proxy = acquireProxy(level, attacker);
        if (proxy != null) {
            // If no proxy could be obtained, the mob's target is left unchanged.
            mob.setTarget(proxy);
        }
    }

    private static boolean isVanilla(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // A type without a registry key is treated as not vanilla.
        return id != null && "minecraft".equals(id.getNamespace());
    }

    private static boolean isSupportedDnvTarget(Entity target) {
        return DnvMobRetaliationPolicy.supports(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()));
    }

    @Nullable
    private static DnvCombatProxyEntity acquireProxy(ServerLevel level, Entity target) {
        DnvCombatProxyEntity existing = resolveProxy(level, target);
        if (existing != null) {
            return existing;
        }
        // create may yield null, in which case no proxy is made and retaliation is skipped for
        // this hit.
        DnvCombatProxyEntity created = (DnvCombatProxyEntity) ((EntityType<?>) ModEntities.COMBAT_PROXY.get())
                .create(level);
        if (created == null) {
            return null;
        }
        // Bound before spawning so the proxy already represents the attacker when it enters the
        // level.
        created.bind(target);
        // A rejected spawn is discarded and never recorded, so the next hit tries again.
        if (!level.addFreshEntity(created)) {
            created.discard();
            return null;
        }
        PROXIES_BY_TARGET.put(target.getUUID(), created.getUUID());
        return created;
    }

    @Nullable
    private static DnvCombatProxyEntity resolveProxy(ServerLevel level, Entity target) {
        UUID proxyId = PROXIES_BY_TARGET.get(target.getUUID());
        Entity entity = proxyId == null ? null : level.getEntity(proxyId);
        // A mapping is kept only while the proxy is loaded, alive and still represents this
        // attacker. Anything else removes it so acquireProxy replaces it.
        if (entity instanceof DnvCombatProxyEntity proxy && proxy.isAlive()
                && proxy.represents(target)) {
            return proxy;
        }
        PROXIES_BY_TARGET.remove(target.getUUID());
        return null;
    }

    /** Drops every mapping that points at the given proxy. */
    public static void forgetProxy(UUID proxyId) {
        // Removing through the values view deletes the whole entry. This covers any number of
        // attackers that point at the same proxy.
        PROXIES_BY_TARGET.values().removeIf(proxyId::equals);
    }
}
