// Host example: the game client's part under --client: a client level and local player copying the server's, client ticks, payloads both ways, menus, keys, screens and a counted frame.
package example;

import com.atsuishio.superbwarfare.client.screens.TacticalMapScreen;
import com.atsuishio.superbwarfare.item.gun.GunItem;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class ClientHost {
    private static final int FULL_BRIGHT = 0xF000F0;
    /** Client resources load once per process, as the game does at start. */
    private static boolean resourcesLoaded;
    /** The client's clock (Util.getMillis) in nanoseconds: it advances 50 ms per client tick, as a client running at 20 ticks a second. */
    private static long clock = System.nanoTime();

    private final Host host;
    /** The server's player this client plays as. */
    private final ServerPlayer self;
    public final Minecraft minecraft = Minecraft.getInstance();
    public final ClientLevel level;
    public final LocalPlayer player;
    private final StringBuilder out = new StringBuilder();
    private int seenMessages;
    /** The sounds playing when the client last printed, to show those that start and stop. */
    private final Set<SoundInstance> sounds = new HashSet<>();
    /** The client's language texts, loaded once with its resources. */
    private static final Map<String, String> TEXTS = new HashMap<>();
    private static final Language LANGUAGE = new Language(TEXTS);
    /** The server menu whose copy the client shows, and that copy. */
    private AbstractContainerMenu serverMenu;
    private AbstractContainerMenu clientMenu;
    /** The held items' custom renderers, each made the first time it draws. */
    private final Map<Item, GeoItemRenderer<?>> itemRenderers = new HashMap<>();

    ClientHost(Host host) {
        this.host = host;
        this.self = host.player;
        Util.timeSource = () -> clock;
        if (!resourcesLoaded) {
            resourcesLoaded = true;
            ReloadableResourceManager resources = (ReloadableResourceManager) minecraft.getResourceManager();
            resources.reload();
            // The client's language: each namespace's assets/<namespace>/lang/en_us.json.
            resources.listResources("lang", id -> id.getPath().endsWith("/en_us.json")).values().forEach(resource -> {
                try (BufferedReader reader = resource.openAsReader()) {
                    JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(text -> TEXTS.put(text.getKey(), text.getValue().getAsString()));
                } catch (IOException error) {
                    throw new UncheckedIOException(error);
                }
            });
            Map<ModelResourceLocation, Exception> failed = minecraft.getModelManager().bake(resources);
            failed.forEach((id, e) -> System.err.println("[host] model " + id.id() + " not baked: " + e));
        }
        if (minecraft.player != null) {
            // The client leaves the previous host's world before it joins this one.
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
        level = new ClientLevel(host.level.dimension());
        // Commands the client sends run on the server as its player; a refused one comes back as a message.
        ClientPacketListener connection = new ClientPacketListener(command -> {
            try {
                host.dispatcher.execute(command, new CommandSourceStack(self));
            } catch (CommandSyntaxException e) {
                self.sendSystemMessage(Component.literal(e.getMessage()));
            }
        });
        player = new LocalPlayer(level, new GameProfile(self.getUUID(), self.getScoreboardName()), connection);
        player.setId(self.getId());
        minecraft.setScreen(null);
        minecraft.setCameraEntity(null);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.setConnection(connection);
        register(host.dispatcher);
        refresh();
    }

    // ---- the client view ----

    /** Brings the client level in line with the server's: entities join, leave and take the server's state and riders. */
    void refresh() {
        level.setGameTime(host.level.getGameTime());
        Map<Integer, Entity> server = new LinkedHashMap<>();
        self.level().getEntities().getAll().forEach(entity -> server.put(entity.getId(), entity));
        List<Entity> copies = new ArrayList<>();
        level.getEntities().getAll().forEach(copies::add);
        for (Entity copy : copies) {
            Entity source = server.get(copy.getId());
            if (source == null || source.getType() != copy.getType()) {
                level.removeEntity(copy.getId(), Entity.RemovalReason.DISCARDED);
            }
        }
        for (Entity source : server.values()) {
            Entity copy = level.getEntity(source.getId());
            if (copy == null) {
                // Another player joins the client as a remote player, as the game adds one.
                copy = source == self ? player : source instanceof Player other
                        ? new RemotePlayer(level, new GameProfile(other.getUUID(), other.getScoreboardName())) : source.getType().create(level);
                if (copy == null) {
                    continue;
                }
                copy.setId(source.getId());
                copy.setUUID(source.getUUID());
                copyState(source, copy);
                level.addEntity(copy);
            } else {
                copyState(source, copy);
            }
        }
        for (Entity source : server.values()) {
            Entity copy = level.getEntity(source.getId());
            List<Entity> riders = new ArrayList<>();
            source.getPassengers().forEach(rider -> {
                if (level.getEntity(rider.getId()) != null) {
                    riders.add(level.getEntity(rider.getId()));
                }
            });
            if (copy != null && !copy.getPassengers().equals(riders)) {
                List.copyOf(copy.getPassengers()).forEach(Entity::stopRiding);
                riders.forEach(rider -> rider.startRiding(copy, true));
            }
            if (copy != null && source.getVehicle() == null && copy.isPassenger()) {
                copy.stopRiding();
            }
        }
    }

    private void copyState(Entity source, Entity copy) {
        copy.setPos(source.getX(), source.getY(), source.getZ());
        copy.xo = source.xo;
        copy.yo = source.yo;
        copy.zo = source.zo;
        copy.setYRot(source.getYRot());
        copy.setXRot(source.getXRot());
        copy.yRotO = source.yRotO;
        copy.xRotO = source.xRotO;
        copy.setDeltaMovement(source.getDeltaMovement());
        copy.getEntityData().assignValues(source.getEntityData());
        if (source instanceof LivingEntity living && copy instanceof LivingEntity copied) {
            copied.setHealth(living.getHealth());
            copied.yBodyRot = living.yBodyRot;
            copied.yBodyRotO = living.yBodyRotO;
            copied.yHeadRot = living.yHeadRot;
            copied.yHeadRotO = living.yHeadRotO;
        }
        if (copy == player) {
            for (int i = 0; i < player.getInventory().items.size(); i++) {
                player.getInventory().items.set(i, self.getInventory().items.get(i).copy());
            }
            player.getInventory().selected = self.getInventory().selected;
            player.setPermissionLevel(self.getPermissionLevel());
        }
    }

    /** One client tick after the server's: the clock, ClientTickEvent.Pre, the entities, the screen, the sounds, ClientTickEvent.Post. */
    void tick() {
        clock += 50_000_000L;
        refresh();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        level.tickEntities();
        if (minecraft.screen != null) {
            minecraft.screen.tick();
        }
        minecraft.getSoundManager().tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        deliver();
    }

    /** After a console line or tick: payloads go to their handlers, menus open and close on both sides; returns what the client printed. */
    String sync() {
        refresh();
        deliver();
        refresh();
        List<Component> messages = player.receivedMessages;
        for (; seenMessages < messages.size(); seenMessages++) {
            out.append("> ").append(shown(() -> Host.text(messages.get(seenMessages)))).append('\n');
        }
        List<SoundInstance> playing = minecraft.getSoundManager().playing();
        for (SoundInstance sound : List.copyOf(sounds)) {
            if (!playing.contains(sound) && sounds.remove(sound)) {
                out.append("sound - ").append(sound.getLocation()).append('\n');
            }
        }
        for (SoundInstance sound : playing) {
            if (sounds.add(sound)) {
                out.append("sound + ").append(sound.getLocation()).append('\n');
            }
        }
        String text = out.toString();
        out.setLength(0);
        return text;
    }

    /** Text as the client shows it, in the client's language (the server's own lines keep their keys). */
    private static String shown(Supplier<String> text) {
        Language server = Language.getInstance();
        Language.inject(LANGUAGE);
        try {
            return text.get();
        } finally {
            Language.inject(server);
        }
    }

    // ---- payloads and menus ----

    // The host's connection carries the payloads both ways; a menu opened meanwhile opens here, and its screen's first requests go too.
    private void deliver() {
        try {
            host.deliverPayloads();
            if (syncMenus()) {
                host.deliverPayloads();
            }
        } catch (RuntimeException e) {
            out.append("! ").append(e).append('\n');
        }
    }

    /** Whether a to-client payload is for this client: sent to its player, or to those tracking an entity in its level. */
    boolean receives(PacketDistributor.Sent sent) {
        return sent.player() == self || sent.player() == null && sent.trackedEntity().level() == self.level();
    }

    /** A payload the server sent this client: its handler runs with the local player, on the up-to-date client view. */
    void receive(CustomPacketPayload payload) {
        refresh();
        PayloadRegistrar.handle(payload, player);
    }

    // A menu the server opened gets its client copy and registered screen; closing either side closes the other. True when one opened.
    private boolean syncMenus() {
        if (clientMenu != null && (player.containerMenu != clientMenu
                || !(minecraft.screen instanceof MenuAccess<?> access && access.getMenu() == clientMenu))) {
            if (player.containerMenu == clientMenu) {
                player.clientSideCloseContainer();
            }
            clientMenu = null;
            if (self.containerMenu == serverMenu && serverMenu != null) {
                self.closeContainer();
            }
        }
        AbstractContainerMenu menu = self.containerMenu;
        if (menu == serverMenu) {
            return false;
        }
        if (clientMenu != null) {
            clientMenu = null;
            player.clientSideCloseContainer();
        }
        serverMenu = menu;
        if (menu != null && MenuScreens.create(menu.getType(), minecraft, menu.containerId, self.menuTitle, self.menuData)) {
            clientMenu = player.containerMenu;
            return true;
        }
        return false;
    }

    // ---- console lines ----

    private void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("key").then(Commands.argument("mapping", StringArgumentType.word()).executes(this::key)));
        d.register(Commands.literal("screen").executes(c -> screen()));
        d.register(Commands.literal("click").then(Commands.argument("n", IntegerArgumentType.integer(0)).executes(this::click)
                .then(Commands.argument("y", IntegerArgumentType.integer(0)).executes(c -> click(IntegerArgumentType.getInteger(c, "n"),
                                IntegerArgumentType.getInteger(c, "y"), 0))
                        .then(Commands.literal("right").executes(c -> click(IntegerArgumentType.getInteger(c, "n"),
                                IntegerArgumentType.getInteger(c, "y"), 1))))));
        // SuperbWarfare's tactical map, which the game opens from its own controls.
        d.register(Commands.literal("map").executes(c -> {
            minecraft.setScreen(new TacticalMapScreen());
            deliver();
            return screen();
        }));
        d.register(Commands.literal("esc").executes(c -> {
            if (minecraft.screen == null) {
                throw fail("No screen is open");
            }
            minecraft.screen.keyPressed(256, 0, 0);
            return screen();
        }));
        d.register(Commands.literal("frame").executes(c -> frame()));
        d.register(Commands.literal("tooltip").executes(c -> tooltip()));
        d.register(Commands.literal("mouse").then(Commands.argument("dx", DoubleArgumentType.doubleArg())
                .then(Commands.argument("dy", DoubleArgumentType.doubleArg()).executes(this::mouse))));
    }

    // The cursor moves by dx, dy pixels through the mouse handler, and the next frame turns by it; the player's new look goes to the server, as its move packet does.
    private int mouse(CommandContext<CommandSourceStack> c) {
        minecraft.mouseHandler.onMove(minecraft.mouseHandler.xpos() + DoubleArgumentType.getDouble(c, "dx"),
                minecraft.mouseHandler.ypos() + DoubleArgumentType.getDouble(c, "dy"));
        minecraft.mouseHandler.handleAccumulatedMovement();
        self.setYRot(player.getYRot());
        self.setYHeadRot(player.getYRot());
        self.setXRot(player.getXRot());
        deliver();
        out.append("mouse at ").append(minecraft.mouseHandler.xpos()).append(' ').append(minecraft.mouseHandler.ypos())
                .append(minecraft.mouseHandler.isMouseGrabbed() ? ", grabbed" : "").append('\n');
        return 1;
    }

    // The held item's tooltip as the game builds it when the cursor rests on it: its name, then its lines, in the client's language.
    private int tooltip() throws CommandSyntaxException {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            throw fail("No item is held");
        }
        List<Component> lines = held.getTooltipLines(Item.TooltipContext.EMPTY, player, TooltipFlag.NORMAL);
        out.append("tooltip: ").append(shown(() -> Host.text(lines.get(0)))).append('\n');
        lines.subList(1, lines.size()).forEach(line -> out.append("  ").append(shown(() -> Host.text(line))).append('\n'));
        return 1;
    }

    // With a screen open the key goes to it; otherwise the mapping is held down for one tick.
    private int key(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "mapping");
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (mapping.getName().equals(name)) {
                NeoForge.EVENT_BUS.post(new InputEvent.Key(mapping.getKey().getValue(), 1));
                if (minecraft.screen != null) {
                    minecraft.screen.keyPressed(mapping.getKey().getValue(), 0, 0);
                    NeoForge.EVENT_BUS.post(new InputEvent.Key(mapping.getKey().getValue(), 0));
                    return 1;
                }
                // Only a mapping whose conflict context is active takes the press, as the game's key handling does.
                mapping.setDown(mapping.isConflictContextAndModifierActive());
                host.tick(1);
                mapping.setDown(false);
                NeoForge.EVENT_BUS.post(new InputEvent.Key(mapping.getKey().getValue(), 0));
                return 1;
            }
        }
        throw fail("No key mapping " + name);
    }

    private int screen() {
        if (minecraft.screen == null) {
            out.append("screen: none\n");
            return 0;
        }
        out.append("screen: ").append(minecraft.screen.getClass().getName()).append('\n');
        List<? extends GuiEventListener> widgets = minecraft.screen.children();
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.get(i) instanceof AbstractWidget widget) {
                String text = widget instanceof EditBox box ? box.getValue() : shown(widget.getMessage()::getString);
                out.append("  ").append(i).append(' ').append(widget.getClass().getSimpleName()).append(" \"").append(text).append('"')
                        .append(widget.active && widget.visible ? "" : " (inactive)").append('\n');
            }
        }
        return 1;
    }

    // A left click at the widget's centre, given to the screen as the mouse would.
    private int click(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        int n = IntegerArgumentType.getInteger(c, "n");
        if (minecraft.screen == null || n >= minecraft.screen.children().size()
                || !(minecraft.screen.children().get(n) instanceof AbstractWidget widget)) {
            throw fail("No widget " + n);
        }
        return click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
    }

    // A click at a screen point (the left or the right button), given to the screen as the mouse would.
    private int click(double x, double y, int button) throws CommandSyntaxException {
        if (minecraft.screen == null) {
            throw fail("No screen is open");
        }
        if (minecraft.screen.mouseClicked(x, y, button) && minecraft.screen != null) {
            minecraft.screen.mouseReleased(x, y, button);
        }
        deliver();
        return screen();
    }

    /**
     * One frame: the camera and its events (printed: its entity, person and field of view), the level stages
     * with every entity that has a renderer drawn into a buffer that counts vertices, the first-person hand,
     * then the HUD layers and the open screen.
     */
    private int frame() {
        float partialTick = 1.0F;
        ((DeltaTracker.Timer) minecraft.getTimer()).setPartialTick(partialTick);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        Camera camera = minecraft.gameRenderer.getMainCamera();
        camera.setup(level, minecraft.getCameraEntity(), !minecraft.options.getCameraType().isFirstPerson(), false, partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeCameraAngles(camera, partialTick, camera.getYRot(), camera.getXRot(), 0.0F));
        camera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        double fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, partialTick, 70.0D)).getFOV();
        out.append("camera #").append(camera.getEntity().getId()).append(' ').append(EntityType.getKey(camera.getEntity().getType()))
                .append(minecraft.options.getCameraType().isFirstPerson() ? ": first" : ": third").append(" person, fov ").append(fov).append('\n');
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        dispatcher.camera = camera;
        Matrix4f view = new Matrix4f().rotation(new Quaternionf(camera.rotation()).conjugate());
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov), 16.0F / 9.0F, 0.05F, 1024.0F);
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, view, projection, camera);
        List<Entity> entities = new ArrayList<>();
        level.getEntities().getAll().forEach(entities::add);
        for (Entity entity : entities) {
            if (dispatcher.hasRenderer(entity.getType())) {
                out.append("render #").append(entity.getId()).append(' ').append(EntityType.getKey(entity.getType())).append(": ")
                        .append(render(dispatcher, entity, camera, partialTick)).append('\n');
            }
        }
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, view, projection, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, view, projection, camera);
        if (minecraft.options.getCameraType().isFirstPerson()) {
            RenderHandEvent hand = NeoForge.EVENT_BUS.post(new RenderHandEvent());
            ItemStack held = player.getMainHandItem();
            if (!hand.isCanceled() && !held.isEmpty()) {
                out.append("hand ").append(BuiltInRegistries.ITEM.getKey(held.getItem())).append(": ").append(renderHeld(held)).append('\n');
            }
        }
        MultiBufferSource.BufferSource gui = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        GuiGraphics graphics = new GuiGraphics(minecraft, gui);
        try {
            if (!minecraft.options.hideGui) {
                minecraft.gui.render(graphics, minecraft.getTimer());
            }
            if (minecraft.screen != null) {
                minecraft.screen.render(graphics, 0, 0, partialTick);
            }
            out.append("gui: ").append(gui.vertices()).append(" vertices\n");
        } catch (RuntimeException | LinkageError e) {
            out.append("gui: ").append(failure(e)).append('\n');
        }
        return 1;
    }

    @SuppressWarnings("unchecked")
    private String render(EntityRenderDispatcher dispatcher, Entity entity, Camera camera, float partialTick) {
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        PoseStack pose = new PoseStack();
        try {
            EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) dispatcher.getRenderer(entity);
            pose.translate(entity.getX() - camera.getPosition().x, entity.getY() - camera.getPosition().y, entity.getZ() - camera.getPosition().z);
            renderer.render(entity, Mth.lerp(partialTick, entity.yRotO, entity.getYRot()), partialTick, pose, buffers, FULL_BRIGHT);
            buffers.endBatch();
            return buffers.vertices() + " vertices";
        } catch (RuntimeException | LinkageError e) {
            return failure(e);
        }
    }

    /**
     * The main-hand item drawn in first person into a buffer that counts vertices: a SuperbWarfare gun through
     * its GeckoLib item renderer (getRenderer(), made once, as its client item extensions keep it); another
     * item's model draws nothing here.
     */
    private String renderHeld(ItemStack stack) {
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(256));
        try {
            if (stack.getItem() instanceof GunItem gun && gun.getRenderer() != null) {
                itemRenderers.computeIfAbsent(gun, item -> gun.getRenderer().get()).renderByItem(stack,
                        ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(), buffers, FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
            buffers.endBatch();
            return buffers.vertices() + " vertices";
        } catch (RuntimeException | LinkageError e) {
            return failure(e);
        }
    }

    private static String failure(Throwable e) {
        StackTraceElement[] frames = e.getStackTrace();
        return "! " + e + (frames.length > 0 ? " at " + frames[0] : "");
    }

    private void stage(RenderLevelStageEvent.Stage stage, Matrix4f view, Matrix4f projection, Camera camera) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), view, projection, minecraft.getTimer(), camera));
    }

    private static CommandSyntaxException fail(String message) {
        return new SimpleCommandExceptionType(message).create();
    }
}
