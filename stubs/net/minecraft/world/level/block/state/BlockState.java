// Stand-in for Minecraft's BlockState: a block plus its property values; states are interned per block.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /** A player's use of the held stack on this block: the block's own useItemOn. */
    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** A player's use of this block when the item passed it on: the block's own useWithoutItem. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /** In the tag when the block's own tags or its registry holder (data tags) hold it. */
    public boolean is(TagKey<Block> tag) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return block.tags().contains(tag) || id != null && BuiltInRegistries.BLOCK.get(id) == block
                && BuiltInRegistries.BLOCK.getHolderOrThrow(ResourceKey.create(Registries.BLOCK, id)).is(tag);
    }

    public boolean isAir() {
        return block.properties().isAir;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.getStateDefinition().state(changed);
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public boolean hasBlockEntity() {
        // Only BaseEntityBlock subclasses count here; Minecraft counts any block that implements
        // its EntityBlock interface.
        return block instanceof BaseEntityBlock;
    }

    public boolean canBeReplaced() {
        return block.properties().replaceable;
    }

    public boolean blocksMotion() {
        // Collision and not being air is the whole test here; Minecraft's isSolid, which
        // blocksMotion builds on, judges the size of the block's shape instead, so thin or partial
        // colliding blocks can differ.
        return block.properties().hasCollision && !isAir();
    }

    /** Solid enough to stand on: collides and is not air. */
    public boolean isSolid() {
        return blocksMotion();
    }

    /** NeoForge's explosion hook: the block becomes air. */
    public void onBlockExploded(Level level, BlockPos pos, Explosion explosion) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime;
    }

    public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) {
        return block.getExplosionResistance();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return block.getCollisionShape(this, level, pos, context);
    }

    /** True when the collision shape covers the whole face of the cell. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return Shapes.coversFace(getCollisionShape(level, pos), face);
    }

    public boolean canSurvive(BlockGetter level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public int getFlammability(BlockGetter level, BlockPos pos, Direction face) {
        return ((FireBlock) Blocks.FIRE).getBurnOdds(this);
    }

    public int getFireSpreadSpeed(BlockGetter level, BlockPos pos, Direction face) {
        return ((FireBlock) Blocks.FIRE).getIgniteOdds(this);
    }

    public void onCaughtFire(Level level, BlockPos pos, Direction face, LivingEntity igniter) {
    }

    public BlockState rotate(Rotation rotation) {
        return block.rotate(this, rotation);
    }

    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) {
        block.onPlace(this, level, pos, old, moving);
    }

    public void onRemove(Level level, BlockPos pos, BlockState next, boolean moving) {
        block.onRemove(this, level, pos, next, moving);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        block.tick(this, level, pos, random);
    }

    public BlockState updateShape(Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return block.updateShape(this, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
