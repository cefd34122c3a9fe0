/*
 * Lets several motherships share the glowing tag on a target without clearing glow the target
 * already had. acquire opens or renews a lease keyed by level and target UUID. The lease records
 * the first-seen glow state and an expiry per ship, and glow that acquire sets is marked in
 * persistent data. release, the level tick, entity leave and level unload drop owners and restore
 * the target once no owner remains.
 */
package com.telrelin.doggiesnewvehicle.boss;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Ownership leases on the glowing tag, so only glow set by a mothership is cleared again. */
@EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.GAME)
public final class MothershipGlow {
    private static final String MARKER = "DnvMothershipGlowOwned";
    /**
     * Weak keys let an unloaded level's map be collected; unloaded also clears the map.
     */
    private static final Map<ServerLevel, Map<UUID, Lease>> LEVELS = new WeakHashMap<>();

    private static final class Lease {
        /**
         * Glow state at the first acquire. Later acquires keep it, so glow set here is never
         * recorded as original.
         */
        final boolean original;
        final Map<UUID, Long> owners = new HashMap<>();
        Lease(boolean original) { this.original = original; }
    }

    private MothershipGlow() {}

    public static void acquire(Entity target, UUID ship, long now) {
        if (!(target.level() instanceof ServerLevel level)) return;
        Lease lease = LEVELS.computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(target.getUUID(), ignored -> new Lease(target.hasGlowingTag()));
        // Each acquire pushes this ship's expiry to now + 100, so the lease lasts only while it is
        // renewed.
        lease.owners.put(ship, now + MothershipDoomsday.LOCK_TICKS);
        if (!lease.original) {
            target.getPersistentData().putBoolean(MARKER, true);
            target.setGlowingTag(true);
        }
    }

    public static void release(ServerLevel level, UUID target, UUID ship) {
        Map<UUID, Lease> leases = LEVELS.get(level);
        if (leases == null) return;
        Lease lease = leases.get(target);
        if (lease == null) return;
        lease.owners.remove(ship);
        if (lease.owners.isEmpty()) {
            restore(level.getEntity(target), lease);
            leases.remove(target);
        }
        if (leases.isEmpty()) LEVELS.remove(level);
    }

    private static void restore(Entity target, Lease lease) {
        if (target == null) return;
        // Glow is cleared only when it was off before the lease and the marker shows it was set
        // here. The marker is removed either way.
        if (!lease.original && target.getPersistentData().getBoolean(MARKER))
            target.setGlowingTag(false);
        target.getPersistentData().remove(MARKER);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // Leases live only in memory, so an entity that joins with the marker has no lease left.
        // Its glow is removed at once.
        if (!event.getLevel().isClientSide && entity.getPersistentData().getBoolean(MARKER)) {
            entity.setGlowingTag(false);
            entity.getPersistentData().remove(MARKER);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<UUID, Lease> leases = LEVELS.get(level);
        if (leases == null) return;
        Lease removed = leases.remove(event.getEntity().getUUID());
        if (removed != null) restore(event.getEntity(), removed);
        if (leases.isEmpty()) LEVELS.remove(level);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<UUID, Lease> leases = LEVELS.get(level);
        if (leases == null) return;
        Iterator<Map.Entry<UUID, Lease>> iterator = leases.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Lease> entry = iterator.next();
            Lease lease = entry.getValue();
            // Drops owners whose expiry is before the current game time; an expiry equal to it
            // survives this tick.
            lease.owners.values().removeIf(expiry -> expiry < level.getGameTime());
            Entity target = level.getEntity(entry.getKey());
            // A target missing from the level is dropped without a restore, since restore ignores
            // null. The join handler clears its glow if it returns.
            if (target == null || !target.isAlive() || lease.owners.isEmpty()) {
                restore(target, lease);
                iterator.remove();
            }
        }
        if (leases.isEmpty()) LEVELS.remove(level);
    }

    @SubscribeEvent
    public static void unloaded(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<UUID, Lease> leases = LEVELS.remove(level);
        if (leases != null)
            leases.forEach((id, lease) -> restore(level.getEntity(id), lease));
    }
}
