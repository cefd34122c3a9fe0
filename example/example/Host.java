// Host example: loads the mods, starts a server with one operator player and runs console lines as that player.
package example;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.commands.CommandSourceStack;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public class Host {
    /** Mods load once per process: registries, ModList and the game bus are process-wide. */
    private static ModLoader loader;

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private int seenMessages;
    private Map<Integer, String> seenEntities;

    /** Loads the mods (first call only) for the client or dedicated-server side, then starts a new server with its player. */
    public static synchronized Host start(boolean client) {
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        if (loader == null) {
            FMLEnvironment.dist = dist;
            ModLoader mods = new ModLoader(dist);
            mods.load();
            mods.fireLoadingEvents();
            loader = mods;
        } else if (loader.dist != dist) {
            throw new IllegalStateException("The mods are already loaded for " + loader.dist);
        }
        return new Host();
    }

    // As a server starts: data reload and commands, the start events, then the player joins.
    private Host() {
        server = new MinecraftServer();
        level = server.overworld();
        HostCommands.register(this);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        reloadData();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev"));
        player.setPermissionLevel(4);
        player.getAbilities().instabuild = true;
        player.getAbilities().mayfly = true;
        player.getAbilities().invulnerable = true;
        BlockPos spawn = level.getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        seenMessages = player.receivedMessages.size();
        seenEntities = snapshot();
    }

    // The server data reload: listeners added on AddReloadListenerEvent read the class path's data/ folder.
    private void reloadData() {
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        event.addListener(new LootModifierManager()); // NeoForge's own: the global loot modifier list and its modifiers
        ReloadableResourceManager resources = new ReloadableResourceManager("data");
        loadDamageTypes(resources);
        ProfilerFiller profiler = new ProfilerFiller() {
        };
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.reload(CompletableFuture::completedFuture, resources, profiler, profiler, Runnable::run, Runnable::run).join();
        }
    }

    // The data-pack registry the mods look up: damage types from data/<namespace>/damage_type, then their tags.
    private static void loadDamageTypes(ReloadableResourceManager resources) {
        resources.listResources("damage_type", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            ResourceLocation name = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath().substring(12, id.getPath().length() - 5));
            if (!BuiltInRegistries.DAMAGE_TYPE.containsKey(name)) {
                Registry.register(BuiltInRegistries.DAMAGE_TYPE, name, new DamageType(json(resource).get("message_id").getAsString()));
            }
        });
        resources.listResources("tags/damage_type", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            TagKey<DamageType> tag = TagKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath().substring(17, id.getPath().length() - 5)));
            for (JsonElement value : json(resource).getAsJsonArray("values")) {
                BuiltInRegistries.DAMAGE_TYPE.getHolderOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.parse(value.getAsString()))).addTag(tag);
            }
        });
    }

    private static JsonObject json(Resource resource) {
        try (BufferedReader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** As the server stops: the player leaves, ServerStoppingEvent, LevelEvent.Unload per level, ServerStoppedEvent. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.discard();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerLevel each : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(each));
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** Advances the server n ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
        }
    }

    /** Runs one console line as the player; returns the messages it got and the entity changes, one per line. */
    public String run(String line) {
        StringBuilder out = new StringBuilder();
        String command = line.strip().startsWith("/") ? line.strip().substring(1) : line.strip();
        if (!command.isEmpty()) {
            try {
                dispatcher.execute(command, new CommandSourceStack(player));
            } catch (CommandSyntaxException e) {
                out.append("! ").append(e.getMessage()).append('\n');
            } catch (RuntimeException | LinkageError e) {
                // The error and its causes, each with its frames up to the host's own (at most 6).
                String prefix = "! ";
                for (Throwable t = e; t != null; t = t.getCause(), prefix = "! caused by: ") {
                    out.append(prefix).append(t).append('\n');
                    StackTraceElement[] frames = t.getStackTrace();
                    for (int i = 0; i < Math.min(6, frames.length) && !frames[i].getClassName().startsWith("example."); i++) {
                        out.append("!     at ").append(frames[i]).append('\n');
                    }
                }
            }
        }
        List<Component> messages = player.receivedMessages;
        for (; seenMessages < messages.size(); seenMessages++) {
            out.append("> ").append(messages.get(seenMessages).getString()).append('\n');
        }
        Map<Integer, String> now = snapshot();
        seenEntities.forEach((id, text) -> {
            if (!now.containsKey(id)) {
                out.append("- ").append(text).append('\n');
            } else if (!now.get(id).equals(text)) {
                out.append("~ ").append(now.get(id)).append('\n');
            }
        });
        now.forEach((id, text) -> {
            if (!seenEntities.containsKey(id)) {
                out.append("+ ").append(text).append('\n');
            }
        });
        seenEntities = now;
        return out.toString();
    }

    /** Every entity of every level, by id, as "#id type at (x, y, z) health h/max riders [...]". */
    public Map<Integer, String> snapshot() {
        Map<Integer, String> entities = new LinkedHashMap<>();
        for (ServerLevel each : server.getAllLevels()) {
            for (Entity entity : each.getEntities().getAll()) {
                entities.put(entity.getId(), describe(entity));
            }
        }
        return entities;
    }

    public static String describe(Entity entity) {
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "#%d %s at (%.2f, %.2f, %.2f)", entity.getId(),
                EntityType.getKey(entity.getType()), entity.getX(), entity.getY(), entity.getZ()));
        if (entity instanceof LivingEntity living) {
            text.append(String.format(Locale.ROOT, " health %.1f/%.1f", living.getHealth(), living.getMaxHealth()));
        } else if (entity instanceof VehicleEntity vehicle) {
            text.append(String.format(Locale.ROOT, " health %.1f/%.1f", vehicle.getHealth(), vehicle.getMaxHealth()));
        }
        if (!entity.getPassengers().isEmpty()) {
            List<String> riders = new ArrayList<>();
            entity.getPassengers().forEach(rider -> riders.add("#" + rider.getId()));
            text.append(" riders ").append(riders);
        }
        if (entity.getVehicle() != null) {
            text.append(" riding #").append(entity.getVehicle().getId());
        }
        return text.toString();
    }

    /** The console: `--client` also loads the client side; each line of standard input runs as the player. */
    public static void main(String[] args) throws IOException {
        Host host = start(List.of(args).contains("--client"));
        System.out.println("[host] mods " + loader.mods.keySet() + " on " + loader.dist + "; player " + describe(host.player));
        System.out.println("[host] type `help` for the commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.print(host.run(line));
            System.out.flush();
        }
        host.stop();
    }
}
