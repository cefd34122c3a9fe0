/*
 * Persists one level's silo state as saved data: a single claimed facility with its anchor and
 * unfolding flag, launch flights, pending impacts, per-owner chunk ticket sets and launch
 * receipts. A flight is reserved against the facility and then committed, which records a receipt.
 * Its observed positions are tracked, and once its tickets are empty it becomes an impact under
 * the same id. The impact's progress is advanced forward only and is finally removed. The facility
 * can also detonate into an impact keyed by its own id. The store is obtained through get, and
 * every mutator is refused or throws once a malformed save has made the store read-only.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class NuclearSiloStore extends SavedData {
    public static final String DATA_NAME = "doggiesnewvehicle_nuclear_silo_v1";
    public static final int MAX_FLIGHTS = 64;
    /**
     * Flights plus impacts reach MAX_PENDING (65) only through facility detonation, because
     * reserve stops at 64. With 64 flights pending, reserve fails but detonateFacility still has a
     * slot.
     */
    private static final int MAX_PENDING = MAX_FLIGHTS + 1;

    /**
     * The flight id later becomes its impact's id. committed stays false while the launch is only
     * reserved, and the shorter constructor defaults the kind to NUCLEAR.
     */
    public record Flight(UUID id, UUID actor, UUID silo, long expires, BlockPos lastPosition, boolean committed, SiloPayloadKind kind) {
        public Flight(UUID id, UUID actor, UUID silo, long expires, BlockPos lastPosition, boolean committed) {
            this(id, actor, silo, expires, lastPosition, committed, SiloPayloadKind.NUCLEAR);
        }
        /**
         * Rejects null fields and a negative expiry. The position is stored immutable, so a
         * mutable BlockPos passed in cannot alter the record afterwards.
         */
        public Flight { if (id == null || actor == null || silo == null || lastPosition == null || expires < 0 || kind == null) throw new IllegalArgumentException("Invalid flight record"); lastPosition = lastPosition.immutable(); }
    }
    public record Impact(UUID id, UUID actor, BlockPos position, NuclearPayloadProgress progress, SiloPayloadKind kind, VacuumPayloadProgress vacuum) {
        public static Impact of(UUID id, UUID actor, BlockPos position, SiloPayloadKind kind) { return new Impact(id, actor, position, NuclearPayloadProgress.EMPTY, kind, VacuumPayloadProgress.EMPTY); }
        public Impact(UUID id, UUID actor, BlockPos position, NuclearPayloadProgress progress) { this(id, actor, position, progress, SiloPayloadKind.NUCLEAR, VacuumPayloadProgress.EMPTY); }
        public Impact(UUID id, UUID actor, BlockPos position) { this(id, actor, position, NuclearPayloadProgress.EMPTY); }
        /**
         * Each kind carries only its own progress. A NUCLEAR impact must keep an empty vacuum
         * progress and a DOGEGG impact an empty nuclear progress, which lets save write just one
         * of Payload or Vacuum.
         */
        public Impact { if (id == null || actor == null || position == null || progress == null || kind == null || vacuum == null || kind == SiloPayloadKind.NUCLEAR && !vacuum.equals(VacuumPayloadProgress.EMPTY) || kind == SiloPayloadKind.DOGEGG && !progress.equals(NuclearPayloadProgress.EMPTY)) throw new IllegalArgumentException("Invalid impact"); position = position.immutable(); }
    }

    /**
     * Insertion-ordered maps keep the saved lists and the copied views in creation order.
     */
    private final Map<UUID, Flight> flights = new LinkedHashMap<>();
    private final Map<UUID, Impact> impacts = new LinkedHashMap<>();
    /**
     * Chunk tickets per owner id; an owner without an entry holds no tickets.
     */
    private final Map<UUID, Set<Long>> tickets = new LinkedHashMap<>();
    /**
     * Ids that have been committed or detonated. reserve and detonateFacility refuse any id found
     * here, and trimReceipts bounds its size.
     */
    private final Set<UUID> receipts = new LinkedHashSet<>();
    /**
     * invalid holds a copy of a save that failed to load. While it is set, the store is read-only
     * and save writes that copy back unchanged.
     */
    private UUID facility; private BlockPos anchor; private boolean unfolding; private CompoundTag invalid;
    /**
     * The factory builds an empty store for a new level and uses load for existing data. The
     * thread check matters because none of these maps are synchronised.
     */
    public static NuclearSiloStore get(ServerLevel level) { if (!level.getServer().isSameThread()) throw new IllegalStateException("Nuclear state requires server thread"); return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(NuclearSiloStore::new, (tag, registries) -> load(tag), null), DATA_NAME); }
    public boolean writable() { return invalid == null; }
    public UUID facility() { return facility; } public BlockPos anchor() { return anchor; }
    /**
     * A new facility needs no current facility and a pending count below 65.
     */
    public boolean canPlace() { return writable() && facility == null && flights.size() + impacts.size() < MAX_PENDING; }
    public boolean unfolding() { return unfolding; }
    /**
     * Claims the facility and marks it unfolding in one step. detonateFacility is refused until
     * finishUnfold is called with the same id.
     */
    public boolean beginUnfold(UUID id, BlockPos position) { if (canPlace() && claim(id, position)) { unfolding = true; setDirty(); return true; } return false; }
    public void finishUnfold(UUID id) { if (writable() && unfolding && id.equals(facility)) { unfolding = false; setDirty(); } }
    /**
     * While a facility is held, only the same id at the same anchor returns true, without marking
     * dirty; any other id or position is refused. A fresh claim also needs the pending count below
     * MAX_PENDING.
     */
    public boolean claim(UUID id, BlockPos position) { if (!writable() || id == null || position == null || facility != null && (!facility.equals(id) || !position.equals(anchor))) return false; if (facility == null && flights.size() + impacts.size() >= MAX_PENDING) return false; if (facility == null) { facility = id; anchor = position.immutable(); setDirty(); } return true; }
    public void releaseFacility(UUID id) { if (writable() && id != null && id.equals(facility)) { facility = null; anchor = null; unfolding = false; setDirty(); } }
    /**
     * Only an uncommitted flight for the current facility is accepted. Its id must be absent from
     * receipts, flights and impacts, so a committed or detonated id cannot be reserved again while
     * its receipt remains.
     */
    public boolean reserve(Flight flight) { if (!writable() || flight == null || flight.committed() || !flight.silo().equals(facility) || flights.size() + impacts.size() >= MAX_FLIGHTS || receipts.contains(flight.id()) || flights.containsKey(flight.id()) || impacts.containsKey(flight.id())) return false; flights.put(flight.id(), flight); setDirty(); return true; }
    public boolean committed(UUID id) { return receipts.contains(id); }
    public boolean detonateFacility(UUID id, UUID actor, BlockPos position) { return detonateFacility(id, actor, position, SiloPayloadKind.NUCLEAR); }
    /**
     * The facility becomes an impact under its own id at its anchor, and its receipt blocks a
     * second detonation of that id. This is refused while unfolding or when all 65 pending slots
     * are used.
     */
    public boolean detonateFacility(UUID id, UUID actor, BlockPos position, SiloPayloadKind kind) { if (!writable() || id == null || actor == null || position == null || !id.equals(facility) || !position.equals(anchor) || unfolding || receipts.contains(id) || flights.size() + impacts.size() >= MAX_PENDING) return false; impacts.put(id, Impact.of(id, actor, position, kind)); receipts.add(id); trimReceipts(); setDirty(); return true; }
    public Flight flight(UUID id) { return flights.get(id); } public List<Flight> flights() { return List.copyOf(flights.values()); }
    public List<Impact> pendingImpacts() { return List.copyOf(impacts.values()); } public Impact pendingImpact(UUID id) { return impacts.get(id); }
    /**
     * Nuclear progress may only move forward. Once started it stays started, the terrain, fluid
     * and fire cursors never decrease, and both radii are fixed. A violating update throws and
     * leaves the impact unchanged.
     */
    public void advanceImpact(UUID id, NuclearPayloadProgress progress) { Impact old = impacts.get(id); if (!writable() || old == null || old.kind() != SiloPayloadKind.NUCLEAR) throw new IllegalStateException("Nuclear impact missing"); if (old.progress().started() && !progress.started() || progress.terrainCursor() < old.progress().terrainCursor() || progress.fluidCursor() < old.progress().fluidCursor() || progress.fireCursor() < old.progress().fireCursor() || progress.terrainRadius() != old.progress().terrainRadius() || progress.fluidRadius() != old.progress().fluidRadius()) throw new IllegalArgumentException("Payload rewind or resize"); impacts.put(id, new Impact(id, old.actor(), old.position(), progress)); setDirty(); }
    /**
     * Vacuum age, cursors and lastTick may not decrease, and burst cannot be undone. Every
     * previously captured entry must remain, and new captures are refused after burst or once the
     * new age is 120 or more. From age 100 with two captures, age 119 with three is accepted, but
     * age 120 with three throws.
     */
    public void advanceVacuum(UUID id, VacuumPayloadProgress progress) { Impact old = impacts.get(id); if (!writable() || old == null || old.kind() != SiloPayloadKind.DOGEGG) throw new IllegalStateException("Vacuum impact missing"); VacuumPayloadProgress before = old.vacuum(); if (before.started() && !progress.started() || progress.age() < before.age() || progress.terrainCursor() < before.terrainCursor() || before.burst() && !progress.burst() || progress.lastTick() < before.lastTick() || progress.blastCursor() < before.blastCursor() || progress.captured() != before.captured() && !new HashSet<>(progress.captured()).containsAll(before.captured()) || progress.captured().size() > before.captured().size() && (before.burst() || progress.age() >= 120)) throw new IllegalArgumentException("Vacuum payload rewind or late capture"); impacts.put(id, new Impact(id, old.actor(), old.position(), old.progress(), old.kind(), progress)); setDirty(); }
    public void finishImpact(UUID id) { if (writable() && impacts.remove(id) != null) setDirty(); }
    /**
     * Committing twice, or without a reservation, throws. Otherwise the flight is rebuilt as
     * committed and its receipt recorded.
     */
    public void commit(UUID id) { Flight f = flights.get(id); if (!writable() || f == null || f.committed()) throw new IllegalStateException("Launch reservation missing"); flights.put(id, new Flight(id, f.actor(), f.silo(), f.expires(), f.lastPosition(), true, f.kind())); receipts.add(id); trimReceipts(); setDirty(); }
    /**
     * Drops the oldest receipts first while more than 256 remain, but keeps any still backing a
     * flight or impact. The set can therefore stay above 256 when every remaining receipt is in
     * use.
     */
    private void trimReceipts() { Iterator<UUID> iterator = receipts.iterator(); while (receipts.size() > 256 && iterator.hasNext()) { UUID old = iterator.next(); if (!flights.containsKey(old) && !impacts.containsKey(old)) iterator.remove(); } }
    public void observe(UUID id, BlockPos position) { Flight f = flights.get(id); if (writable() && f != null && !f.lastPosition().equals(position)) { flights.put(id, new Flight(id, f.actor(), f.silo(), f.expires(), position.immutable(), f.committed(), f.kind())); setDirty(); } }
    /**
     * A committed flight becomes an impact only after its chunk tickets are cleared. The flight
     * entry is removed but its receipt kept, which load requires for every impact.
     */
    public boolean impact(UUID id, BlockPos position) { Flight f = flights.get(id); if (!writable() || f == null || !f.committed() || !tickets(id).isEmpty()) return false; impacts.put(id, Impact.of(id, f.actor(), position.immutable(), f.kind())); flights.remove(id); setDirty(); return true; }
    public void forgetFlight(UUID id) { if (writable() && flights.remove(id) != null) setDirty(); }
    public Set<Long> tickets(UUID id) { return tickets.getOrDefault(id, Set.of()); }
    /**
     * The facility may hold at most one chunk and any other owner three, and a non-empty set needs
     * the facility or a current flight as owner. An equal set changes nothing and an empty set
     * removes the entry; for example, two chunks for the facility id throws.
     */
    public void tickets(UUID id, Set<Long> chunks) { if (!writable() || id == null || chunks.size() > (id.equals(facility) ? 1 : 3) || !chunks.isEmpty() && !id.equals(facility) && !flights.containsKey(id)) throw new IllegalArgumentException("Invalid rolling ticket set"); if (chunks.equals(tickets(id))) return; if (chunks.isEmpty()) tickets.remove(id); else tickets.put(id, Set.copyOf(chunks)); setDirty(); }
    /**
     * The facility's tickets are valid while within their one-chunk cap. A flight's tickets are
     * valid only while its expiry is later than the given time and it holds at most three.
     */
    public boolean validTicketOwner(UUID id, long time) { if (!writable()) return false; if (id.equals(facility)) return tickets(id).size() <= 1; Flight f = flights.get(id); return f != null && f.expires() > time && tickets(id).size() <= 3; }
    /**
     * A read-only store returns the kept invalid tag, so the bad save is written back as loaded
     * instead of being replaced by empty state. Impacts store Payload for NUCLEAR and Vacuum for
     * any other kind.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { if (!writable()) return invalid.copy(); tag.putInt("Schema", 2); if (facility != null) { tag.putUUID("Facility", facility); tag.putLong("Anchor", anchor.asLong()); } tag.putBoolean("Unfolding", unfolding); ListTag fs = new ListTag(); for (Flight f : flights.values()) { CompoundTag v = new CompoundTag(); v.putUUID("Id", f.id()); v.putUUID("Actor", f.actor()); v.putUUID("Silo", f.silo()); v.putLong("Expires", f.expires()); v.putLong("Position", f.lastPosition().asLong()); v.putBoolean("Committed", f.committed()); v.putString("Kind", f.kind().name()); fs.add(v); } tag.put("Flights", fs); ListTag is = new ListTag(); for (Impact i : impacts.values()) { CompoundTag v = new CompoundTag(); v.putUUID("Id", i.id()); v.putUUID("Actor", i.actor()); v.putLong("Position", i.position().asLong()); v.putString("Kind", i.kind().name()); if (i.kind() == SiloPayloadKind.NUCLEAR) v.put("Payload", i.progress().save()); else v.put("Vacuum", i.vacuum().save()); is.add(v); } tag.put("Impacts", is); ListTag ts = new ListTag(); tickets.forEach((id, chunks) -> { CompoundTag v = new CompoundTag(); v.putUUID("Id", id); v.putLongArray("Chunks", chunks.stream().mapToLong(Long::longValue).toArray()); ts.add(v); }); tag.put("Tickets", ts); ListTag rs = new ListTag(); for (UUID id : receipts) { CompoundTag v = new CompoundTag(); v.putUUID("Id", id); rs.add(v); } tag.put("Receipts", rs); return tag; }
    /**
     * Parsing is all-or-nothing. Any RuntimeException, including a failed cast, leaves an empty
     * read-only store holding a copy of the tag. Facility and Anchor must appear together, and
     * Unfolding needs a facility.
     */
    public static NuclearSiloStore load(CompoundTag tag) { NuclearSiloStore s = new NuclearSiloStore(); try { require(tag, "Schema", Tag.TAG_INT); int schema = tag.getInt("Schema"); if (schema != 1 && schema != 2) throw new IllegalArgumentException("Unknown silo schema"); if (tag.contains("Facility")) { s.facility = uuid(tag, "Facility"); require(tag, "Anchor", Tag.TAG_LONG); s.anchor = BlockPos.of(tag.getLong("Anchor")); } else if (tag.contains("Anchor")) throw new IllegalArgumentException("Orphan facility anchor"); if (tag.contains("Unfolding")) { require(tag, "Unfolding", Tag.TAG_BYTE); s.unfolding = tag.getBoolean("Unfolding"); if (s.unfolding && s.facility == null) throw new IllegalArgumentException("Orphan unfolding lease"); }
            // Each flight needs every field with its exact tag type, and a repeated id fails the
            // load.
            for (Tag t : list(tag, "Flights", MAX_FLIGHTS)) { CompoundTag v = (CompoundTag) t; require(v, "Expires", Tag.TAG_LONG); require(v, "Position", Tag.TAG_LONG); require(v, "Committed", Tag.TAG_BYTE); UUID id = uuid(v, "Id"); Flight f = new Flight(id, uuid(v, "Actor"), uuid(v, "Silo"), v.getLong("Expires"), BlockPos.of(v.getLong("Position")), v.getBoolean("Committed"), kind(v, schema)); if (f.expires() < 0 || s.flights.put(id, f) != null) throw new IllegalArgumentException("Duplicate flight"); }
            // A NUCLEAR impact's Payload is optional and empty when absent, while a DOGEGG impact
            // must carry Vacuum. The other kind's tag, or an id already used by a flight or
            // impact, fails the load.
            for (Tag t : list(tag, "Impacts", MAX_PENDING)) { CompoundTag v = (CompoundTag) t; require(v, "Position", Tag.TAG_LONG); UUID id = uuid(v, "Id"); SiloPayloadKind kind = kind(v, schema); NuclearPayloadProgress progress = NuclearPayloadProgress.EMPTY; VacuumPayloadProgress vacuum = VacuumPayloadProgress.EMPTY; if (kind == SiloPayloadKind.NUCLEAR && v.contains("Payload")) { require(v, "Payload", Tag.TAG_COMPOUND); progress = NuclearPayloadProgress.load(v.getCompound("Payload")); } else if (kind == SiloPayloadKind.DOGEGG) { require(v, "Vacuum", Tag.TAG_COMPOUND); vacuum = VacuumPayloadProgress.load(v.getCompound("Vacuum")); } if (kind == SiloPayloadKind.NUCLEAR && v.contains("Vacuum") || kind == SiloPayloadKind.DOGEGG && v.contains("Payload")) throw new IllegalArgumentException("Mixed payload progress"); if (s.flights.containsKey(id) || s.impacts.put(id, new Impact(id, uuid(v, "Actor"), BlockPos.of(v.getLong("Position")), progress, kind, vacuum)) != null) throw new IllegalArgumentException("Duplicate impact"); }
            if (s.flights.size() + s.impacts.size() > MAX_PENDING) throw new IllegalArgumentException("Payload budget exceeded");
            // Each ticket list must be non-empty, within its owner's cap and free of repeated
            // chunks. Its owner must be the facility, a flight or an impact.
            for (Tag t : list(tag, "Tickets", MAX_PENDING)) { CompoundTag v = (CompoundTag) t; require(v, "Chunks", Tag.TAG_LONG_ARRAY); UUID id = uuid(v, "Id"); long[] cs = v.getLongArray("Chunks"); if (cs.length > (id.equals(s.facility) ? 1 : 3) || cs.length == 0 || !id.equals(s.facility) && !s.flights.containsKey(id) && !s.impacts.containsKey(id)) throw new IllegalArgumentException("Invalid ticket owner"); Set<Long> set = new LinkedHashSet<>(); for (long c : cs) set.add(c); if (set.size() != cs.length || s.tickets.put(id, Set.copyOf(set)) != null) throw new IllegalArgumentException("Duplicate tickets"); }
            // Receipts must be unique and agree with state: a flight is committed exactly when it
            // has a receipt, and every impact has one.
            for (Tag t : list(tag, "Receipts", 256)) if (!s.receipts.add(uuid((CompoundTag) t, "Id"))) throw new IllegalArgumentException("Duplicate receipt"); for (Flight f : s.flights.values()) if (f.committed() != s.receipts.contains(f.id())) throw new IllegalArgumentException("Inconsistent launch receipt"); for (Impact i : s.impacts.values()) if (!s.receipts.contains(i.id())) throw new IllegalArgumentException("Impact receipt missing");
            // Ticket sets owned by impacts other than the facility's are dropped after loading,
            // and the store is marked dirty so the pruned state is saved.
            if (s.tickets.keySet().removeIf(id -> s.impacts.containsKey(id) && !id.equals(s.facility))) s.setDirty(); } catch (RuntimeException malformed) { s.invalid = tag.copy(); s.facility = null; s.anchor = null; s.flights.clear(); s.impacts.clear(); s.tickets.clear(); s.receipts.clear(); } return s; }
    private static UUID uuid(CompoundTag t, String k) { if (!t.hasUUID(k)) throw new IllegalArgumentException(k); return t.getUUID(k); }
    /**
     * Schema 1 entries must carry no Kind and are read as NUCLEAR; schema 2 entries must name one.
     */
    private static SiloPayloadKind kind(CompoundTag tag, int schema) { if (schema == 1) { if (tag.contains("Kind")) throw new IllegalArgumentException("Payload in old schema"); return SiloPayloadKind.NUCLEAR; } require(tag, "Kind", Tag.TAG_STRING); return SiloPayloadKind.read(tag.getString("Kind")); }
    private static void require(CompoundTag t, String k, int type) { if (!t.contains(k, type)) throw new IllegalArgumentException(k); }
    /**
     * getList yields an empty list when the elements are not compounds. Comparing its size with
     * the raw list's size therefore rejects lists of any other element type, alongside the maximum
     * count.
     */
    private static ListTag list(CompoundTag t, String k, int max) { require(t, k, Tag.TAG_LIST); ListTag l = t.getList(k, Tag.TAG_COMPOUND); if (l.size() > max || t.get(k) instanceof ListTag actual && actual.size() != l.size()) throw new IllegalArgumentException(k); return l; }
}
