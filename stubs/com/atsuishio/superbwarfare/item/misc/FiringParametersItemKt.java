// Stand-in for Superb Warfare's FiringParametersItem.kt file functions: the firing parameters stored on an indicator stack.
package com.atsuishio.superbwarfare.item.misc;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class FiringParametersItemKt {
    private FiringParametersItemKt() {
    }

    public record Parameters(BlockPos pos, int radius, boolean isDepressed) {
    }

    public static Parameters getFiringParameters(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        BlockPos pos = new BlockPos(tag.getInt("TargetX"), tag.getInt("TargetY"), tag.getInt("TargetZ"));
        return new Parameters(pos, tag.getInt("Radius"), tag.getBoolean("IsDepressed"));
    }
}
