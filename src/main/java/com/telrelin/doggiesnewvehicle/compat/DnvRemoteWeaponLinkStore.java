/*
 * Persists the remote-weapon link state (stations and operation receipts) as saved data in the
 * overworld's data storage, while DnvRemoteWeaponLinks holds the link rules. Reads go straight to
 * the in-memory state. Writes report STORAGE_INVALID when loading failed and otherwise mark the
 * store dirty so save serialises a snapshot. Data that fails validation on load is kept verbatim,
 * and save then writes that same tag back, so unreadable data is never replaced by an empty state.
 * get rejects callers off the server thread.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponLinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class DnvRemoteWeaponLinkStore extends SavedData {
    /**
     * Saved-data file name; renaming it makes existing worlds start from an empty store.
     */
    public static final String DATA_NAME = "doggiesnewvehicle_remote_links_v1";
    private DnvRemoteWeaponLinks state = new DnvRemoteWeaponLinks();
    private CompoundTag preservedInvalid;

    /**
     * computeIfAbsent returns the cached store, loads it through load, or creates an empty one;
     * the null data-fix type means no data fixing runs before load.
     */
    public static DnvRemoteWeaponLinkStore get(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("RWS requires the server thread");
        }
        return server.overworld().getDataStorage().computeIfAbsent(
            new Factory<>(
                DnvRemoteWeaponLinkStore::new,
                (tag, registries) -> load(tag),
                null
            ),
            DATA_NAME
        );
    }

    /**
     * False only after a load failure set preservedInvalid; it stays false for the store's
     * lifetime.
     */
    public boolean writable() {
        return preservedInvalid == null;
    }

    public Optional<DnvRemoteWeaponLinks.Station> station(UUID id) {
        return state.station(id);
    }

    public Optional<DnvRemoteWeaponLinks.Station> at(String dimension, long position) {
        return state.at(dimension, position);
    }

    public DnvRemoteWeaponLinks.Snapshot snapshot() {
        return state.snapshot();
    }

    public DnvRemoteWeaponLinks.Reason create(
        UUID id,
        UUID owner,
        String dimension,
        long position
    ) {
        if (!writable()) {
            return DnvRemoteWeaponLinks.Reason.STORAGE_INVALID;
        }
        DnvRemoteWeaponLinks.Reason result =
            state.create(id, owner, dimension, position);
        // Failed creates leave nothing to persist, so only Reason.NONE marks the store dirty.
        if (result == DnvRemoteWeaponLinks.Reason.NONE) {
            setDirty();
        }
        return result;
    }

    public DnvRemoteWeaponLinks.Result apply(
        DnvRemoteWeaponLinks.Request request,
        DnvRemoteWeaponLinks.Reason observation
    ) {
        if (!writable()) {
            // Revision -1 and replayed false signal that no state was read or changed.
            return new DnvRemoteWeaponLinks.Result(
                DnvRemoteWeaponLinks.Reason.STORAGE_INVALID,
                -1,
                request.operation(),
                false
            );
        }
        DnvRemoteWeaponLinks.Result result = state.apply(request, observation);
        // Replays and NOT_OWNER or STATION_MISSING refusals are not saved; every other result,
        // rejections included, marks the store dirty so whatever state.apply recorded gets
        // written.
        if (!result.replayed()
            && result.reason() != DnvRemoteWeaponLinks.Reason.NOT_OWNER
            && result.reason() != DnvRemoteWeaponLinks.Reason.STATION_MISSING) {
            setDirty();
        }
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Unreadable data is written back unchanged rather than overwritten
        if (!writable()) {
            return preservedInvalid.copy();
        }
        // Schema 1 is the only version load accepts.
        tag.putInt("Schema", 1);
        ListTag stations = new ListTag();
        for (DnvRemoteWeaponLinks.Station station : state.snapshot().stations()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("Id", station.id());
            value.putUUID("Owner", station.owner());
            value.putString("Dimension", station.dimension());
            value.putLong("Position", station.position());
            value.putLong("Revision", station.revision());
            // Target is written only when present; readTarget treats a missing key as no target,
            // so the two stay symmetric.
            station.target().ifPresent(target -> value.put("Target", writeTarget(target)));
            stations.add(value);
        }
        tag.put("Stations", stations);
        ListTag receipts = new ListTag();
        // Each receipt stores its full request with reason and revision, which load needs to
        // rebuild it for restore.
        for (DnvRemoteWeaponLinks.Receipt receipt : state.snapshot().receipts()) {
            CompoundTag value = new CompoundTag();
            DnvRemoteWeaponLinks.Request request = receipt.request();
            value.putUUID("Actor", request.actor());
            value.putUUID("Operation", request.operation());
            value.putUUID("Station", request.station());
            value.putLong("Expected", request.expectedRevision());
            value.putString("Action", request.action().name());
            request.target().ifPresent(target -> value.put("Target", writeTarget(target)));
            value.putString("Reason", receipt.reason().name());
            value.putLong("Revision", receipt.revision());
            receipts.add(value);
        }
        tag.put("Receipts", receipts);
        return tag;
    }

    /**
     * Any IllegalArgumentException in the try, whether a missing or wrongly typed key, a schema
     * other than 1, an oversized list, an unknown enum name from valueOf, or one thrown by
     * restore, leaves the state empty and keeps the raw tag, making the store read-only.
     */
    public static DnvRemoteWeaponLinkStore load(CompoundTag tag) {
        DnvRemoteWeaponLinkStore store = new DnvRemoteWeaponLinkStore();
        try {
            require(tag, "Schema", Tag.TAG_INT);
            if (tag.getInt("Schema") != 1) {
                throw new IllegalArgumentException("unsupported RWS schema");
            }
            List<DnvRemoteWeaponLinks.Station> stations = new ArrayList<>();
            // Caps are 256 stations and 512 receipts; the cast cannot fail because list has
            // checked the element type.
            for (Tag element : list(tag, "Stations", 256)) {
                CompoundTag value = (CompoundTag) element;
                require(value, "Dimension", Tag.TAG_STRING);
                require(value, "Position", Tag.TAG_LONG);
                require(value, "Revision", Tag.TAG_LONG);
                stations.add(new DnvRemoteWeaponLinks.Station(
                    uuid(value, "Id"),
                    uuid(value, "Owner"),
                    value.getString("Dimension"),
                    value.getLong("Position"),
                    value.getLong("Revision"),
                    readTarget(value)
                ));
            }
            List<DnvRemoteWeaponLinks.Receipt> receipts = new ArrayList<>();
            for (Tag element : list(tag, "Receipts", 512)) {
                CompoundTag value = (CompoundTag) element;
                require(value, "Expected", Tag.TAG_LONG);
                require(value, "Revision", Tag.TAG_LONG);
                require(value, "Action", Tag.TAG_STRING);
                require(value, "Reason", Tag.TAG_STRING);
                // Action.valueOf and Reason.valueOf throw IllegalArgumentException for unknown
                // names, which the catch below turns into preserved data.
                DnvRemoteWeaponLinks.Request request =
                    new DnvRemoteWeaponLinks.Request(
                        uuid(value, "Actor"),
                    uuid(value, "Operation"),
                    uuid(value, "Station"),
                    value.getLong("Expected"),
                    DnvRemoteWeaponLinks.Action.valueOf(value.getString("Action")),
                    readTarget(value)
                );
                receipts.add(new DnvRemoteWeaponLinks.Receipt(
                    request,
                    DnvRemoteWeaponLinks.Reason.valueOf(value.getString("Reason")),
                    value.getLong("Revision")
                ));
            }
            store.state = DnvRemoteWeaponLinks.restore(
                new DnvRemoteWeaponLinks.Snapshot(stations, receipts)
            );
        } catch (IllegalArgumentException exception) {
            // The whole tag is copied, so save returns exactly what was read.
            store.preservedInvalid = tag.copy();
        }
        return store;
    }

    /**
     * Accepts a list of at most maximum entries whose elements are compounds; an empty list has no
     * compound element type, so that check is skipped for it.
     */
    private static ListTag list(CompoundTag tag, String key, int maximum) {
        require(tag, key, Tag.TAG_LIST);
        ListTag list = (ListTag) tag.get(key);
        if (list.size() > maximum
            || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("invalid RWS list");
        }
        return list;
    }

    private static CompoundTag writeTarget(DnvRemoteWeaponLinks.Target target) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", target.id());
        tag.putString("Type", target.type());
        tag.putString("Dimension", target.dimension());
        return tag;
    }

    /**
     * An absent Target yields empty, but a present one that is not a compound, or that lacks Id,
     * Type or Dimension, fails the whole load.
     */
    private static Optional<DnvRemoteWeaponLinks.Target> readTarget(CompoundTag parent) {
        if (!parent.contains("Target")) {
            return Optional.empty();
        }
        require(parent, "Target", Tag.TAG_COMPOUND);
        CompoundTag tag = parent.getCompound("Target");
        require(tag, "Type", Tag.TAG_STRING);
        require(tag, "Dimension", Tag.TAG_STRING);
        return Optional.of(new DnvRemoteWeaponLinks.Target(
            uuid(tag, "Id"),
            tag.getString("Type"),
            tag.getString("Dimension")
        ));
    }

    /**
     * hasUUID checks for the four-int array form that putUUID writes; any other form fails the
     * load.
     */
    private static UUID uuid(CompoundTag tag, String key) {
        if (!tag.hasUUID(key)) {
            throw new IllegalArgumentException("invalid UUID");
        }
        return tag.getUUID(key);
    }

    /**
     * Throws the load-failing exception unless key exists with exactly the given tag type.
     */
    private static void require(CompoundTag tag, String key, int type) {
        if (!tag.contains(key, type)) {
            throw new IllegalArgumentException("missing/invalid " + key);
        }
    }
}
