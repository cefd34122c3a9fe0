/*
 * Registers the carrier-and-fighter mod's entity types, sounds and creative-tab entries, and wires
 * a tree of "/carriercube" player commands to methods on the vehicle the player is riding. Every
 * command resolves the sender's current vehicle, checks that it is a CubeVehicle in the right role
 * (carrier or fighter), calls one vehicle method and turns its boolean into a command result
 * through result, which also sends failure text. Static helpers let other code ask whether a
 * player is flying a fighter with the guided missile selected and which entities qualify as
 * targets. A join-level listener re-aims freshly fired missiles, and holdCarrierBox stops a
 * carrier container from opening when the fleet will not admit another carrier.
 */
package com.telrelin.carriercube;

import com.atsuishio.superbwarfare.block.ContainerBlock;
import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.item.container.ContainerBlockItem;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod id in this annotation repeats ID; both must stay equal, because registry names and
 * resource locations are built from ID.
 */
@Mod("dnvcarriercube")
public final class CubePrototype {
    /**
     * Namespace for every registry entry, sound location and entity-type key built below.
     */
    static final String ID = "dnvcarriercube";
    /**
     * Square range used by boardNearby. The spawn offset of 60.0930015873909 plus a 0.3 lift puts
     * a newly spawned carrier about 60.094 blocks from its spawner, which is inside this range.
     */
    private static final double BOARD_RANGE = 60.5930015873909D;
    /**
     * Holders from this register resolve only after the constructor attaches it to the mod bus, so
     * nothing may call CARRIER.get() or AIRCRAFT.get() before registration has run.
     */
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, ID);
    /**
     * Both vehicle types are typed as CubeVehicle; the code here tells them apart through
     * carrier(), and holdCarrierBox compares a container's type against CARRIER.
     */
    static final DeferredHolder<EntityType<?>, EntityType<CubeVehicle>> CARRIER =
            type("carrier", YueCarrier::new, 35.377003F, 16.915F);
    static final DeferredHolder<EntityType<?>, EntityType<CubeVehicle>> AIRCRAFT =
            type("aircraft", CubeVehicle::new, 11.93F, 4.037F);

    /**
     * Unlike the two vehicle types, this is built without noSummon, so the summon command can
     * still create it; it is tracked within 10 chunks and updated every tick.
     */
    static final DeferredHolder<EntityType<?>, EntityType<FeiyingMissile>> SPECIAL_MISSILE = TYPES.register("feiying_missile",
            () -> EntityType.Builder.<FeiyingMissile>of(FeiyingMissile::new, MobCategory.MISC).sized(0.5F, 0.5F)
                    .clientTrackingRange(10).updateInterval(1).build("dnvcarriercube:feiying_missile"));

    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, ID);
    static final DeferredHolder<SoundEvent, SoundEvent> IDLE = sound("idle");
    static final DeferredHolder<SoundEvent, SoundEvent> WARP_LOCK = sound("warp_lock");
    static final DeferredHolder<SoundEvent, SoundEvent> PROPULSION = sound("propulsion");
    /**
     * Registers a variable-range sound event whose location is ID plus the same name used as its
     * registry key.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath(ID, name)));
    }
    /**
     * Attached to the mod bus only when "doggiesnewvehicle" is absent; otherwise the containers go
     * into that mod's tab instead.
     */
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);
    static {
        // The tab lists only the two vehicle containers; shipyard items are added only through
        // addContainers.
        TABS.register("shanyue", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.dnvcarriercube.shanyue"))
                .icon(() -> ContainerBlockItem.createInstance(CARRIER.get()))
                .displayItems((parameters, output) -> {
                    output.accept(ContainerBlockItem.createInstance(CARRIER.get()));
                    output.accept(ContainerBlockItem.createInstance(AIRCRAFT.get()));
                })
                .build());
    }
    private static void addContainers(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is ignored; the key is matched against the full "namespace:path" string.
        if (event.getTabKey().location().toString().equals("doggiesnewvehicle:doggies_vehicle")) {
            event.accept(ContainerBlockItem.createInstance(CARRIER.get()));
            event.accept(ContainerBlockItem.createInstance(AIRCRAFT.get()));
            ShipyardItems.ITEMS.getEntries().forEach(entry -> event.accept(entry.get()));
        }
    }

    /**
     * Runs once at mod construction and attaches each deferred register to the mod bus, then adds
     * game-bus listeners for commands and missile alignment.
     */
    public CubePrototype(IEventBus modBus) {
        CarrierTickets.register(modBus);
        CubeStorageMenu.MENUS.register(modBus);
        TYPES.register(modBus);
        ShipyardItems.ITEMS.register(modBus);
        if (ModList.get().isLoaded("doggiesnewvehicle")) modBus.addListener(CubePrototype::addContainers);
        else TABS.register(modBus);
        SOUNDS.register(modBus);
        CubeAimPoint.register();
        NeoForge.EVENT_BUS.addListener(CubePrototype::commands);
        NeoForge.EVENT_BUS.addListener(CubePrototype::alignMissileAtRelease);
    }
    /**
     * Turns a newly fired FeiyingMissile to face along the pilot's fighter, or, in hover mode,
     * straight at its locked target, so it leaves in that direction.
     */
    private static void alignMissileAtRelease(EntityJoinLevelEvent event) {
        // Entities reloaded from a saved chunk are skipped, so only fresh launches are re-aimed,
        // and only when the missile's owner is currently piloting a fighter.
        if (event.getEntity() instanceof FeiyingMissile missile && event.getLevel() instanceof ServerLevel level
                && !event.loadedFromDisk() && missile.getOwner() instanceof Player pilot && fliesFighter(pilot)) {
            // fliesFighter has just shown that the pilot's vehicle is a non-carrier CubeVehicle,
            // so this cast holds.
            CubeVehicle fighter = (CubeVehicle) pilot.getVehicle();
            Vec3 direction = fighter.getViewVector(1.0F);
            if (fighter.hoverMode()) {
                Entity target = EntityFindUtil.findEntity(level, missile.getTargetUUID());
                // With no valid surface target (including a null lookup), the missile keeps the
                // rotation it was spawned with.
                if (!surfaceTarget(pilot, target)) return;
                direction = target.getBoundingBox().getCenter().subtract(missile.position());
            }
            // A near-zero vector gives no usable heading, because atan2 of zeros is meaningless
            // here, so rotation is left alone.
            if (direction.lengthSqr() < 1.0E-8) return;
            // Yaw from the horizontal components: direction (0,0,1) gives 0 degrees, and (1,0,0)
            // gives atan2(-1,0) = -90 degrees.
            missile.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
            // Pitch is negated so that upward is negative: direction (0,1,1) gives -atan2(1, 1) =
            // -45 degrees.
            missile.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
            // Copying into the previous-rotation fields keeps the first rendered tick from
            // interpolating out of the spawn orientation.
            missile.yRotO = missile.getYRot();
            missile.xRotO = missile.getXRot();
        }
    }

    /**
     * Vehicle types are marked noSummon; width and height set the entity's bounding box.
     */
    private static DeferredHolder<EntityType<?>, EntityType<CubeVehicle>> type(
            String name, EntityType.EntityFactory<CubeVehicle> factory, float width, float height) {
        return TYPES.register(name, () -> EntityType.Builder.<CubeVehicle>of(factory, MobCategory.MISC)
                .sized(width, height).clientTrackingRange(10).updateInterval(1).noSummon().build(ID + ":" + name));
    }

    /**
     * The whole tree needs a player sender; only "spawn" also needs permission level 2.
     */
    private static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("carriercube")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .then(Commands.literal("spawn").requires(source -> source.hasPermission(2))
                        .executes(c -> spawn(c.getSource().getPlayerOrException())))
                .then(Commands.literal("crew").executes(c ->
                        boardNearby(c.getSource().getPlayerOrException())))
                .then(Commands.literal("flight_station").executes(c -> {
                    ServerPlayer player = c.getSource().getPlayerOrException();
                    // A player who is riding something switches to the flight station; a player on
                    // foot instead tries to board the single carrier nearby.
                    return player.isPassenger() ? result(player, selectFlightStation(player), "Launch station")
                            : boardNearby(player);
                }))
                .then(Commands.literal("seat")
                        .then(Commands.argument("number", IntegerArgumentType.integer(1, 3)).executes(c -> {
                    ServerPlayer player = c.getSource().getPlayerOrException();
                    // The 1–3 argument becomes a 0-based index. Seat 2 (index 1) goes through
                    // selectFlightStation, and being in the requested seat already counts as
                    // success.
                    int seat = IntegerArgumentType.getInteger(c, "number") - 1;
                    Entity vehicle = player.getVehicle();
                    return result(player, vehicle instanceof CubeVehicle cube && cube.carrier()
                            && (cube.getSeatIndex(player) == seat || (seat == 1 ? selectFlightStation(player)
                            : cube.changeSeat(player, seat))), "Change seat");
                })));
        // deckAction sends its own helm message when the sender is not on a carrier, instead of
        // going through result.
        root.then(deckAction("hover", CubeVehicle::requestHover));
        root.then(deckAction("resume", CubeVehicle::resume));
        root.then(deckAction("toggle_hover", CubeVehicle::toggleHover));
        root.then(action("board_aircraft", true, CubeVehicle::boardAircraft));
        // Cells 1–3 map to Bay.values() entries 0–2.
        root.then(Commands.literal("board").then(Commands.argument("cell", IntegerArgumentType.integer(1, 3))
                .executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException();
                    Entity vehicle = p.getVehicle();
                    return result(p, vehicle instanceof CubeVehicle v && v.carrier() && v.boardAircraft(p,
                                    CubeHangar.Bay.values()[IntegerArgumentType.getInteger(c, "cell") - 1]),
                            "Board"); })));
        root.then(action("auto_on", true, (v, p) -> v.setAutoLaunch(p, true)));
        root.then(action("auto_off", true, (v, p) -> v.setAutoLaunch(p, false)));
        // The false flag means these commands run only from a fighter, and the true ones only from
        // a carrier.
        root.then(action("join_carrier", false, CubeVehicle::joinCarrier));
        root.then(Commands.literal("disband").then(Commands.argument("aircraft", UuidArgument.uuid())
                .executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException();
                    Entity vehicle = p.getVehicle();
                    return result(p, vehicle instanceof CubeVehicle v &&
                                    v.disband(p, UuidArgument.getUuid(c, "aircraft")), "disband"); })));
        root.then(action("pilot_launch", false, CubeVehicle::pilotLaunch));
        root.then(action("return_key", false, CubeVehicle::returnKey));
        root.then(action("storage", true, CubeStorageMenu::open));
        root.then(action("launch", true, CubeVehicle::launch));
        root.then(action("lower_aircraft", true, CubeVehicle::lowerAircraft));
        root.then(action("abort", true, CubeVehicle::abort));
        root.then(action("capture", false, CubeVehicle::requestCapture));
        root.then(action("flight_mode", false, CubeVehicle::toggleFlightMode));
        root.then(action("return_to_carrier", false, CubeVehicle::returnToCarrier));
        root.then(action("request_stow", true, CubeVehicle::askForRecovery));
        // A greedy string cannot be empty, so "*" stands for "no filter" and is passed as "". The
        // command returns 1 or 0 with no failure text.
        root.then(Commands.literal("radar_page")
                .then(Commands.argument("sort", BoolArgumentType.bool())
                        .then(Commands.argument("offset", IntegerArgumentType.integer(0))
                                .then(Commands.argument("filter", StringArgumentType.greedyString())
                                        .executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException();
                                            String filter = StringArgumentType.getString(c, "filter");
                                            Entity vehicle = p.getVehicle();
                                            return vehicle instanceof CubeVehicle v && v.radarPage(p,
                                                    filter.equals("*") ? "" : filter, BoolArgumentType.getBool(c, "sort"),
                                                    IntegerArgumentType.getInteger(c, "offset")) ? 1 : 0; })))));
        // Map coordinates accept a slightly wider range than waypoint, warp and cruise, and the
        // radius is limited to 1–1024.
        root.then(Commands.literal("map_view").then(Commands.argument("x", IntegerArgumentType.integer(-30_001_024, 30_001_024))
                .then(Commands.argument("z", IntegerArgumentType.integer(-30_001_024, 30_001_024))
                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 1024))
                        .executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException();
                            Entity vehicle = p.getVehicle();
                            return vehicle instanceof CubeVehicle v && v.mapView(p,
                                    IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "z"),
                                    IntegerArgumentType.getInteger(c, "radius")) ? 1 : 0; })))));
        root.then(action("scan", true, CubeVehicle::scanRadar));
        root.then(action("stop_cruise", true, CubeVehicle::cancelCruise));
        root.then(Commands.literal("waypoint").then(Commands.argument("x", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                .then(Commands.argument("z", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                .executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException();
                    Entity vehicle = p.getVehicle();
                    return vehicle instanceof CubeVehicle ship && ship.setWaypoint(p,
                            IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "z")) ? 1 : 0; }))));
        // Warp and cruise call different vehicle methods; warp passes true as startNavigation's
        // last argument.
        root.then(Commands.literal("warp").then(Commands.argument("x", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                .then(Commands.argument("z", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                        .executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException();
                            Entity vehicle = p.getVehicle();
                            return result(p, vehicle instanceof CubeVehicle v &&
                                            v.startNavigation(p, IntegerArgumentType.getInteger(c, "x"),
                                                    IntegerArgumentType.getInteger(c, "z"), true), "Warp"); }))));
        root.then(Commands.literal("cruise").then(Commands.argument("x", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                .then(Commands.argument("z", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                        .executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException();
                            Entity vehicle = p.getVehicle();
                            return result(p, vehicle instanceof CubeVehicle ship &&
                                            ship.setCruise(p, IntegerArgumentType.getInteger(c, "x"),
                                                    IntegerArgumentType.getInteger(c, "z")), "Cruise"); }))));
        event.getDispatcher().register(root);
    }
    /**
     * Builds a no-argument command that succeeds only if the sender's vehicle is a CubeVehicle
     * whose carrier() equals the flag and the action returns true. The command name doubles as the
     * key result uses to choose a failure message.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> action(String name, boolean carrier, Action action) {
        return Commands.literal(name).executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException();
            Entity vehicle = p.getVehicle();
            return result(p, vehicle instanceof CubeVehicle v && v.carrier() == carrier
                    && action.apply(v, p), name); });
    }
    /**
     * Unlike action, a false return from the vehicle method yields 0 with no message; only a wrong
     * vehicle triggers feedback.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> deckAction(String name, Action action) {
        return Commands.literal(name).executes(c -> { ServerPlayer p = c.getSource().getPlayerOrException();
            Entity vehicle = p.getVehicle();
            if (!(vehicle instanceof CubeVehicle ship) || !ship.carrier()) {
                p.sendSystemMessage(Component.translatable("message.dnvcarriercube.deck.helm"));
                return 0;
            }
            return action.apply(ship, p) ? 1 : 0; });
    }
    @FunctionalInterface
    private interface Action { boolean apply(CubeVehicle vehicle, ServerPlayer player); }
    /**
     * True for a fighter that is hovering or sitting on a deck; carriers and other vehicles always
     * give false.
     */
    public static boolean stationaryFlight(VehicleEntity vehicle) {
        return vehicle instanceof CubeVehicle cube && !cube.carrier() && (cube.hoverMode() || cube.onDeck());
    }
    /**
     * The pilot is the fighter's first passenger; other riders of the same fighter do not count.
     */
    public static boolean fliesFighter(Player player) {
        return player.getVehicle() instanceof CubeVehicle cube && !cube.carrier() && cube.getFirstPassenger() == player;
    }
    static boolean guidedWeapon(String weapon) { return "Missile".equals(weapon); }
    /**
     * The special missile counts as selected when weapon slot 0 of the flown fighter is named
     * "Missile".
     */
    public static boolean specialMissileSelected(Player pilot) {
        return fliesFighter(pilot) && guidedWeapon(((CubeVehicle) pilot.getVehicle()).getGunName(0));
    }
    /**
     * While the missile is selected, the height limits are dropped and the query is returned
     * unchanged.
     */
    public static SeekTool.Builder targetHeight(SeekTool.Builder query, double min, double max, Player pilot) {
        return specialMissileSelected(pilot) ? query : query.heightRange(min, max);
    }
    public static boolean selectedMissileTarget(Player pilot, Entity candidate) {
        return specialMissileSelected(pilot) && missileTarget("Missile", pilot, candidate);
    }
    static boolean missileTarget(String weapon, LivingEntity pilot, Entity candidate) {
        return guidedWeapon(weapon) && validMissileTarget(pilot, candidate);
    }
    /**
     * Accepts living entities or vehicles that are alive, exposed, not riding anything and not the
     * owner or the owner's vehicle, that pass the library's basic filter and that the library does
     * not judge friendly.
     */
    static boolean validMissileTarget(Entity owner, Entity target) {
        return (target instanceof LivingEntity || target instanceof VehicleEntity) && target.isAlive()
                && !target.isRemoved() && !target.isSpectator() && !target.isUnderWater() && !target.isPassenger()
                && target != owner && (owner == null || target != owner.getVehicle())
                && SeekTool.BASIC_FILTER.test(target) && !SeekTool.IS_FRIENDLY.test(owner, target);
    }
    /**
     * Null-safe check used for hover-mode aiming. It excludes the pilot, the pilot's vehicle and
     * anything riding that same vehicle, but unlike validMissileTarget it does not test
     * friendliness.
     */
    public static boolean surfaceTarget(LivingEntity pilot, Entity candidate) {
        return candidate != null && candidate != pilot && candidate != pilot.getVehicle() && candidate.isAlive()
                && !candidate.isSpectator() && !candidate.isUnderWater() && candidate.getVehicle() != pilot.getVehicle();
    }
    public static void beginUnpacking(Entity entity) {
        if (entity instanceof CubeVehicle vehicle) vehicle.beginUnpacking();
    }
    /**
     * Returns true when it blocked the opening, and false when it left the container alone. Only
     * an opened carrier container on a server is reverted, and only when the fleet refuses to
     * unpack its stored entity tag.
     */
    public static boolean holdCarrierBox(Level level, BlockPos pos, BlockState state, ContainerBlockEntity box) {
        if (box.entityType != CARRIER.get() || !(level instanceof ServerLevel world)
                || !state.getValue(ContainerBlock.OPENED) || CubeFleet.in(world).canUnpack(box.entityTag)) return false;
        // The tick is reset and the entity is marked changed before the block state flips back to
        // closed, so the saved data and the block stay in step.
        box.setTick(0); box.setOpened(false); box.setChanged();
        world.setBlockAndUpdate(pos, state.setValue(ContainerBlock.OPENED, false));
        // The nearest player within 8 blocks of the block's centre, creative players included,
        // gets the notice in the action bar.
        Player nearby = world.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 8, false);
        if (nearby != null) nearby.displayClientMessage(Component.literal("本维度母舰名额已占用，集装箱已保留"), true);
        return true;
    }
    /**
     * The carrier is created before the checks so its UUID can be offered to the fleet. Before
     * addFreshEntity it is not in the world, so the early failures need no cleanup.
     */
    private static int spawn(ServerPlayer player) {
        ServerLevel world = player.serverLevel();
        CubeVehicle carrier = CARRIER.get().create(world);
        if (carrier == null || player.isPassenger()) return result(player, false, "Spawn carrier");
        if (!CubeFleet.in(world).admits(carrier.getUUID())) return result(player, false, "fleet_full");
        // Yaw snaps to a cardinal direction, and the hull is placed about 60 blocks ahead along
        // it, 0.3 blocks up.
        float yaw = CubeGeometry.cardinal(player.getYRot());
        Vec3 pos = player.position().add(CubeGeometry.forward(yaw).scale(60.0930015873909D)).add(0.0D, 0.3D, 0.0D);
        if (!carrier.clear(CubeGeometry.hullEnvelope(pos), null)) return result(player, false,
                "Spawn carrier: insufficient loaded clearance");
        carrier.prepareFixture(pos, yaw);
        if (!world.addFreshEntity(carrier)) return result(player, false, "Spawn carrier");
        // If the spawner cannot take the pilot seat, the carrier is removed again so no unmanned
        // carrier stays behind.
        if (!player.startRiding(carrier, false)) {
            carrier.discard();
            return result(player, false, "Spawn carrier: pilot seat denied");
        }
        return result(player, true, "Spawn carrier");
    }
    /**
     * Boards only when exactly one live carrier lies within BOARD_RANGE. The box query is narrowed
     * by true distance, and two candidates count as ambiguous and fail.
     */
    private static int boardNearby(ServerPlayer player) {
        List<CubeVehicle> carriers = player.serverLevel().getEntitiesOfClass(CubeVehicle.class,
                player.getBoundingBox().inflate(BOARD_RANGE), cube -> cube.carrier() && cube.isAlive()
                        && player.distanceToSqr(cube) <= BOARD_RANGE * BOARD_RANGE);
        return result(player, !player.isPassenger() && carriers.size() == 1
                && player.startRiding(carriers.get(0), false), "Board nearby carrier");
    }

    /**
     * Index 1 is the flight station. From seat 0 the vehicle's solo-station logic decides; from
     * any other seat the player is moved to index 1.
     */
    static boolean selectFlightStation(ServerPlayer player) {
        if (!(player.getVehicle() instanceof CubeVehicle cube) || !cube.carrier()) return false;
        int seat = cube.getSeatIndex(player);
        return seat == 1 || (seat == 0 ? cube.selectSoloStation(player) : cube.changeSeat(player, 1));
    }
    /**
     * Maps failed actions to fixed messages and everything unlisted to the default text. Only
     * join_carrier and disband send text on success, and the return value is the command's result
     * count, 1 or 0.
     */
    private static int result(ServerPlayer player, boolean accepted, String action) {
        if (!accepted) player.sendSystemMessage(Component.literal(switch (action) {
            case "fleet_full" -> "本维度已有两艘母舰";
            case "join_carrier" -> "需要独立战机，且同维度 256 格内有空机位、空仓格且甲板通道空闲";
            case "disband" -> "该机位已变更或战机正在甲板作业，请重新选择";
            case "launch", "pilot_launch" -> "弹射需要锁定甲板、驾驶员就座并保持跑道净空";
            case "Board", "board_aircraft" -> "请在二号席选择可用来源箱位，并检查驾驶席与出库通道";
            case "lower_aircraft", "request_stow" -> "入库需要战机已停妥且驾驶员离座";
            // For return-related failures, the fighter's own returnProblem text is shown when the
            // sender is riding a CubeVehicle.
            case "return_to_carrier", "return_key", "capture" -> player.getVehicle() instanceof CubeVehicle v
                    ? v.returnProblem() : "请先进入舰载机驾驶席";
            default -> "当前座位或作业状态无法执行此操作";
        }));
        else if (action.equals("join_carrier")) player.sendSystemMessage(Component.literal("已连接最近的可用母舰"));
        else if (action.equals("disband")) player.sendSystemMessage(Component.literal("已解除编组，出动机位与仓位已释放"));
        return accepted ? 1 : 0;
    }
}
