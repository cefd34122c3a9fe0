/*
 * A fire block with vanilla fire's properties that burns out on a fixed countdown. SECONDS_LEFT
 * starts at 5 and drops by one on a tick scheduled every 20 ticks, so the block is removed after
 * about 100 ticks, or at once in rain. place is the entry point for setting it: it checks the
 * damage policy and support, posts a cancellable placement event, then checks again before
 * placing. Each tick also tries the six neighbours, and spread fire inherits the parent's
 * remaining count after its own cancellable event.
 */
package com.telrelin.doggiesnewvehicle.world;

import com.telrelin.doggiesnewvehicle.compat.DnvBlockDamagePolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class DnvControlledFire extends FireBlock {

    /**
     * Matches the countdown: 5 steps of 20 ticks.
     */
    public static final int LIFE_TICKS = 100;

    public static final IntegerProperty SECONDS_LEFT = IntegerProperty.create("seconds_left", 1, 5);

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, "doggiesnewvehicle");

    public static final DeferredHolder<Block, Block> FIRE = BLOCKS.register("combat_fire", DnvControlledFire::new);

    protected DnvControlledFire() {
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.FIRE));
        registerDefaultState(defaultBlockState().setValue(SECONDS_LEFT, 5));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(SECONDS_LEFT);
    }

    @Override
    public int getIgniteOdds(BlockState state) {
        // Reads the vanilla fire block's odds, not this instance's own table.
        return ((FireBlock) Blocks.FIRE).getIgniteOdds(state);
    }

    @Override
    public int getBurnOdds(BlockState state) {
        return ((FireBlock) Blocks.FIRE).getBurnOdds(state);
    }

    public static boolean eligible(ServerLevel level, BlockPos pos) {
        // Needs an empty cell whose loaded block below has a sturdy top face.
        return level.getBlockState(pos).isAir() && level.hasChunkAt(pos.below()) && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    public static void place(ServerLevel level, BlockPos pos, Entity actor, Block fire) {
        if (!DnvBlockDamagePolicy.allowed(level, actor) || !eligible(level, pos)) return;
        var event = new ResiduePlacement(BlockSnapshot.create(level.dimension(), level, pos), level.getBlockState(pos.below()), actor, fire.defaultBlockState());
        NeoForge.EVENT_BUS.post(event);
        // Both checks run again because event listeners may have changed the world or the policy.
        if (!event.isCanceled() && DnvBlockDamagePolicy.allowed(level, actor) && eligible(level, pos)) {
            level.setBlock(pos, fire.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Listeners see the fire state about to be placed instead of the air still in the world.
     */
    private static final class ResiduePlacement extends BlockEvent.EntityPlaceEvent {

        private final BlockState proposed;

        private ResiduePlacement(BlockSnapshot snapshot, BlockState against, Entity actor, BlockState proposed) {
            super(snapshot, against, actor);
            this.proposed = proposed;
        }

        @Override
        public BlockState getPlacedBlock() {
            return proposed;
        }

        @Override
        public BlockState getState() {
            return getPlacedBlock();
        }
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        // Only a new placement schedules the first tick; the decrementing setBlock in tick keeps
        // the same block, so it does not add a second schedule.
        if (!level.isClientSide && !old.is(this)) {
            level.scheduleTick(pos, this, 20);
        }
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        state = level.getBlockState(pos);
        if (!state.is(this)) return;
        int remaining = state.getValue(SECONDS_LEFT);
        // Trace: placed at 5, ticks at +20, +40, +60 and +80 leave 4, 3, 2, 1, and the tick at
        // +100 sees 1 and clears the cell.
        if (remaining <= 1 || level.isRainingAt(pos)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            return;
        }
        remaining--;
        level.setBlock(pos, state.setValue(SECONDS_LEFT, remaining), Block.UPDATE_ALL);
        level.scheduleTick(pos, this, 20);
        // Spreading stops here, but the countdown has already advanced, so the fire still expires.
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK) || !DnvBlockDamagePolicy.allowed(level, null)) return;
        for (Direction direction : Direction.values()) {
            BlockPos target = pos.relative(direction);
            if (!safe(level, target) || level.isRainingAt(target)) continue;
            BlockState before = level.getBlockState(target);
            // Cells holding any fluid, waterlogged blocks included, never ignite.
            if (before.is(this) || before.is(Blocks.FIRE) || !before.getFluidState().isEmpty()) continue;
            boolean burn = !before.isAir();
            int chance = 0;
            if (burn) {
                chance = before.getFlammability(level, target, direction.getOpposite());
            } else {
                // Empty cells ignite based on the most flammable block around them
                for (Direction face : Direction.values()) {
                    BlockPos source = target.relative(face);
                    if (safe(level, source)) chance = Math.max(chance, level.getBlockState(source).getFireSpreadSpeed(level, source, face.getOpposite()));
                }
            }
            // nextInt(n) gives 0 to n-1, so flammability 5 on a solid block ignites with odds
            // 5/300, and spread speed 30 next to an air cell gives 30/100.
            if (chance <= 0 || random.nextInt(burn ? 300 : 100) >= chance) continue;
            // Spread fire inherits the parent's remaining lifetime
            BlockState child = getStateForPlacement(level, target).setValue(SECONDS_LEFT, remaining);
            var event = new SpreadPlacement(BlockSnapshot.create(level.dimension(), level, target), level.getBlockState(target.below()), child);
            NeoForge.EVENT_BUS.post(event);
            // Identity comparison aborts the spread if a listener changed the cell in any way.
            if (!event.isCanceled() && DnvBlockDamagePolicy.allowed(level, null) && level.getBlockState(target) == before) {
                if (burn) before.onCaughtFire(level, target, direction.getOpposite(), null);
                // Checked again because onCaughtFire may itself replace the block.
                if (level.getBlockState(target) == before) level.setBlock(target, child, Block.UPDATE_ALL);
            }
        }
    }

    // Also requires all neighbouring chunks to be loaded
    private static boolean safe(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) return false;
        for (Direction direction : Direction.values()) if (!level.hasChunkAt(pos.relative(direction))) return false;
        return true;
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // SECONDS_LEFT is carried over because getStateForPlacement would otherwise reset the
        // countdown to the default of 5 on every neighbour update.
        return state.canSurvive(level, pos) ? getStateForPlacement(level, pos).setValue(AGE, state.getValue(AGE)).setValue(SECONDS_LEFT, state.getValue(SECONDS_LEFT)) : Blocks.AIR.defaultBlockState();
    }

    private static final class SpreadPlacement extends BlockEvent.EntityPlaceEvent {

        private final BlockState proposed;

        private SpreadPlacement(BlockSnapshot snapshot, BlockState against, BlockState proposed) {
            super(snapshot, against, null);
            this.proposed = proposed;
        }

        @Override
        public BlockState getPlacedBlock() {
            return proposed;
        }

        @Override
        public BlockState getState() {
            return proposed;
        }
    }
}
