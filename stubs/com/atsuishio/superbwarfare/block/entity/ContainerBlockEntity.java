// Stand-in for Superb Warfare's ContainerBlockEntity: a vehicle crate; once opened its Companion ticks it and releases the vehicle.
package com.atsuishio.superbwarfare.block.entity;

import com.atsuishio.superbwarfare.block.ContainerBlock;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.init.ModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.UUID;

public class ContainerBlockEntity extends BlockEntity {
    public static final Companion Companion = new Companion();
    /** Ticks an opened crate takes to release its vehicle. */
    public static final int MAX_TICK = 20;

    public EntityType<?> entityType;
    public CompoundTag entityTag;
    /** The player who placed the crate; the released vehicle is theirs. */
    public UUID owner;
    private int tick;
    private boolean opened;

    public ContainerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CONTAINER.get(), pos, state);
    }

    /** The crate stack's data: the vehicle's type id under "EntityType" and its saved data under "Entity". */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("EntityType")) entityType = EntityType.byString(tag.getString("EntityType")).orElse(null);
        if (tag.contains("Entity")) entityTag = tag.getCompound("Entity");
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
                entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state.getValue(ContainerBlock.FACING).toYRot(), 0);
                if (entity instanceof AutoAimableEntity && box.owner != null) ((AutoAimableEntity) entity).setOwnerUUID(box.owner);
                level.addFreshEntity(entity);
            }
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
