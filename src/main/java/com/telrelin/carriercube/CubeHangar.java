/*
 * Tracks three bays, each holding one aircraft crate item or nothing, plus up to two deployments
 * that tie a bay to an aircraft UUID through the slots array. A launch calls reserve on a bay with
 * an allowed crate and then checkout. While a bay is reserved and has no crate, its aircraft
 * counts as in flight. stow returns a crate and frees the bay; cancel and lost free it without
 * one. enroll reserves an empty bay so an aircraft can later be stowed there.
 */
package com.telrelin.carriercube;

import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Three stable hangar bays. */
final class CubeHangar {
    enum Bay {
        ONE("PILOTED"),
        TWO("COMBAT_DRONE"),
        THREE("UTILITY_DRONE");

        /**
         * This is the fallback tag key that restore reads when a bay has no entry under its
         * constant name.
         */
        final String oldName;

        Bay(String oldName) {
            this.oldName = oldName;
        }
    }

    /**
     * A missing key means the bay is empty; a reserved bay with no key is in the in-flight state.
     */
    private final EnumMap<Bay, ItemStack> boxes = new EnumMap<>(Bay.class);
    private final EnumMap<Bay, UUID> reservations = new EnumMap<>(Bay.class);
    /**
     * release drops the entry, and restore keeps it only for deployed bays.
     */
    private final EnumMap<Bay, Long> lastPoint = new EnumMap<>(Bay.class);

    Long lastPoint(Bay bay) {
        return lastPoint.get(bay);
    }

    void seen(Bay bay, long point) {
        lastPoint.put(bay, point);
    }

    /**
     * Returns the first bay with neither a crate nor a reservation, but only while a slot is free.
     * A new hangar has crates in ONE and TWO, so it returns THREE.
     */
    Bay returnBay() {
        if (freeSlot() < 0) return null;
        for (Bay bay : Bay.values()) if (!reserved(bay) && !boxes.containsKey(bay)) return bay;
        return null;
    }

    boolean enroll(UUID id) {
        Bay bay = returnBay();
        // A UUID that already holds a bay is refused. The reserved bay has no crate, so inFlight
        // is true at once and stow can accept the aircraft.
        if (bay == null || source(id) != null) return false;
        slots[freeSlot()] = bay;
        reservations.put(bay, id);
        return true;
    }

    /**
     * Each non-null entry is a reserved bay, which caps deployments at two.
     */
    private final Bay[] slots = new Bay[2];

    CubeHangar() {
        boxes.put(Bay.ONE, ContainerBlockItem.createInstance((EntityType) CubePrototype.AIRCRAFT.get()));
        boxes.put(Bay.TWO, ContainerBlockItem.createInstance((EntityType) CubePrototype.AIRCRAFT.get()));
    }

    static CompoundTag crateData(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        return custom == null ? null : custom.copyTag();
    }

    static boolean allowed(ItemStack stack) {
        if (!(stack.getItem() instanceof ContainerBlockItem)) return false;
        CompoundTag nbt = crateData(stack);
        // A missing EntityType reads as an empty string and fails. A missing Entity compound reads
        // as empty and passes the id check.
        if (nbt == null || !"dnvcarriercube:aircraft".equals(nbt.getString("EntityType"))) return false;
        CompoundTag stored = nbt.getCompound("Entity");
        return !stored.contains("id") || "dnvcarriercube:aircraft".equals(stored.getString("id"));
    }

    boolean setBox(Bay bay, ItemStack stack) {
        // Reserved bays are locked. Otherwise an empty stack clears the bay, and only a single
        // allowed crate is stored, as a copy; a stack of two is rejected.
        if (reserved(bay) || !(stack.isEmpty() || stack.getCount() == 1 && allowed(stack))) return false;
        if (stack.isEmpty()) boxes.remove(bay); else boxes.put(bay, stack.copy());
        return true;
    }

    boolean reserved(Bay bay) { return reservations.containsKey(bay); }

