/*
 * Per-level saved data that records at most one ship UUID, stored under "Ship". accept claims the
 * slot only while it is empty, and release clears it only for the matching id. Both mark the data
 * dirty so it gets saved. The join listener uses this record to refuse extra LibertadEntity
 * instances in a server level.
 */
package com.telrelin.libertad.ship;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class ShipPresence extends SavedData {
    private UUID ship;

    public static ShipPresence get(ServerLevel level) {
        // Loads the record stored under this key, or creates an empty one.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ShipPresence::new, (tag, registries) -> read(tag)),
                "libertad_dimension_ship");
    }

    private static ShipPresence read(CompoundTag tag) {
        var presence = new ShipPresence();
        if (tag.hasUUID("Ship")) presence.ship = tag.getUUID("Ship");
        return presence;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (ship != null) tag.putUUID("Ship", ship);
        return tag;
    }

    public boolean occupied() {
        return ship != null;
    }

    boolean matches(UUID id) {
        // Gives false while the slot is empty, because id.equals(null) is false. id must be
        // non-null.
        return id.equals(ship);
    }

    void release(UUID id) {
        if (matches(id)) {
            ship = null;
            setDirty();
        }
    }

    void accept(UUID id) {
        if (ship == null) {
            ship = id;
            setDirty();
        }
    }

    /**
     * LOWEST priority lets other listeners run first. Joining never claims the slot. It only
     * refuses.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof LibertadEntity ship)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        var state = get(level);
        // Cancels when another ship holds the slot, or when the owning ship's UUID is already
        // present in the level, as with a duplicate copy.
        if (state.occupied() && (!state.matches(ship.getUUID()) || level.getEntity(ship.getUUID()) != null))
            event.setCanceled(true);
    }
}
