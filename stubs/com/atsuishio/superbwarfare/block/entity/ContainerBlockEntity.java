// Stand-in for Superb Warfare's ContainerBlockEntity: a vehicle crate; once opened its Companion ticks it and releases the vehicle.
package com.atsuishio.superbwarfare.block.entity;

import com.atsuishio.superbwarfare.init.ModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ContainerBlockEntity extends BlockEntity {
    public static final Companion Companion = new Companion();
    /** Ticks an opened crate takes to release its vehicle. */
    public static final int MAX_TICK = 20;

    public EntityType<?> entityType;
    public CompoundTag entityTag;
    private int tick;
    private boolean opened;

    public ContainerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CONTAINER.get(), pos, state);
    }

    public int getTick() {
        return tick;
    }

    public void setTick(int tick) {
        this.tick = tick;
    }

    public boolean getOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public static final class Companion {
        public void serverTick(Level level, BlockPos pos, BlockState state, ContainerBlockEntity box) {
            if (!box.getOpened() || box.entityType == null) return;
            box.setTick(box.getTick() + 1);
            box.setChanged();
            if (box.getTick() < MAX_TICK) return;
            Entity entity = box.entityType.create(level);
            if (entity != null) {
                if (box.entityTag != null) entity.load(box.entityTag);
                entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                level.addFreshEntity(entity);
            }
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