    int freeSlot() {
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) return i;
        return -1;
    }

    /**
     * slot must be 0 or 1; the result is null when that slot is free.
     */
    Bay bayAt(int slot) { return slots[slot]; }

    UUID identity(Bay bay) { return bay == null ? null : reservations.get(bay); }

    Bay source(UUID id) {
        if (id != null) for (Map.Entry<Bay, UUID> entry : reservations.entrySet()) if (id.equals(entry.getValue())) return entry.getKey();
        return null;
    }

    int stockMask() {
        int mask = 0;
        // Sets one bit per stocked bay by ordinal: ONE is 1, TWO is 2, THREE is 4, so a new hangar
        // gives 3.
        for (Bay r : boxes.keySet()) mask |= 1 << r.ordinal();
        return mask;
    }

    int eligibleMask() {
        int mask = 0;
        // Uses the same bits as stockMask, but only for unreserved bays whose crate passes
        // allowed.
        for (Bay r : boxes.keySet()) if (!reserved(r) && allowed(boxes.get(r))) mask |= 1 << r.ordinal();
        return mask;
    }

    ItemStack box(Bay bay) {
        return boxes.getOrDefault(bay, ItemStack.EMPTY).copy();
    }

    boolean reserve(Bay bay, UUID aircraft) {
        int slot = freeSlot();
        // The crate stays in boxes after reserving, and checkout removes it. An empty bay fails
        // allowed because ItemStack.EMPTY is not a container item.
        if (slot < 0 || reserved(bay) || source(aircraft) != null || !allowed(box(bay))) return false;
        reservations.put(bay, aircraft);
        slots[slot] = bay;
        return true;
    }

    private void release(Bay bay) {
        reservations.remove(bay);
        lastPoint.remove(bay);
        for (int i = 0; i < slots.length; i++) if (slots[i] == bay) slots[i] = null;
    }

    void cancel(Bay bay, UUID id) {
        // This only undoes a reservation whose crate has not been checked out; id must be
        // non-null.
        if (boxes.containsKey(bay) && id.equals(identity(bay))) release(bay);
    }

    void checkout(Bay bay, UUID id) {
        // A successful call puts the bay in the in-flight state. It throws if the caller does not
        // hold the reservation or the crate is already gone.
        if (!id.equals(identity(bay)) || boxes.remove(bay) == null) throw new IllegalStateException("Unreserved crate");
    }

    boolean inFlight(Bay bay, UUID id) {
        return bay != null && id.equals(identity(bay)) && !boxes.containsKey(bay);
    }

    void stow(Bay bay, UUID id, ItemStack box) {
        if (!allowed(box) || !inFlight(bay, id)) throw new IllegalStateException("Unmatched aircraft");
        // The stack is stored as passed, not copied, and then the reservation and slot are freed.
        boxes.put(bay, box);
        release(bay);
    }

    void lost(UUID id) {
        Bay bay = source(id);
        // Only in-flight bays are freed here; a bay that still holds its crate stays reserved
        // until cancel.
        if (inFlight(bay, id)) release(bay);
    }

    CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        for (Bay r : Bay.values()) {
            CompoundTag crate = new CompoundTag();
            if (boxes.containsKey(r)) crate.put("box", boxes.get(r).save(registries));
            if (lastPoint.containsKey(r)) crate.putLong("point", lastPoint.get(r));
            if (reserved(r)) {
                crate.putUUID("deployed", identity(r));
                // A reserved bay always sits in one of the two slots, so a bay not in slot 0 is in
                // slot 1.
                crate.putInt("slot", slots[0] == r ? 0 : 1);
            }
            tag.put(r.name(), crate);
        }
        return tag;
    }

    void restore(CompoundTag tag, HolderLookup.Provider registries) {
        // Clearing also drops the constructor's default crates, so bays missing from the tag end
        // up empty.
        boxes.clear();
        reservations.clear();
        lastPoint.clear();
        Arrays.fill(slots, null);
        for (Bay r : Bay.values()) {
            CompoundTag crate = tag.getCompound(tag.contains(r.name()) ? r.name() : r.oldName);
            ItemStack stack = ItemStack.parseOptional(registries, crate.getCompound("box"));
            if (!stack.isEmpty()) boxes.put(r, stack);
            // Without a stored slot, the next free one is used. A deployment is restored only with
            // a UUID and an unused slot in 0..1, and its point only together with it.
            int s = crate.contains("slot") ? crate.getInt("slot") : freeSlot();
            if (crate.hasUUID("deployed") && s >= 0 && s < 2 && slots[s] == null) {
                if (crate.contains("point")) lastPoint.put(r, crate.getLong("point"));
                reservations.put(r, crate.getUUID("deployed"));
                slots[s] = r;
            }
        }
    }
}
