// Stand-in for Minecraft's MinecraftServer: its levels (the overworld first), tick loop with NeoForge tick events, players and queued tasks.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final GameRules gameRules = new GameRules();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private Path worldPath;

    /** A server with the overworld and any further dimensions named; the creating thread is the server thread. */
    @SafeVarargs
    public MinecraftServer(ResourceKey<Level>... extraDimensions) {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        for (ResourceKey<Level> dimension : extraDimensions) {
            levels.putIfAbsent(dimension, new ServerLevel(this, dimension));
        }
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public boolean isPvpAllowed() {
        // Fixed at true, unlike Minecraft, where the server's pvp setting decides.
        return true;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues the task for the start of the next server tick. */
    public synchronized void execute(Runnable task) {
        // Always queued, even on the server thread, whereas Minecraft's running server runs a task
        // at once when it is called from its own thread.
        tasks.add(task);
    }

    /** A temporary world folder, made on first use. */
    public Path getWorldPath(LevelResource resource) {
        if (worldPath == null) {
            try {
                // A fresh temporary folder stands in for the world folder, unlike Minecraft, which
                // resolves the resource inside the saved world's directory.
                worldPath = Files.createTempDirectory("world");
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        return worldPath.resolve(resource.getId()).normalize();
    }

    /**
     * One server tick: queued tasks run, ServerTickEvent.Pre, then per level LevelTickEvent.Pre, the
     * level tick and LevelTickEvent.Post, then ServerTickEvent.Post.
     */
    public void tickServer(BooleanSupplier hasTime) {
        tickCount++;
        runTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick(hasTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    private void runTasks() {
        Runnable task;
        while ((task = nextTask()) != null) {
            task.run();
        }
    }

    private synchronized Runnable nextTask() {
        return tasks.poll();
    }
}
