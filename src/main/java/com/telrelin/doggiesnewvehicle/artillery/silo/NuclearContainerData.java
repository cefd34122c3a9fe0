/*
 * Reads and copies the block entity data component on item stacks. This lets a placement stack
 * take another stack's data and later have an original stack's data put back.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class NuclearContainerData {
    private NuclearContainerData() {
    }

    public static CompoundTag read(ItemStack stack) {
        return stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).copyTag();
    }

    public static void copyForPlacement(ItemStack target, ItemStack nativeBox) {
        target.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(read(nativeBox)));
    }

    /**
     * Puts back the original's component unchanged, or removes it when the original had none, so
     * the target matches the original even when the component is absent.
     */
    public static void restorePlacementData(ItemStack target, ItemStack original) {
        CustomData saved = original.get(DataComponents.BLOCK_ENTITY_DATA);
        if (saved == null) {
            target.remove(DataComponents.BLOCK_ENTITY_DATA);
        } else {
            target.set(DataComponents.BLOCK_ENTITY_DATA, saved);
        }
    }
}
