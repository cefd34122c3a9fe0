// Stand-in for Minecraft's Level: a flat world of block states plus its entities, block entities and ticks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.entity.LevelEntityGetterAdapter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * The flat world: build height -64..319; every cell without a placed state is stone at y <= 63
 * and air above. Placed states are kept per 16-block section. All chunks count as loaded.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    private static final int FLOOR_Y = 63;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Long, Map<Long, BlockState>> placed = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    protected final EntitySectionStorage<Entity> entitySections = new EntitySectionStorage<>(Entity.class);
    protected final LevelEntityGetterAdapter<Entity> entities = new LevelEntityGetterAdapter<>(entitySections);
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private ChunkSource chunkSource;
    private DamageSources damageSources;
    protected long gameTime;
    protected boolean raining;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> dimensionKey(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }

    // ---- identity, time, services ----

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public RandomSource getRandom() {
        return random;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess());
        }
        return damageSources;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** Rain reaches a cell when it is raining and nothing motion-blocking stands above it. */
    public boolean isRainingAt(BlockPos pos) {
        // Minecraft also needs sky access and a biome whose precipitation at that spot is rain;
        // neither is checked here.
        return raining && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    // ---- blocks ----

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public int getMinBuildHeight() {
        return MIN_Y;
    }

    private static BlockState generated(int y) {
        return y <= FLOOR_Y && y >= MIN_Y ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    private static long sectionKey(int x, int y, int z) {
        return SectionPos.asLong(x >> 4, y >> 4, z >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            // Minecraft gives void air, not plain air, outside the build height.
            return Blocks.AIR.defaultBlockState();
        }
        Map<Long, BlockState> section = placed.get(sectionKey(pos.getX(), pos.getY(), pos.getZ()));
        BlockState state = section == null ? null : section.get(pos.asLong());
        return state == null ? generated(pos.getY()) : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** The distinct states present in one section (placed ones and the generated floor or air). */
    public Set<BlockState> sectionStates(int sectionX, int sectionY, int sectionZ) {
        Set<BlockState> states = new LinkedHashSet<>();
        Map<Long, BlockState> section = placed.get(SectionPos.asLong(sectionX, sectionY, sectionZ));
        int minY = sectionY << 4;
        int[] placedPerLayer = new int[16];
        if (section != null) {
            section.keySet().forEach(key -> placedPerLayer[BlockPos.of(key).getY() - minY]++);
            states.addAll(section.values());
        }
        for (int y = minY; y < minY + 16; y++) {
            if (!isOutsideBuildHeight(y) && placedPerLayer[y - minY] < 256) {
                states.add(generated(y));
            }
        }
        return states;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Stores the state; the old state's onRemove and the new state's onPlace run, block entities
     * are made or dropped, and with UPDATE_NEIGHBORS the six neighbours get updateShape. Returns false outside the build height or when nothing changed.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) {
            return false;
        }
        long key = sectionKey(at.getX(), at.getY(), at.getZ());
        Map<Long, BlockState> section = placed.computeIfAbsent(key, ignored -> new HashMap<>());
        if (state == generated(at.getY())) {
            section.remove(at.asLong());
            if (section.isEmpty()) {
                placed.remove(key);
            }
        } else {
            section.put(at.asLong(), state);
        }
        if (!isClientSide) {
            old.onRemove(this, at, state, false);
        }
        BlockEntity blockEntity = getBlockEntity(at);
        if (blockEntity != null && state.hasBlockEntity() && old.is(state.getBlock())) {
            blockEntity.setBlockState(state);
        } else {
            if (blockEntity != null) {
                removeBlockEntity(at);
            }
            BlockEntity created = state.getBlock() instanceof BaseEntityBlock entityBlock ? entityBlock.newBlockEntity(at, state) : null;
            if (created != null) {
                setBlockEntity(created);
            }
        }
        if (!isClientSide) {
            state.onPlace(this, at, old, false);
        }
        // This is gated on UPDATE_NEIGHBORS here, while Minecraft runs neighbour shape updates
        // unless UPDATE_KNOWN_SHAPE is set; neighborChanged, which Minecraft calls under
        // UPDATE_NEIGHBORS, is never called.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && recursionLeft > 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = at.relative(direction);
                BlockState neighbor = getBlockState(neighborPos);
                BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, at);
                if (updated != neighbor) {
                    setBlock(neighborPos, updated, flags, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    /** Replaces the block with its fluid (or air). */
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // isMoving is ignored, so the moving flag Minecraft adds for it is never set.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Breaks the block into its fluid (or air); nothing drops. False when the cell was air already. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        // dropBlock and breaker are ignored, and Minecraft's break particles, sound and
        // block-destroy game event are left out.
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        return setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity previous = blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
        blockEntity.setLevel(this);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos.asLong());
        if (removed != null) {
            removed.setRemoved();
        }
    }

    /** Runs the ticker of every block entity whose block has one. */
    @SuppressWarnings("unchecked")
    protected void tickBlockEntities() {
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            BlockState state = getBlockState(blockEntity.getBlockPos());
            if (blockEntity.isRemoved() || !(state.getBlock() instanceof BaseEntityBlock block)) continue;
            var ticker = (net.minecraft.world.level.block.entity.BlockEntityTicker<BlockEntity>) block.getTicker(this, state, blockEntity.getType());
            if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
        }
    }

    /** One y above the highest cell of the column that counts for this heightmap kind. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int sectionY = getMaxSection() - 1; sectionY >= getMinSection(); sectionY--) {
            Map<Long, BlockState> section = placed.get(SectionPos.asLong(x >> 4, sectionY, z >> 4));
            int top = (sectionY << 4) + 15;
            if (section == null && top > FLOOR_Y && (sectionY << 4) > FLOOR_Y) {
                continue;
            }
            for (int y = top; y >= sectionY << 4; y--) {
                if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) {
                    return y + 1;
                }
            }
        }
        return getMinBuildHeight();
    }

    public Stream<BlockState> getBlockStates(AABB box) {
        List<BlockState> states = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            states.add(getBlockState(pos));
        }
        return states.stream();
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    // ---- chunks ----

    public ChunkSource getChunkSource() {
        if (chunkSource == null) {
            chunkSource = new ChunkSource(this);
        }
        return chunkSource;
    }

    public LevelChunk getChunk(int x, int z) {
        return getChunkSource().getChunkNow(x, z);
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        // status and load are ignored.
        return getChunk(x, z);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        return true;
    }

    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
        return true;
    }

    public boolean areEntitiesLoaded(long chunk) {
        return true;
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return true;
    }

    // ---- entities ----

    public LevelEntityGetter<Entity> getEntities() {
        return entities;
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    /**
     * Adds the entity unless its id or UUID is taken or a listener cancels EntityJoinLevelEvent; then
     * calls onAddedToLevel.
     */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved() || entities.get(entity.getId()) != null || entities.get(entity.getUUID()) != null) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Takes out removed entities: EntityLeaveLevelEvent, then onRemovedFromLevel. */
    protected void dropRemovedEntities() {
        for (Entity entity : entities.stored()) {
            if (entity.isRemoved()) {
                takeOut(entity);
            }
        }
    }

    protected void takeOut(Entity entity) {
        entities.remove(entity);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        entity.onRemovedFromLevel();
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities.getAll()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public Player getPlayerByUUID(UUID uuid) {
        return entities.get(uuid) instanceof Player player ? player : null;
    }

    /** Nearest player within distance (negative: any distance); spectators never count. */
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player player : players()) {
            if (player.isSpectator() || creativePlayers && player.isCreative()) {
                continue;
            }
            double squared = player.position().distanceToSqr(x, y, z);
            if (squared < best) {
                best = squared;
                nearest = player;
            }
        }
        return nearest;
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        // Only the world border is checked, while Minecraft's server level also refuses
        // spawn-protected positions.
        return worldBorder.isWithinBounds(pos);
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        entities.get(box, entity -> {
            if (entity != except && predicate.test(entity)) {
                found.add(entity);
            }
        });
        return found;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        getEntities(test, box, predicate, found, Integer.MAX_VALUE);
        return found;
    }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate,
            List<? super T> output, int limit) {
        entities.get(test, box, entity -> {
            if (predicate.test(entity)) {
                output.add(entity);
                if (output.size() >= limit) {
                    return net.minecraft.util.AbortableIterationConsumer.Continuation.ABORT;
                }
            }
            return net.minecraft.util.AbortableIterationConsumer.Continuation.CONTINUE;
        });
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(type), box, predicate);
    }

    @Override
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (Entity other : getEntities(entity, box.inflate(1.0E-7D))) {
            if (entity == null ? other.canBeCollidedWith() : entity.canCollideWith(other)) {
                shapes.add(Shapes.create(other.getBoundingBox()));
            }
        }
        return shapes;
    }

    // ---- effects: explosions work; sounds and particles are dropped ----

    /** Blast at the point: start event, entity damage, detonate event, then block breaking unless NONE. */
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Every interaction but NONE destroys blocks here, while Minecraft keeps blocks for MOB
        // when mobGriefing is off and uses TRIGGER_BLOCK for TRIGGER.
        Explosion explosion = new Explosion(this, source, x, y, z, radius, false,
                interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        if (EventHooks.onExplosionStart(this, explosion)) {
            return explosion;
        }
        explosion.explode();
        // This fires after entities are already hurt and with a fresh empty entity list, so
        // listeners cannot spare or add entities; NeoForge fires it inside explode, before damage,
        // with the affected entities.
        EventHooks.onExplosionDetonate(this, explosion, new ArrayList<>(), radius * 2.0D);
        explosion.finalizeExplosion(true);
        return explosion;
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy,
            double dz) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
        // The event runs at once on this same entity, while Minecraft's server level sends it to
        // clients instead of handling it locally.
        entity.handleEntityEvent(event);
    }

    /** A block tick waiting for its game time. */
    protected record ScheduledTick(BlockPos pos, Block block, long time) {
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
