// Stand-in for Superb Warfare's ContainerBlock: the vehicle crate block's state properties; Companion decides whether a crate may open.
package com.atsuishio.superbwarfare.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class ContainerBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPENED = BooleanProperty.create("opened");
    public static final Companion Companion = new Companion();

    public static final class Companion {
        /** A crate opens when it holds a vehicle type. */
        public boolean canOpen(Level level, BlockPos pos, EntityType<?> type, CompoundTag tag) {
            return type != null;
        }
    }
}
