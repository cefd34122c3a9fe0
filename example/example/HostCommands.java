// Host example: the few vanilla commands and player actions the console offers next to the mods' own commands.
package example;

import com.atsuishio.superbwarfare.capability.energy.VehicleEnergyStorage;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.atsuishio.superbwarfare.item.misc.ArtilleryIndicatorItem;
import com.atsuishio.superbwarfare.network.message.send.ArtilleryIndicatorFireMessage;
import com.atsuishio.superbwarfare.network.message.send.FireKeyMessage;
import com.atsuishio.superbwarfare.network.message.send.VehicleAmmoSwitchMessage;
import com.atsuishio.superbwarfare.network.message.send.VehicleFireMessage;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Registers the console's commands on the host's dispatcher and carries out each one on the level,
 * the player the source stands for, or the entity found by its number. Failures come back as
 * command exceptions built by fail, which the dispatcher reports. Most handlers answer through
 * reply and return 1; tab returns the number of stacks it lists.
 */
public class HostCommands {
    /** A resource id such as doggievehicle:jingzhe_turret: everything up to the next space. */
    private static final ArgumentType<ResourceLocation> ID = reader -> {
        // The token starts at the cursor and ends at the first space or at the end of the input.
        // The cursor is left on that space so the dispatcher can read the separator before the
        // next argument. For example, in "give minecraft:stone 5" this reads only minecraft:stone.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return ResourceLocation.parse(reader.getString().substring(start, reader.getCursor()));
    };

