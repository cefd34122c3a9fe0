// Stand-in for Minecraft's FireBlock: fire with an AGE property, odds tables and a sturdy-floor survival rule.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class FireBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;
    /** Per-block odds; no vanilla block here burns, so both tables start empty. */
    private final Map<Block, Integer> igniteOdds = new IdentityHashMap<>();
    private final Map<Block, Integer> burnOdds = new IdentityHashMap<>();

    public FireBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only AGE is added; Minecraft's fire also has a boolean for each side and the top.
        builder.add(AGE);
    }

    public int getIgniteOdds(BlockState state) {
        return wet(state) ? 0 : igniteOdds.getOrDefault(state.getBlock(), 0);
    }

    public int getBurnOdds(BlockState state) {
        return wet(state) ? 0 : burnOdds.getOrDefault(state.getBlock(), 0);
    }

    private static boolean wet(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED);
    }

    protected BlockState getStateForPlacement(BlockGetter level, BlockPos pos) {
        return defaultBlockState();
    }

    @Override
    protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        BlockPos below = pos.below();
        // Only a sturdy floor counts here; Minecraft also lets fire stay next to a flammable
        // block.
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        // A surviving state is returned unchanged, where Minecraft rebuilds the side flags and
        // keeps only AGE.
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }
}
