/*
 * Registers the ship's entity type, its deployer item and its two firing sounds, and sets up a
 * control channel that carries four client-to-server messages. The deferred registers only produce
 * entries once the constructor binds them to the mod event bus, so the public holders must not be
 * read before registry loading. Each message handler runs on the server thread and first checks
 * that the sender is riding a ship whose entity id matches the packet. Only then does it forward
 * the payload to the matching ship method, so a packet that arrives late or is aimed at another
 * ship is dropped without effect.
 */
package com.telrelin.libertad;

import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;
import com.telrelin.libertad.compat.sbw.NativeShells;
import com.telrelin.libertad.ship.LibertadEntity;
import com.telrelin.libertad.ship.ShipPresence;
import com.telrelin.libertad.ship.ShipTicketController;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("libertad")
public final class Libertad {
    public static final String ID = "libertad";

    /**
     * Entity, item and sound entries are declared here but stay empty until register(bus) runs in
     * the constructor.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, ID);
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, ID);
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, ID);

    /**
     * The main gun uses a fixed audible range of 256 blocks and the air-defence gun 200, so
     * distant players hear the main battery farther out.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MAIN_CANNON_FIRE =
            SOUNDS.register("main_cannon_fire", Libertad::mainCannonSound);
    public static final DeferredHolder<SoundEvent, SoundEvent> AIR_DEFENSE_FIRE =
            SOUNDS.register("air_defense_fire", Libertad::airDefenseSound);

    /**
     * The hitbox is 18 blocks wide and 14 tall; clients track it within 28 chunks, and position
     * updates go out every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LibertadEntity>> SHIP =
            ENTITIES.register("libertad", () -> EntityType.Builder
                    .of(LibertadEntity::new, MobCategory.MISC)
                    .sized(18.0F, 14.0F)
                    .clientTrackingRange(28)
                    .updateInterval(2)
                    .build(ID + ":libertad"));

    /**
     * Deployers never stack: one per inventory slot.
     */
    public static final DeferredHolder<Item, Item> DEPLOYER =
            ITEMS.register("libertad_deployer",
                    () -> new ShipDeployer(new Item.Properties().stacksTo(1)));

    // Client and server only pair when both speak protocol version "3".
    public static final DnvNeoChannel NETWORK = DnvNeoChannel.create(
            ResourceLocation.fromNamespaceAndPath(ID, "controls"),
            () -> "3", version -> "3".equals(version), version -> "3".equals(version));

    /**
     * Matches the creative tab by the string form of its id, so the container item appears only in
     * that one tab; if no tab has that id, nothing is added. SHIP.get() is resolved here rather
     * than at class load because tab contents are built after registration.
     */
    private static void addContainers(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().location().toString()
                .equals("doggiesnewvehicle:doggies_vehicle")) {
            event.accept(ContainerBlockItem.createInstance(SHIP.get()));
        }
    }

    /**
     * Must run during mod construction so the three registers attach before registry events fire
     * on this bus.
     */
    public Libertad(IEventBus bus) {
        ENTITIES.register(bus);
        ITEMS.register(bus);
        SOUNDS.register(bus);
        bus.addListener(Libertad::addContainers);
        ShipTicketController.register(bus);
        // Registering the classes subscribes their static event handlers on the game bus, not the
        // mod bus.
        NeoForge.EVENT_BUS.register(ShipPresence.class);
        NeoForge.EVENT_BUS.register(NativeShells.class);

        // Secondary-weapon toggle.
        NETWORK.registerMessage(0, ToggleSecondaries.class,
                (packet, buffer) -> buffer.writeVarInt(packet.shipId()),
                buffer -> new ToggleSecondaries(buffer.readVarInt()),
                (packet, context) -> context.get().enqueueWork(() -> {
                    // A null sender means the message did not come from a player. The instance
                    // check and the id comparison reject players who have dismounted or switched
                    // ships since sending.
                    ServerPlayer player = context.get().getSender();
                    if (player == null || !(player.getVehicle() instanceof LibertadEntity ship)
                            || ship.getId() != packet.shipId()) return;
                    ship.toggleSecondaries(player);
                }),
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));

        // Crew-mode toggle.
        NETWORK.registerMessage(1, ToggleCrewMode.class,
                (packet, buffer) -> buffer.writeVarInt(packet.shipId()),
                buffer -> new ToggleCrewMode(buffer.readVarInt()),
                (packet, context) -> context.get().enqueueWork(() -> {
                    // Same guard as the secondaries toggle: sender, vehicle type and ship id must
                    // all line up.
                    ServerPlayer player = context.get().getSender();
                    if (player == null || !(player.getVehicle() instanceof LibertadEntity ship)
                            || ship.getId() != packet.shipId()) return;
                    ship.toggleCrewMode(player);
                }),
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));

        // Side gunner input: camera height and trigger state.
        NETWORK.registerMessage(2, SideInput.class,
                (packet, buffer) -> buffer.writeVarInt(packet.shipId())
                        .writeVarLong(packet.generation())
                        .writeBoolean(packet.high()).writeBoolean(packet.shoot()),
                buffer -> new SideInput(buffer.readVarInt(), buffer.readVarLong(),
                        buffer.readBoolean(), buffer.readBoolean()),
                (packet, context) -> context.get().enqueueWork(() -> {
                    ServerPlayer player = context.get().getSender();
                    if (player == null || !(player.getVehicle() instanceof LibertadEntity ship)
                            || ship.getId() != packet.shipId()) return;
                    // The generation is passed through unchanged so the ship can compare it
                    // against its own operator token.
                    ship.sideInput(player, packet.generation(), packet.high(), packet.shoot());
                }),
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));

        // Helm optical zoom.
        NETWORK.registerMessage(3, HelmOptic.class,
                (packet, buffer) -> buffer.writeVarInt(packet.shipId())
                        .writeVarLong(packet.generation()).writeBoolean(packet.zoom()),
                buffer -> new HelmOptic(buffer.readVarInt(), buffer.readVarLong(), buffer.readBoolean()),
                (packet, context) -> context.get().enqueueWork(() -> {
                    ServerPlayer player = context.get().getSender();
                    if (player == null || !(player.getVehicle() instanceof LibertadEntity ship)
                            || ship.getId() != packet.shipId()) return;
                    ship.helmOptic(player, packet.generation(), packet.zoom());
                }),
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_SERVER));
    }

    /**
     * Each shipId is the sender's view of the ship's entity id, checked against the server entity
     * before use.
     */
    public record ToggleSecondaries(int shipId) {}

    public record ToggleCrewMode(int shipId) {}

    /**
     * generation comes from the operator token in the ship's fire snapshot; high is true when the
     * client camera is not first person.
     */
    public record SideInput(int shipId, long generation, boolean high, boolean shoot) {}

    public record HelmOptic(int shipId, long generation, boolean zoom) {}

    /**
     * Fixed-range events give a constant hearing distance, unaffected by volume.
     */
    static SoundEvent airDefenseSound() {
        return SoundEvent.createFixedRangeEvent(
                ResourceLocation.fromNamespaceAndPath(ID, "air_defense_fire"), 200.0F);
    }

    static SoundEvent mainCannonSound() {
        return SoundEvent.createFixedRangeEvent(
                ResourceLocation.fromNamespaceAndPath(ID, "main_cannon_fire"), 256.0F);
    }
}
