// Stand-in for Minecraft's Block: a block type with its state definition and default state.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_ALL = 3;
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    /** A shape from pixel coordinates (0..16). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D);
    }

    /** Numeric id of a state, handed out on first use (air's default state is 0). */
    public static synchronized int getId(BlockState state) {
        if (state == null) {
            return 0;
        }
        if (STATES_BY_ID.isEmpty()) {
            STATES_BY_ID.add(Blocks.AIR.defaultBlockState());
            IDS.put(Blocks.AIR.defaultBlockState(), 0);
        }
        // Unlike Minecraft, where state ids are fixed when blocks register, this stub gives a
        // state the next free id the first time it is asked for. Air's default state is seeded as
        // 0 on the first call, so the first other state queried gets 1, the next new one 2, and
        // ids follow query order.
        return IDS.computeIfAbsent(state, added -> {
            STATES_BY_ID.add(added);
            return STATES_BY_ID.size() - 1;
        });
    }

    public static synchronized BlockState stateById(int id) {
        return id > 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : Blocks.AIR.defaultBlockState();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** "block.namespace.path" from the registry id. */
    public String getDescriptionId() {
        ResourceLocation key = registryKey();
        return key == null ? "block.unregistered" : "block." + key.getNamespace() + "." + key.getPath();
    }

    /** The id this block is registered under, or null when it is not registered. */
    private ResourceLocation registryKey() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return key != null && BuiltInRegistries.BLOCK.get(key) == this ? key : null;
    }

    @Override
    public String toString() {
        ResourceLocation key = registryKey();
        return "Block{" + (key == null ? getClass().getSimpleName() : key) + "}";
    }
}
