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
import net.minecraft.locale.Language;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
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
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Host {
    /** Mods load once per process: registries, ModList and the game bus are process-wide. */
    private static ModLoader loader;

    public final MinecraftServer server;
    public final ServerLevel level;
    /** The player the console lines run as; `player <name>` changes it. */
    public ServerPlayer player;
    /** Every player that joined, by name, in join order. */
    public final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** The game client's part, under --client only. */
    public final ClientHost client;
    private final Map<ServerPlayer, Integer> seenMessages = new LinkedHashMap<>();
    private final Map<ServerPlayer, Integer> seenPackets = new LinkedHashMap<>();
    private final StringBuilder delivered = new StringBuilder();
    private Map<Integer, String> seenEntities;
    /** Ticks the fire key has been held by `fire hold`, or -1 when released. */
    int fireHeld = -1;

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
        // No connection carried what an earlier server in this process sent.
        PacketDistributor.takeSent();
        player = join("Dev");
        client = loader.dist == Dist.CLIENT ? new ClientHost(this) : null;
        seenEntities = snapshot();
    }

    /** The named player, who first joins at spawn as an operator in creative when new. */
    public ServerPlayer join(String name) {
        ServerPlayer joined = players.get(name);
        if (joined != null) {
            return joined;
        }
        joined = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        joined.setPermissionLevel(4);
        joined.getAbilities().instabuild = true;
        joined.getAbilities().mayfly = true;
        joined.getAbilities().invulnerable = true;
        BlockPos spawn = level.getSharedSpawnPos();
        joined.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        players.put(name, joined);
        level.addFreshEntity(joined);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        seenMessages.put(joined, joined.receivedMessages.size());
        seenPackets.put(joined, joined.connection.sent.size());
        return joined;
    }

    /**
     * The connection's part: each payload sent since the last call prints `<< <type id>`; one sent to
     * the server goes to its registered handler as sent by the console's player. A client-bound one
     * reaches the client's handler when there is a client and it is for the client's player or for
     * those tracking an entity. Handlers may send more; those go in the same call.
     */
    public void deliverPayloads() {
        for (List<PacketDistributor.Sent> sent = PacketDistributor.takeSent(); !sent.isEmpty(); sent = PacketDistributor.takeSent()) {
            for (PacketDistributor.Sent each : sent) {
                delivered.append("<< ").append(each.payload().type().id()).append('\n');
                if (each.toServer()) {
                    PayloadRegistrar.handle(each.payload(), player);
                } else if (client != null && client.receives(each)) {
                    client.receive(each.payload());
                }
            }
        }
    }

    // The server data reload: listeners added on AddReloadListenerEvent read the class path's data/ folder.
    private void reloadData() {
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        event.addListener(new LootModifierManager()); // NeoForge's own: the global loot modifier list and its modifiers
        ReloadableResourceManager resources = new ReloadableResourceManager("data");
        loadDamageTypes(resources);
        loadTags(resources, BuiltInRegistries.DAMAGE_TYPE, "damage_type");
        loadTags(resources, BuiltInRegistries.ITEM, "item");
        loadTags(resources, BuiltInRegistries.BLOCK, "block");
        loadTags(resources, BuiltInRegistries.ENTITY_TYPE, "entity_type");
        ProfilerFiller profiler = new ProfilerFiller() {
        };
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.reload(CompletableFuture::completedFuture, resources, profiler, profiler, Runnable::run, Runnable::run).join();
        }
    }

    // The data-pack registry the mods look up: damage types from data/<namespace>/damage_type.
    private static void loadDamageTypes(ReloadableResourceManager resources) {
        resources.listResources("damage_type", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            ResourceLocation name = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath().substring(12, id.getPath().length() - 5));
            if (!BuiltInRegistries.DAMAGE_TYPE.containsKey(name)) {
                Registry.register(BuiltInRegistries.DAMAGE_TYPE, name, new DamageType(json(resource).get("message_id").getAsString()));
            }
        });
    }

    // Tags from data/<namespace>/tags/<registry>/<path>.json: each listed entry's holder is bound to the tag.
    private static <T> void loadTags(ReloadableResourceManager resources, Registry<T> registry, String folder) {
        resources.listResources("tags/" + folder, id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            TagKey<T> tag = TagKey.create(registry.key(), ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                    id.getPath().substring(folder.length() + 6, id.getPath().length() - 5)));
            for (JsonElement value : json(resource).getAsJsonArray("values")) {
                registry.getHolderOrThrow(ResourceKey.create(registry.key(), ResourceLocation.parse(value.getAsString()))).addTag(tag);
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
        for (ServerPlayer each : players.values()) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(each));
            each.discard();
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerLevel each : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(each));
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** Advances the server n ticks, delivering the payloads after each. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
            HostCommands.heldFire(this);
            deliverPayloads();
            if (client != null) {
                client.tick();
            }
        }
    }

    /** Runs one console line as the player; returns the messages it got and the entity changes, one per line. */
    public String run(String line) {
        StringBuilder out = new StringBuilder();
        String command = line.strip().startsWith("/") ? line.strip().substring(1) : line.strip();
        if (!command.isEmpty()) {
            try {
                dispatcher.execute(command, new CommandSourceStack(player));
                deliverPayloads();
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
        String shown = client == null ? "" : client.sync();
        out.append(delivered);
        delivered.setLength(0);
        out.append(shown);
        // Each player's new messages, titles and boss bars; another player's carry their name.
        for (ServerPlayer each : players.values()) {
            String to = each == player ? "> " : "> [" + each.getScoreboardName() + "] ";
            List<Component> messages = each.receivedMessages;
            for (int i = seenMessages.put(each, messages.size()); i < messages.size(); i++) {
                out.append(to).append(text(messages.get(i))).append('\n');
            }
            List<Packet<?>> packets = each.connection.sent;
            for (int i = seenPackets.put(each, packets.size()); i < packets.size(); i++) {
                if (packets.get(i) instanceof ClientboundSetTitleTextPacket title) {
                    out.append(to).append("title: ").append(text(title.text())).append('\n');
                } else if (packets.get(i) instanceof ClientboundSetSubtitleTextPacket subtitle) {
                    out.append(to).append("subtitle: ").append(text(subtitle.text())).append('\n');
                } else if (packets.get(i) instanceof ClientboundBossEventPacket bar) {
                    out.append(to).append("boss bar ").append(bar.name() == null ? "removed" : text(bar.name())).append('\n');
                }
            }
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

    /** Every entity of every level, by id, as "#id type uuid at (x, y, z) health h/max [wreck] riders [...]". */
    public Map<Integer, String> snapshot() {
        Map<Integer, String> entities = new LinkedHashMap<>();
        for (ServerLevel each : server.getAllLevels()) {
            for (Entity entity : each.getEntities().getAll()) {
                entities.put(entity.getId(), describe(entity));
            }
        }
        return entities;
    }

    /** A message as the player reads it, then what the plain text hides: an untranslated key's arguments and click commands. */
    public static String text(Component message) {
        StringBuilder out = new StringBuilder(message.getString());
        hidden(message, out);
        return out.toString();
    }

    private static void hidden(Component part, StringBuilder out) {
        if (part.getContents() instanceof TranslatableContents translatable && translatable.getFallback() == null
                && Language.getInstance().getOrDefault(translatable.getKey(), null) == null && translatable.getArgs().length > 0) {
            List<String> args = new ArrayList<>();
            for (Object arg : translatable.getArgs()) {
                args.add(arg instanceof Component component ? text(component) : String.valueOf(arg));
            }
            out.append(' ').append(args);
        }
        if (part.getStyle().getClickEvent() != null) {
            out.append(" [click: ").append(part.getStyle().getClickEvent().value()).append(']');
        }
        part.getSiblings().forEach(sibling -> hidden(sibling, out));
    }

    public static String describe(Entity entity) {
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "#%d %s %s at (%.2f, %.2f, %.2f)", entity.getId(),
                EntityType.getKey(entity.getType()), entity.getUUID(), entity.getX(), entity.getY(), entity.getZ()));
        if (entity instanceof LivingEntity living) {
            text.append(String.format(Locale.ROOT, " health %.1f/%.1f", living.getHealth(), living.getMaxHealth()));
        } else if (entity instanceof VehicleEntity vehicle) {
            text.append(String.format(Locale.ROOT, " health %.1f/%.1f", vehicle.getHealth(), vehicle.getMaxHealth()))
                    .append(vehicle.isWreck() ? " wreck" : "");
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