    /**
     * Optional arguments are nested as children of the shorter form, so each form runs with its
     * own default. For example, "give minecraft:stone" runs give(c, 1), while "give
     * minecraft:stone 64" reads the count. World-changing commands need permission level 2 and
     * tick needs level 3. The rest have no requires check, but those that call player(c) still
     * fail when the source is not a player.
     */
    static void register(Host host) {
        CommandDispatcher<CommandSourceStack> d = host.dispatcher;
        d.register(Commands.literal("help").executes(c -> help(d, c.getSource())));
        // Without a pos argument the entity appears at the source's own position.
        d.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ID).executes(c -> summon(c, c.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3()).executes(c -> summon(c, Vec3Argument.getVec3(c, "pos"))))));
        d.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("item", ID).executes(c -> give(c, 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count"))))));
        d.register(Commands.literal("loot").requires(s -> s.hasPermission(2))
                .then(Commands.argument("table", ID).executes(HostCommands::loot)));
        d.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("pos", Vec3Argument.vec3()).executes(c -> teleport(c, Vec3Argument.getVec3(c, "pos")))));
        d.register(Commands.literal("tick").requires(s -> s.hasPermission(3))
                .then(Commands.argument("ticks", IntegerArgumentType.integer(0)).executes(c -> tick(host, c))));
        d.register(Commands.literal("use").executes(HostCommands::use));
        d.register(Commands.literal("useon")
                .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(c -> useOn(c, BlockPosArgument.getBlockPos(c, "pos")))));
        d.register(Commands.literal("useentity")
                .then(Commands.argument("id", IntegerArgumentType.integer()).executes(HostCommands::useEntity)));
        // startRiding is called with force set to true, and its result picks the message.
        // entity(c) looks up the id again for each use.
        d.register(Commands.literal("ride")
                .then(Commands.argument("id", IntegerArgumentType.integer()).executes(c -> reply(c,
                        player(c).startRiding(entity(c), true) ? "Riding #" + entity(c).getId() : "Cannot ride #" + entity(c).getId()))));
        d.register(Commands.literal("dismount").executes(c -> {
            // isPassenger is checked after stopRiding, so the reply reports the state the call
            // actually left.
            player(c).stopRiding();
            return reply(c, player(c).isPassenger() ? "Still riding #" + player(c).getVehicle().getId() : "Dismounted");
        }));
        d.register(Commands.literal("sneak").then(Commands.literal("on").executes(c -> sneak(c, true)))
                .then(Commands.literal("off").executes(c -> sneak(c, false))));
        d.register(Commands.literal("gamemode").requires(s -> s.hasPermission(2))
                .then(Commands.literal("survival").executes(c -> gameMode(c, false)))
                .then(Commands.literal("creative").executes(c -> gameMode(c, true))));
        d.register(Commands.literal("fill").requires(s -> s.hasPermission(2))
                .then(Commands.argument("from", BlockPosArgument.blockPos()).then(Commands.argument("to", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", ID).executes(HostCommands::fill)))));
        // The amount must be 0 or more. The type defaults to minecraft:generic, and the literal
        // "by" introduces the attacker's entity number, as in "damage 12 4.5 minecraft:arrow by
        // 7".
        d.register(Commands.literal("damage").requires(s -> s.hasPermission(2))
                .then(Commands.argument("id", IntegerArgumentType.integer()).then(Commands.argument("amount", FloatArgumentType.floatArg(0))
                        .executes(c -> damage(c, ResourceLocation.fromNamespaceAndPath("minecraft", "generic"), null))
                        .then(Commands.argument("type", ID).executes(c -> damage(c, c.getArgument("type", ResourceLocation.class), null))
                                .then(Commands.literal("by").then(Commands.argument("by", IntegerArgumentType.integer())
                                        .executes(c -> damage(c, c.getArgument("type", ResourceLocation.class), entity(c, "by")))))))));
        d.register(Commands.literal("tag").requires(s -> s.hasPermission(2))
                .then(Commands.argument("id", IntegerArgumentType.integer()).then(Commands.argument("name", StringArgumentType.word())
                        .executes(c -> reply(c, entity(c).getTags().add(StringArgumentType.getString(c, "name"))
                                ? "Added tag to #" + entity(c).getId() : "#" + entity(c).getId() + " already has the tag")))));
        // Yaw takes any float, while the argument limits pitch to -90 through 90.
        d.register(Commands.literal("look").then(Commands.argument("yaw", FloatArgumentType.floatArg())
                .then(Commands.argument("pitch", FloatArgumentType.floatArg(-90, 90)).executes(HostCommands::look))));
        // With no keys the empty string reaches input and every bit is cleared, which releases all
        // keys.
        d.register(Commands.literal("input").executes(c -> input(c, ""))
                .then(Commands.argument("keys", StringArgumentType.greedyString()).executes(c -> input(c, StringArgumentType.getString(c, "keys")))));
        // A plain fire passes null. The hold and release forms pass true or false and also set the
        // counter that heldFire reads.
        d.register(Commands.literal("fire").executes(c -> fire(c, null))
                .then(Commands.literal("hold").executes(c -> {
                    // Starting the counter at 0 makes the first heldFire call fire at once,
                    // because 0 is a multiple of any interval.
                    host.fireHeld = 0;
                    return fire(c, true);
                }))
                .then(Commands.literal("release").executes(c -> {
                    // -1 stops heldFire, which only acts while the counter is 0 or more.
                    host.fireHeld = -1;
                    return fire(c, false);
                })));
        d.register(Commands.literal("ammo").executes(HostCommands::ammo));
        d.register(Commands.literal("weapon").then(Commands.argument("n", IntegerArgumentType.integer(0)).executes(HostCommands::weapon)));
        d.register(Commands.literal("charge").requires(s -> s.hasPermission(2))
                .then(Commands.argument("id", IntegerArgumentType.integer()).then(Commands.argument("fe", IntegerArgumentType.integer(0))
                        .executes(HostCommands::charge))));
        d.register(Commands.literal("load").requires(s -> s.hasPermission(2))
                .then(Commands.argument("id", IntegerArgumentType.integer()).then(Commands.argument("item", ID).executes(c -> load(c, 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                .executes(c -> load(c, IntegerArgumentType.getInteger(c, "count")))))));
        // The argument limits n to the nine hotbar slots, 0 through 8.
        d.register(Commands.literal("slot").then(Commands.argument("n", IntegerArgumentType.integer(0, 8)).executes(c -> {
            player(c).getInventory().selected = IntegerArgumentType.getInteger(c, "n");
            return reply(c, "Holding " + player(c).getMainHandItem());
        })));
        d.register(Commands.literal("tab").then(Commands.argument("tab", ID).executes(c -> tab(c, -1))
                .then(Commands.argument("n", IntegerArgumentType.integer(1)).executes(c -> tab(c, IntegerArgumentType.getInteger(c, "n"))))));
        d.register(Commands.literal("player").then(Commands.argument("name", StringArgumentType.word()).executes(c -> {
            // host.join's player replaces host.player, and the reply takes its name and number
            // from it.
            host.player = host.join(StringArgumentType.getString(c, "name"));
            return reply(c, "Lines now run as " + host.player.getScoreboardName() + " #" + host.player.getId());
        })));
    }

    // One usage line per command, as a server console lists them.
    private static int help(CommandDispatcher<CommandSourceStack> d, CommandSourceStack source) {
        // Only commands the source may use are listed, so the requires permission checks hide the
        // rest.
        for (CommandNode<CommandSourceStack> node : d.getRoot().getChildren()) {
            if (node.canUse(source)) {
                String usage = usage(node, source);
                source.sendSystemMessage(Component.literal("/" + node.getName() + (usage.isEmpty() ? "" : " " + usage)));
            }
        }
        return 1;
    }

    // A single child is followed down; several become (a|b|<c>); optional when the node itself runs.
    private static String usage(CommandNode<CommandSourceStack> node, CommandSourceStack source) {
        // A node's usage is built from its usable children. For give, the root literal has no
        // command, and its one child <item> has a command plus one child <count>. usage(<count>)
        // is empty, so <item> yields "[<count>]" because <item> itself runs. give then yields
        // "<item> [<count>]", and help prints "/give <item> [<count>]". The fire node runs and has
        // two children, giving "[(hold|release)]". Several children are not followed further down.
        List<CommandNode<CommandSourceStack>> children = new ArrayList<>();
        node.getChildren().stream().filter(child -> child.canUse(source)).forEach(children::add);
        String rest;
        if (children.isEmpty()) {
            return "";
        } else if (children.size() == 1) {
            String below = usage(children.get(0), source);
            rest = children.get(0).getUsageText() + (below.isEmpty() ? "" : " " + below);
        } else {
            List<String> names = new ArrayList<>();
            children.forEach(child -> names.add(child.getUsageText()));
            rest = "(" + String.join("|", names) + ")";
        }
        return node.getCommand() != null ? "[" + rest + "]" : rest;
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument("entity", ResourceLocation.class);
        // An id missing from the registry leaves type null, which falls through to the "Unknown
        // entity type" failure.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.get(id) : null;
        if (type != null && !type.canSummon()) {
            throw fail("Unable to summon " + id + ": not summonable");
        }
        // create can also return null, which gives the same failure as an unknown id.
        Entity entity = type == null ? null : type.create(c.getSource().getLevel());
        if (entity == null) {
            throw fail("Unknown entity type " + id);
        }
        // The entity moves to the position and keeps its own rotation.
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        // The entity is numbered and named in the reply only after the level has accepted it.
        if (!c.getSource().getLevel().addFreshEntity(entity)) {
            throw fail("Unable to summon " + id);
        }
        return reply(c, "Summoned new " + entity.getName().getString() + " #" + entity.getId());
    }

    // The stack goes into the held slot when empty, else the first free hotbar slot, which becomes the held one.
    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument("item", ResourceLocation.class);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw fail("Unknown item " + id);
        }
        ServerPlayer player = player(c);
        List<ItemStack> items = player.getInventory().items;
        // The loop runs only while no slot is chosen and stops at the first empty hotbar slot. For
        // example, if slot 3 is held with a sword and slots 0 and 1 are full, slot 2 gets the
        // stack and becomes the held slot.
        int slot = items.get(player.getInventory().selected).isEmpty() ? player.getInventory().selected : -1;
        for (int i = 0; slot < 0 && i < 9; i++) {
            if (items.get(i).isEmpty()) {
                slot = i;
            }
        }
        if (slot < 0) {
            throw fail("Hotbar full");
        }
        // The new stack replaces the empty slot with the count as given.
        items.set(slot, new ItemStack(BuiltInRegistries.ITEM.get(id), count));
        player.getInventory().selected = slot;
        return reply(c, "Gave " + count + " [" + id + "] to " + player.getScoreboardName() + " (slot " + slot + ", held)");
    }

    // As the game's `/loot give`: the table, data/<namespace>/loot_table/<path>.json, rolls for the player with the
    // global loot modifiers; its items top up the inventory's stacks, then fill free slots, and what is left drops.
    private static int loot(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument("table", ResourceLocation.class);
        // The path is built from the id. For example, minecraft:chests/simple_dungeon is looked up
        // as minecraft:loot_table/chests/simple_dungeon.json.
        Optional<Resource> data = new ReloadableResourceManager("data").getResource(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "loot_table/" + id.getPath() + ".json"));
        if (data.isEmpty()) {
            throw fail("Unknown loot table " + id);
        }
        JsonObject json;
        try (Reader reader = data.get().openAsReader()) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException error) {
            // The handler may throw only CommandSyntaxException, so a read error is rethrown
            // unchecked.
            throw new UncheckedIOException(error);
        }
        ServerPlayer player = player(c);
        List<String> given = new ArrayList<>();
        for (ItemStack stack : new LootTable(id, json).getRandomItems(player.serverLevel().getRandom())) {
            // Each stack's text is recorded before the add, which can move items out of it, so the
            // reply shows what was rolled.
            given.add(stack.toString());
            if (!player.getInventory().add(stack)) {
                // Whatever the inventory would not take is dropped at the player.
                player.spawnAtLocation(stack);
            }
        }
        return reply(c, "Gave " + String.join(", ", given) + " from " + id + " to " + player.getScoreboardName());
    }

    private static int teleport(CommandContext<CommandSourceStack> c, Vec3 pos) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        // The player stays in the same level and keeps its rotation.
        player.teleportTo(player.serverLevel(), pos.x, pos.y, pos.z, player.getYRot(), player.getXRot());
        return reply(c, "Teleported " + player.getScoreboardName() + " to " + pos.x + ", " + pos.y + ", " + pos.z);
    }

    private static int tick(Host host, CommandContext<CommandSourceStack> c) {
        // The host advances the given number of ticks first. The reply then lists every entity in
        // host.level as "#number type-id" together with the game time.
        host.tick(IntegerArgumentType.getInteger(c, "ticks"));
        List<String> entities = new ArrayList<>();
        host.level.getEntities().getAll().forEach(e -> entities.add("#" + e.getId() + " " + EntityType.getKey(e.getType())));
        return reply(c, "Game time " + host.level.getGameTime() + "; entities " + entities);
    }

    private static int use(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        ItemStack stack = player.getMainHandItem();
        // The item's use is called directly. Its returned stack then goes into the main hand,
        // because use may hand back a different stack than the one held.
        InteractionResultHolder<ItemStack> result = stack.getItem().use(player.serverLevel(), player, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        return reply(c, "Used " + stack + ": " + result.getResult());
    }

    // Right-click on the block's top face, as the server does: the event, onItemUseFirst, the block's useItemOn
    // (then useWithoutItem when it passes to the default), unless sneaking with an item; then the item's useOn.
    private static int useOn(CommandContext<CommandSourceStack> c, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        ItemStack stack = player.getMainHandItem();
        // The hit point is the centre of the top face. For a block at (10, 64, -3) that is (10.5,
        // 65.0, -2.5).
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5), Direction.UP, pos, false);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit));
        // The cancellation result is kept only if a listener cancels the event. Otherwise the
        // steps below overwrite it.
        InteractionResult result = event.getCancellationResult();
        if (!event.isCanceled()) {
            UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
            result = stack.getItem().onItemUseFirst(stack, context);
            BlockState state = player.level().getBlockState(pos);
            // The block's own handling is skipped when onItemUseFirst did not pass, or when the
            // player sneaks with a non-empty stack.
            if (result == InteractionResult.PASS && !(player.isShiftKeyDown() && !stack.isEmpty())) {
                ItemInteractionResult block = state.useItemOn(stack, player.level(), player, InteractionHand.MAIN_HAND, hit);
                result = block == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                        ? state.useWithoutItem(player.level(), player, hit) : block.result();
            }
            // The context built before the block step is reused for the item's useOn, which runs
            // only while the result is still PASS and the hand is not empty.
            if (result == InteractionResult.PASS && !stack.isEmpty()) {
                result = stack.getItem().useOn(context);
            }
        }
        return reply(c, "Used " + stack + " on " + pos.toShortString() + ": " + result);
    }

    private static int useEntity(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        Entity target = entity(c);
        ItemStack held = player.getMainHandItem();
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
        // A cancelled event supplies its own result, and the entity's interact is not called.
        InteractionResult result = event.isCanceled() ? event.getCancellationResult() : target.interact(player, InteractionHand.MAIN_HAND);
        return reply(c, "Interacted with #" + target.getId() + ": " + result
                + (player.getMainHandItem() == held ? "" : "; holding " + player.getMainHandItem()));
    }

    private static int sneak(CommandContext<CommandSourceStack> c, boolean on) throws CommandSyntaxException {
        player(c).setShiftKeyDown(on);
        return reply(c, on ? "Sneaking" : "Not sneaking");
    }

    // The abilities each game mode gives, as the game sets them.
    private static int gameMode(CommandContext<CommandSourceStack> c, boolean creative) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        player.getAbilities().instabuild = creative;
        player.getAbilities().mayfly = creative;
        player.getAbilities().invulnerable = creative;
        // Survival clears flying, and creative leaves flying as it was.
        player.getAbilities().flying &= creative;
        return reply(c, "Set own game mode to " + (creative ? "Creative" : "Survival") + " Mode");
    }

    private static int fill(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument("block", ResourceLocation.class);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw fail("Unknown block " + id);
        }
        BlockPos from = BlockPosArgument.getBlockPos(c, "from");
        BlockPos to = BlockPosArgument.getBlockPos(c, "to");
        BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        int count = 0;
        // Taking the min and max of each axis lets the corners come in any order, and both ends
        // are included. For example, (0,64,0) to (2,63,1) covers 3×2×2 = 12 positions.
        for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++) {
            for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++) {
                for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++) {
                    // Flag 2 sends the change to clients. Only positions where setBlock returns
                    // true are counted.
                    count += c.getSource().getLevel().setBlock(new BlockPos(x, y, z), state, 2) ? 1 : 0;
                }
            }
        }
        return reply(c, "Successfully filled " + count + " block(s)");
    }

    private static int damage(CommandContext<CommandSourceStack> c, ResourceLocation type, Entity by) throws CommandSyntaxException {
        if (!BuiltInRegistries.DAMAGE_TYPE.containsKey(type)) {
            throw fail("Unknown damage type " + type);
        }
        Entity target = entity(c);
        float amount = FloatArgumentType.getFloat(c, "amount");
        // The same entity is both the direct and the causing entity. Without "by" it is null, so
        // the source has no attacker.
        DamageSource source = target.level().damageSources().source(ResourceKey.create(Registries.DAMAGE_TYPE, type), by, by);
        if (!target.hurt(source, amount)) {
            throw fail("Target either cannot take damage or is invulnerable");
        }
        return reply(c, "Applied " + amount + " damage to #" + target.getId());
    }

    private static int look(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        player.setYRot(FloatArgumentType.getFloat(c, "yaw"));
        // The head yaw follows the body yaw, so the head turns with the body.
        player.setYHeadRot(player.getYRot());
        player.setXRot(FloatArgumentType.getFloat(c, "pitch"));
        return reply(c, "Looking at yaw " + player.getYRot() + ", pitch " + player.getXRot());
    }

    // The key bits SuperbWarfare's client sends for the ridden vehicle; they stay held until the next input line.
    private static final List<String> KEYS = List.of("left", "right", "forward", "back", "up", "down", "decoy", "fire", "sprint");

    private static int input(CommandContext<CommandSourceStack> c, String keys) throws CommandSyntaxException {
        VehicleEntity vehicle = vehicle(c);
        short bits = 0;
        // Splitting on runs of spaces can give empty pieces, for example from "" or a leading
        // space; these are skipped and add no bit.
        for (String key : keys.split(" +")) {
            if (!key.isEmpty() && !KEYS.contains(key)) {
                throw fail("Unknown key " + key + "; keys: " + KEYS);
            }
            // Each key sets the bit at its position in KEYS. For "forward fire", forward is index
            // 2, giving 4, and fire is index 7, giving 128, so bits is 132. The nine keys fit in
            // bits 0 through 8 of the short.
            bits |= (short) (key.isEmpty() ? 0 : 1 << KEYS.indexOf(key));
        }
        // The whole mask is passed in one call, so keys left out of this line are not set.
        vehicle.processInput(bits);
        return reply(c, "Keys held on #" + vehicle.getId() + ": " + (keys.isBlank() ? "none" : keys.strip()));
    }

    // SuperbWarfare's client messages: a shot of the ridden vehicle, or the fire key held or released (a held key
    // goes on firing the ridden vehicle: heldFire); on foot a plain `fire` presses and releases the key, which fires the held gun,
    // or asks the artillery bound to a held indicator to fire.
    private static int fire(CommandContext<CommandSourceStack> c, Boolean hold) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        // The checks run in order: a ridden vehicle comes before a held indicator, and an
        // indicator comes before the plain fire key. A hold or release skips the first two.
        if (hold == null && player.getVehicle() instanceof VehicleEntity vehicle) {
            PacketDistributor.sendToServer(new VehicleFireMessage(seek(player, vehicle), null, null, vehicle.getId()));
        } else if (hold == null && (player.getMainHandItem().getItem() instanceof ArtilleryIndicatorItem
                || player.getOffhandItem().getItem() instanceof ArtilleryIndicatorItem)) {
            PacketDistributor.sendToServer(new ArtilleryIndicatorFireMessage());
        } else if (hold == null) {
            // 0 presses and 1 releases the key, the same values the hold and release forms send
            // alone.
            PacketDistributor.sendToServer(new FireKeyMessage(0));
            PacketDistributor.sendToServer(new FireKeyMessage(1));
        } else {
            PacketDistributor.sendToServer(new FireKeyMessage(hold ? 0 : 1));
        }
        return reply(c, "Fire" + (hold == null ? "" : hold ? " held" : " released"));
    }

    // While the key is held, the client sends the ridden vehicle's shot once per interval of its weapon's rate.
    static void heldFire(Host host) {
        // The counter advances only when the key is held and the player rides a vehicle, because
        // && stops at the first false test. The interval is 1200 / rpm calls, never below 1. For
        // example, at 600 rpm the interval is 2, so the counter fires at 0, 2, 4, and so on. An
        // rpm of 0 becomes 1, giving one shot per 1200 calls, and above 1200 rpm every call fires.
        if (host.fireHeld >= 0 && host.player.getVehicle() instanceof VehicleEntity vehicle
                && host.fireHeld++ % Math.max(1, 1200 / Math.max(1, vehicle.vehicleWeaponRpm(host.player))) == 0) {
            PacketDistributor.sendToServer(new VehicleFireMessage(seek(host.player, vehicle), null, null, vehicle.getId()));
        }
    }

    // A seeking gun's client sends the entity its seeking (SuperbWarfare's vehicleWeaponSeeking) locked.
    private static UUID seek(ServerPlayer player, VehicleEntity vehicle) {
        // The seeking runs first, and then its static results are read. The locked entity is read
        // only when lockOnVehicle is true; otherwise no target UUID is sent.
        new ClientEventHandler().vehicleWeaponSeeking(player);
        return ClientEventHandler.lockOnVehicle ? ClientEventHandler.lockingEntityVehicle.getUUID() : null;
    }

    // SuperbWarfare's ammo-switch key: the seat's gun asks for its next ammo type.
    private static int ammo(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        VehicleEntity vehicle = vehicle(c);
        // The gun is the one for the seat the player sits in, and a seat with no gun fails.
        GunData gun = vehicle.getGunData(vehicle.getSeatIndex(player(c)));
        if (gun == null) {
            throw fail("No gun in this seat");
        }
        // The next type wraps around after the last one. With 3 types and the current one at 2,
        // the next is 0. The Math.max keeps the modulo defined when the list is empty, and the
        // result is then 0.
        int next = (gun.selectedAmmoType.get() + 1) % Math.max(1, gun.get(GunProp.AMMO_CONSUMER).size());
        PacketDistributor.sendToServer(new VehicleAmmoSwitchMessage(next));
        return reply(c, "Ammo type " + next + " requested");
    }

    private static int weapon(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        VehicleEntity vehicle = vehicle(c);
        int seat = vehicle.getSeatIndex(player(c));
        // The index is read back after it is set, so the reply shows the index the vehicle holds
        // after the call.
        vehicle.setWeaponIndex(seat, IntegerArgumentType.getInteger(c, "n"));
        return reply(c, "Seat " + seat + " weapon " + vehicle.getWeaponIndex(seat) + ": " + vehicle.getGunName(seat));
    }

    // As a charging station does: through the vehicle's energy storage.
    private static int charge(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        if (!(entity(c) instanceof VehicleEntity vehicle)) {
            throw fail("#" + entity(c).getId() + " stores no energy");
        }
        // Passing false applies the energy instead of simulating it. received can be less than fe,
        // and the reply shows both it and the stored and maximum energy.
        int received = new VehicleEnergyStorage(vehicle).receiveEnergy(IntegerArgumentType.getInteger(c, "fe"), false);
        return reply(c, "Charged #" + vehicle.getId() + " with " + received + " FE: " + vehicle.getEnergy() + "/" + vehicle.getMaxEnergy());
    }

    // As a shift-click through the entity's menu: the stack fills its slots in order.
    private static int load(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument("item", ResourceLocation.class);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw fail("Unknown item " + id);
        }
        if (!(entity(c) instanceof VehicleEntity vehicle) || !vehicle.hasContainer()) {
            throw fail("#" + entity(c).getId() + " has no inventory");
        }
        // A held stack of the item moves in with its data, as a shift-click does; otherwise new items come, as in creative.
        ItemStack held = player(c).getMainHandItem();
        boolean fromHand = held.is(BuiltInRegistries.ITEM.get(id));
        // split takes at most the held count. For example, holding 10 and asking for 64 moves 10
        // out and leaves the hand at 0.
        ItemStack rest = fromHand ? held.split(count) : new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        // count is reset to what actually left the source, so the reply's arithmetic stays right
        // when the hand held fewer.
        count = rest.getCount();
        // Each slot returns what it could not take, and the loop stops once nothing is left.
        for (int slot = 0; slot < vehicle.getInventory().getSlots() && !rest.isEmpty(); slot++) {
            rest = vehicle.getInventory().insertItem(slot, rest, false);
        }
        if (fromHand) {
            // The leftover goes back into the hand. Continuing the example, if 6 of the 10 went
            // in, the hand returns to 4 and the reply says 6 were loaded.
            held.grow(rest.getCount());
        }
        return reply(c, "Loaded " + (count - rest.getCount()) + " [" + id + "] into #" + vehicle.getId());
    }

    // A creative tab's stacks, numbered from 1; stack n goes into the held slot, as the creative inventory does.
    private static int tab(CommandContext<CommandSourceStack> c, int n) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument("tab", ResourceLocation.class);
        if (!BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(id)) {
            throw fail("Unknown creative tab " + id);
        }
        List<ItemStack> stacks = BuiltInRegistries.CREATIVE_MODE_TAB.get(id).getDisplayItems();
        // n is -1 only when no number was given, because the argument itself requires at least 1.
        // That form lists the stacks, numbered from 1, with any block entity data, and returns how
        // many there are.
        if (n < 0) {
            for (int i = 0; i < stacks.size(); i++) {
                Object data = stacks.get(i).get(DataComponents.BLOCK_ENTITY_DATA);
                c.getSource().sendSystemMessage(Component.literal((i + 1) + " " + stacks.get(i) + (data == null ? "" : " " + data)));
            }
            return stacks.size();
        }
        // A number past the last stack fails. For example, 12 in a tab of 11 stacks.
        if (n > stacks.size()) {
            throw fail("Tab " + id + " has " + stacks.size() + " stacks");
        }
        // A copy goes into the hand, so the tab's own stack is never the one the player changes.
        player(c).setItemInHand(InteractionHand.MAIN_HAND, stacks.get(n - 1).copy());
        return reply(c, "Holding " + stacks.get(n - 1));
    }

    private static VehicleEntity vehicle(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Vehicle commands fail when the player rides nothing or rides an entity that is not a
        // VehicleEntity.
        if (!(player(c).getVehicle() instanceof VehicleEntity vehicle)) {
            throw fail("Not riding a vehicle");
        }
        return vehicle;
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The lookup throws a command exception when the source is not a player.
        return c.getSource().getPlayerOrException();
    }

    private static Entity entity(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return entity(c, "id");
    }

    /**
     * Every level is searched, and the first level that knows the number supplies the entity.
     */
    private static Entity entity(CommandContext<CommandSourceStack> c, String argument) throws CommandSyntaxException {
        int id = IntegerArgumentType.getInteger(c, argument);
        for (ServerLevel level : c.getSource().getServer().getAllLevels()) {
            if (level.getEntity(id) != null) {
                return level.getEntity(id);
            }
        }
        throw fail("No entity #" + id);
    }

    private static int reply(CommandContext<CommandSourceStack> c, String text) {
        // The message is also broadcast to operators, and returning 1 counts the command as one
        // success.
        c.getSource().sendSuccess(() -> Component.literal(text), true);
        return 1;
    }

    private static CommandSyntaxException fail(String message) {
        // A new exception type is made for each message, since the text differs from call to call.
        return new SimpleCommandExceptionType(message).create();
    }
}
