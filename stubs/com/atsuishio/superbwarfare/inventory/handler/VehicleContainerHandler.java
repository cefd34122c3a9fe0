// Stand-in for Superb Warfare's VehicleContainerHandler: a vehicle's slot inventory (item handler style).
package com.atsuishio.superbwarfare.inventory.handler;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

public class VehicleContainerHandler {
    private final VehicleEntity vehicle;
    private final ItemStack[] stacks;

    public VehicleContainerHandler(VehicleEntity vehicle, int size) {
        this.vehicle = vehicle;
        this.stacks = new ItemStack[Math.max(0, size)];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    public VehicleEntity getVehicle() {
        return vehicle;
    }

    public int getSlots() {
        return stacks.length;
    }

    private boolean valid(int slot) {
        return slot >= 0 && slot < stacks.length;
    }

    /** Out-of-range slots read as empty. */
    public ItemStack getStackInSlot(int slot) {
        // NeoForge's ItemStackHandler throws for a slot out of range, but this stub returns EMPTY
        // instead.
        return valid(slot) ? stacks[slot] : ItemStack.EMPTY;
    }

    /** Out-of-range slots are ignored. */
    public void setStackInSlot(int slot, ItemStack stack) {
        // An out-of-range slot is dropped silently here, whereas ItemStackHandler throws.
        if (!valid(slot)) return;
        stacks[slot] = stack;
        onContentsChanged(slot);
    }

    public int getSlotLimit(int slot) {
        return 64;
    }

    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (!valid(slot)) return stack;
        ItemStack existing = stacks[slot];
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        if (!existing.isEmpty()) {
            // Stacks merge here whenever the item matches, even if their data components differ;
            // ItemStackHandler merges only stacks with the same item and the same components.
            if (existing.getItem() != stack.getItem()) return stack;
            limit -= existing.getCount();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.getCount());
        if (!simulate) {
            if (existing.isEmpty()) stacks[slot] = withCount(stack, moved);
            else stacks[slot] = withCount(existing, existing.getCount() + moved);
            onContentsChanged(slot);
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : withCount(stack, stack.getCount() - moved);
    }

    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (!valid(slot)) return ItemStack.EMPTY;
        ItemStack existing = stacks[slot];
        if (amount <= 0 || existing.isEmpty()) return ItemStack.EMPTY;
        int moved = Math.min(amount, existing.getCount());
        ItemStack result = withCount(existing, moved);
        if (!simulate) {
            existing.shrink(moved);
            if (existing.isEmpty()) stacks[slot] = ItemStack.EMPTY;
            onContentsChanged(slot);
        }
        return result;
    }

    private static ItemStack withCount(ItemStack stack, int count) {
        return stack.copyWithCount(count);
    }

    protected void onContentsChanged(int slot) {
        vehicle.setChanged();
    }
}
