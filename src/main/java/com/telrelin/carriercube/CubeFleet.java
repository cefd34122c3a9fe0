/*
 * Per-level saved data that caps carrier vehicles at RAILS per level. It also holds two
 * plane-to-ship maps, revoked and losses; each entry is written once and removed by a matching
 * consume call. Event handlers enforce the cap by cancelling fresh carrier spawns and dimension
 * travel into a full level. A carrier that is destroyed or changes dimension frees its slot. Every
 * change marks the data dirty so it is saved with the level.
 */
package com.telrelin.carriercube;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

@EventBusSubscriber(modid = "dnvcarriercube")
final class CubeFleet extends SavedData {
    /** Most carriers a single level admits. */
    static final int RAILS = 2;

    /**
     * UUIDs of carriers holding a slot in this level; its size is compared with RAILS.
     */
    private final Set<UUID> carriers = new HashSet<>();
    /**
     * Each plane maps to at most one ship in these maps, and put replaces any older entry.
     */
    private final Map<UUID, UUID> revoked = new HashMap<>();
    private final Map<UUID, UUID> losses = new HashMap<>();

    static CubeFleet in(ServerLevel world) {
        // Loads saved data or creates an empty instance under a fixed name in the level's data
        // storage.
        return world.getDataStorage().computeIfAbsent(
                new Factory<>(CubeFleet::new, (tag, registries) -> load(tag)), "dnvcarriercube_fleet");
    }

    /** Notices are kept in the overworld's data so every dimension shares them. */
    static CubeFleet notices(ServerLevel world) {
        return in(world.getServer().overworld());
    }

    boolean canUnpack(CompoundTag entity) {
        // True only while a slot is free and the tag's UUID, if any, is not registered yet; a null
        // tag or a tag without a UUID passes the id check.
        return carriers.size() < RAILS && (entity == null || !entity.hasUUID("UUID") || !carriers.contains(entity.getUUID("UUID")));
    }

    boolean admits(UUID id) {
        // A carrier already holding a slot is always admitted, even when the level is full.
        return carriers.contains(id) || carriers.size() < RAILS;
    }

    void register(UUID id) {
        if (carriers.add(id)) {
            setDirty();
        }
    }

    void revoke(UUID plane, UUID carrier) {
        revoked.put(plane, carrier);
        setDirty();
    }

    boolean consume(UUID plane, UUID carrier) {
        // The two-argument remove succeeds only when the stored ship matches, so a mismatched
        // carrier consumes nothing and nothing is marked dirty.
        if (!revoked.remove(plane, carrier)) return false;
        setDirty();
        return true;
    }

    void lost(UUID plane, UUID ship) {
        // A null ship records nothing.
        if (ship != null) {
            losses.put(plane, ship);
            setDirty();
        }
    }

    boolean consumeLoss(UUID plane, UUID ship) {
        if (!losses.remove(plane, ship)) return false;
        setDirty();
        return true;
    }

    static CubeFleet load(CompoundTag nbt) {
        CubeFleet fleet = new CubeFleet();
        // An absent key reads as an empty list, so a blank tag loads empty state.
        for (Tag tag : nbt.getList("ships", Tag.TAG_COMPOUND)) {
            fleet.carriers.add(((CompoundTag) tag).getUUID("id"));
        }
        readPairs(nbt, "revoked", fleet.revoked);
        readPairs(nbt, "losses", fleet.losses);
        return fleet;
    }

    private static void readPairs(CompoundTag tag, String key, Map<UUID, UUID> out) {
        for (Tag raw : tag.getList(key, Tag.TAG_COMPOUND)) {
            CompoundTag pair = (CompoundTag) raw;
            out.put(pair.getUUID("plane"), pair.getUUID("ship"));
        }
    }

    private static ListTag pairs(Map<UUID, UUID> map) {
        ListTag list = new ListTag();
        map.forEach((plane, ship) -> {
            CompoundTag pair = new CompoundTag();
            pair.putUUID("plane", plane);
            pair.putUUID("ship", ship);
            list.add(pair);
        });
        return list;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag ships = new ListTag();
        for (UUID id : carriers) {
            CompoundTag tmp = new CompoundTag();
            tmp.putUUID("id", id);
            ships.add(tmp);
        }
        tag.put("ships", ships);
        tag.put("revoked", pairs(revoked));
        tag.put("losses", pairs(losses));
        return tag;
    }

    @SubscribeEvent
    public static void entering(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof CubeVehicle v && v.carrier()
                && event.getLevel() instanceof ServerLevel level
                && !event.loadedFromDisk() && !in(level).admits(v.getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void travel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof CubeVehicle v && v.carrier()
                && v.level() instanceof ServerLevel src) {
            ServerLevel dest = src.getServer().getLevel(event.getDimension());
            // If the destination level cannot be found, travel goes ahead.
            if (dest != null && !in(dest).admits(v.getUUID())) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void leaving(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof CubeVehicle v
                && v.carrier() && event.getLevel() instanceof ServerLevel world) {
            Entity.RemovalReason reason = v.getRemovalReason();
            // Only destruction or a dimension change frees the slot; unloading with a chunk keeps
            // it, so a saved carrier keeps its place.
            if (reason != null && (reason.shouldDestroy() || reason == Entity.RemovalReason.CHANGED_DIMENSION)) {
                CubeFleet fleet = in(world);
                if (fleet.carriers.remove(v.getUUID())) {
                    fleet.setDirty();
                }
            }
        }
    }
}
