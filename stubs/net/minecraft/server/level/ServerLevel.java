// Stand-in for Minecraft's ServerLevel: a server-side level that ticks blocks and entities and holds saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final PersistentEntitySectionManager<Entity> entityManager = new PersistentEntitySectionManager<>(entitySections);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    @Override
    public ServerScoreboard getScoreboard() {
        return server.getScoreboard();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public long getSeed() {
        // Fixed at 0, unlike Minecraft, which returns the world's seed.
        return 0L;
    }

    /** The column (0, 0), on top of the ground. */
    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean rain, boolean thunder) {
        // Only the rain flag is kept: the clear time, weather time and thunder arguments are
        // ignored, unlike Minecraft, which stores all of them in the level data.
        this.raining = rain;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities.getAll()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.getAll()) {
            T cast = test.tryCast(entity);
            if (cast != null && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    /** Particles are not drawn; returns the number that would have been sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Returns the requested particle count, whereas Minecraft returns how many players the
        // particles were sent to.
        return count;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Always true, unlike Minecraft, which returns false when the player is too far from the
        // position to be sent the particles.
        return true;
    }

    /** Takes the player out of this level without marking it removed (it is moving to another level). */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        takeOut(player);
    }

    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    /**
     * One game tick: the clock advances, due block ticks run, expired chunk tickets go, then every
     * entity that is not riding ticks (EntityTickEvent Pre, tick, Post) followed by its passengers,
     * removed entities are taken out, and block entities with a ticker tick.
     */
    public void tick(BooleanSupplier hasTime) {
        gameTime++;
        runBlockTicks();
        getChunkSource().tick();
        dropRemovedEntities();
        for (Entity entity : entities.stored()) {
            if (!entity.isRemoved() && (!entity.isPassenger() || entity.getVehicle().level() != this)) {
                tickWithPassengers(entity);
            }
        }
        dropRemovedEntities();
        tickBlockEntities();
        entities.refreshSections();
    }

    private void tickWithPassengers(Entity entity) {
        if (entity.isRemoved() || entity.level() != this) {
            return;
        }
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        for (Entity passenger : List.copyOf(entity.getPassengers())) {
            tickWithPassengers(passenger);
        }
    }

    private void runBlockTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> iterator = scheduledTicks.iterator(); iterator.hasNext(); ) {
            ScheduledTick tick = iterator.next();
            if (tick.time() <= gameTime) {
                due.add(tick);
                iterator.remove();
            }
        }
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) {
                state.tick(this, tick.pos(), random);
            }
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
