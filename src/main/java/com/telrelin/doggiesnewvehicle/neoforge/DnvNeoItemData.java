package com.telrelin.doggiesnewvehicle.neoforge;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Item stack custom data (DataComponents.CUSTOM_DATA) read and written as a CompoundTag. */
public final class DnvNeoItemData {
    private DnvNeoItemData() {}

    /** A copy of the stack's data, or null when the stack has none. */
    public static CompoundTag read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.copyTag();
    }

    /** A mutable copy of the stack's data; empty when the stack has none. */
    public static CompoundTag copy(ItemStack stack) {
        CompoundTag tag = read(stack);
        return tag == null ? new CompoundTag() : tag;
    }

    public static void set(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static void update(ItemStack stack, Consumer<CompoundTag> action) {
        CompoundTag tag = copy(stack);
        action.accept(tag);
        set(stack, tag);
    }
}
