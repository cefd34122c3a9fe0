// Stand-in for NeoForge's BlockSnapshot: a block position with the state it held when the snapshot was taken.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps only the block state, without the flags and block entity data NeoForge's snapshot also
 * saves.
 */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dim, Level level, BlockPos pos, BlockState state) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, Level level, BlockPos pos) {
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos));
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }
}
