/*
 * Keeps a per-level saved lease that lets only one mothership exist. It persists the owner UUID
 * and the owner's last chunk, while the missing-tick counter lives only in memory. A live ship
 * calls active to claim or refresh the lease, and reconcile releases an owner missing from its
 * loaded chunk for 20 ticks. The join handler cancels newly created ships that would need the
 * lease while another ship holds it. All access must be on the server thread.
 */
package com.telrelin.doggiesnewvehicle.boss;

import com.telrelin.doggiesnewvehicle.entity.DnvMothershipEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class MothershipPresence extends SavedData {
    private static final String DATA_NAME = "doggiesnewvehicle_mothership_presence_v1";

    private UUID owner;
    private Long ownerChunk;
    /**
     * −1 means no absence is being timed. It isn't saved, so timing restarts after a load.
     */
    private long firstMissingTick = -1L;

    public static MothershipPresence get(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Mothership lease requires server thread");
        }
        // The lease lives in each level's own data storage, so every dimension keeps a separate
        // lease.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MothershipPresence::new, (tag, registries) -> load(tag), null),
                DATA_NAME);
    }

    /** Single-ship policy: a fresh mothership other than the lease owner requires an empty lease. */
    public boolean permitsFresh(UUID candidate) {
        // The current owner is always permitted, so the same ship isn't refused against its own
        // lease.
        return owner == null || owner.equals(candidate);
    }

    /** Reconcile a possibly missing owner before deciding whether a fresh ship may proceed. */
    public boolean permitsFresh(ServerLevel level, UUID candidate) {
        reconcile(level);
        return permitsFresh(candidate);
    }

    public UUID owner() { return owner; }
    public Long ownerChunk() { return ownerChunk; }

    /** Administrator escape hatch: clears only a lease absent from every loaded dimension. */
    public boolean forgetConfirmedAbsent(ServerLevel invoking, UUID expected) {
        // Refuses unless expected is the recorded owner and no level has a live entity with that
        // UUID.
        if (!expected.equals(owner)) return false;
        for (ServerLevel candidate : invoking.getServer().getAllLevels()) {
            Entity loaded = candidate.getEntity(expected);
            if (loaded != null && !loaded.isRemoved()) return false;
        }
        release(expected);
        return true;
    }

    /** Validate and claim the live lease, correcting a stale owner coordinate. */
    public boolean active(UUID candidate, BlockPos position) {
        if (!active(candidate)) return false;
        long chunk = new ChunkPos(position).toLong();
        // The lease is marked dirty only when the chunk actually changes, so steady calls don't
        // trigger saves.
        if (ownerChunk == null || ownerChunk != chunk) {
            ownerChunk = chunk;
            setDirty();
        }
        // Seeing the owner cancels any running absence timer.
        firstMissingTick = -1L;
        return true;
    }

    /**
     * If the owner stays absent from its loaded chunk for a full second, release the lease.
     * An unknown chunk or one whose chunk or entities are not loaded keeps the lease.
     */
    public boolean reconcile(ServerLevel level) {
        if (owner == null) return false;
        Entity loaded = level.getEntity(owner);
        // A live loaded ship just refreshes its chunk and keeps the lease.
        if (loaded instanceof DnvMothershipEntity ship && !ship.isRemoved()) {
            active(owner, ship.blockPosition());
            return false;
        }
        // Absence counts only when no entity has that UUID and the known chunk and its entities
        // are loaded. Otherwise the timer is cleared.
        if (loaded != null || ownerChunk == null
                || !level.hasChunk(ChunkPos.getX(ownerChunk), ChunkPos.getZ(ownerChunk))
                || !level.areEntitiesLoaded(ownerChunk)) {
            firstMissingTick = -1L;
            return false;
        }
        long now = level.getGameTime();
        // The first miss, or a game time earlier than the recorded tick, restarts the timer.
        if (firstMissingTick < 0 || now < firstMissingTick) {
            firstMissingTick = now;
            return false;
        }
        // Example: first missing at tick 100, the lease is released by a call at tick 120 or
        // later.
        if (now - firstMissingTick < 20) return false;
        release(owner);
        return true;
    }

    /** Claim the lease if it is free and report whether the candidate holds it. */
    public boolean active(UUID candidate) {
        if (owner == null) {
            owner = candidate;
            // A fresh claim has no known chunk until the position-taking overload records one.
            ownerChunk = null;
            setDirty();
        }
        return owner.equals(candidate);
    }

    public void release(UUID expected) {
        if (expected.equals(owner)) {
            owner = null;
            ownerChunk = null;
            firstMissingTick = -1L;
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (owner != null) tag.putUUID("Owner", owner);
        // The chunk is written only together with an owner.
        if (owner != null && ownerChunk != null) tag.putLong("OwnerChunk", ownerChunk);
        return tag;
    }

    public static MothershipPresence load(CompoundTag tag) {
        MothershipPresence state = new MothershipPresence();
        if (tag.hasUUID("Owner")) state.owner = tag.getUUID("Owner");
        if (state.owner != null && tag.contains("OwnerChunk", 4)) state.ownerChunk = tag.getLong("OwnerChunk");
        return state;
    }

    @EventBusSubscriber(modid = "doggiesnewvehicle", bus = EventBusSubscriber.Bus.GAME)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void joined(EntityJoinLevelEvent event) {
            // Only entities newly added on the server are checked; ships loaded from disk skip the
            // lease test.
            if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)
                    || !(event.getEntity() instanceof DnvMothershipEntity ship)) return;
            if (!get(level).permitsFresh(level, ship.getUUID())) {
                // Cancelling stops the new ship from joining the level.
                event.setCanceled(true);
            }
        }
    }

}
