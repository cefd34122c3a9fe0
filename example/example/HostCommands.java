// Host example: the few vanilla commands and player actions the console offers next to the mods' own commands.
package example;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class HostCommands {
    /** A resource id such as doggievehicle:jingzhe_turret: everything up to the next space. */
    private static final ArgumentType<ResourceLocation> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return ResourceLocation.parse(reader.getString().substring(start, reader.getCursor()));
    };

    static void register(Host host) {
        CommandDispatcher<CommandSourceStack> d = host.dispatcher;
        d.register(Commands.literal("help").executes(c -> help(d, c.getSource())));
        d.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ID).executes(c -> summon(c, c.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3()).executes(c -> summon(c, Vec3Argument.getVec3(c, "pos"))))));
        d.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("item", ID).executes(c -> give(c, 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count"))))));
        d.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("pos", Vec3Argument.vec3()).executes(c -> teleport(c, Vec3Argument.getVec3(c, "pos")))));
        d.register(Commands.literal("tick").requires(s -> s.hasPermission(3))
                .then(Commands.argument("ticks", IntegerArgumentType.integer(0)).executes(c -> tick(host, c))));
        d.register(Commands.literal("use").executes(HostCommands::use));
        d.register(Commands.literal("useon")
                .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(c -> useOn(c, BlockPosArgument.getBlockPos(c, "pos")))));
        d.register(Commands.literal("useentity")
                .then(Commands.argument("id", IntegerArgumentType.integer()).executes(HostCommands::useEntity)));
        d.register(Commands.literal("ride")
                .then(Commands.argument("id", IntegerArgumentType.integer()).executes(c -> reply(c,
                        player(c).startRiding(entity(c), true) ? "Riding #" + entity(c).getId() : "Cannot ride #" + entity(c).getId()))));
        d.register(Commands.literal("dismount").executes(c -> {
            player(c).stopRiding();
            return reply(c, "Dismounted");
        }));
    }

    // One usage line per command, as a server console lists them.
    private static int help(CommandDispatcher<CommandSourceStack> d, CommandSourceStack source) {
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
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.get(id) : null;
        Entity entity = type == null ? null : type.create(c.getSource().getLevel());
        if (entity == null) {
            throw fail("Unknown entity type " + id);
        }
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (!c.getSource().getLevel().addFreshEntity(entity)) {
            throw fail("Unable to summon " + id);
        }
        return reply(c, "Summoned new " + entity.getName().getString() + " #" + entity.getId());
    }

    // The stack goes into the first free slot, which becomes the held one.
    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ResourceLocation id = c.getArgument("item", ResourceLocation.class);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw fail("Unknown item " + id);
        }
        ServerPlayer player = player(c);
        List<ItemStack> items = player.getInventory().items;
        int slot = items.get(player.getInventory().selected).isEmpty() ? player.getInventory().selected : -1;
        for (int i = 0; slot < 0 && i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                slot = i;
            }
        }
        if (slot < 0) {
            throw fail("Inventory full");
        }
        items.set(slot, new ItemStack(BuiltInRegistries.ITEM.get(id), count));
        player.getInventory().selected = slot;
        return reply(c, "Gave " + count + " [" + id + "] to " + player.getScoreboardName() + " (slot " + slot + ", held)");
    }

    private static int teleport(CommandContext<CommandSourceStack> c, Vec3 pos) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        player.teleportTo(player.serverLevel(), pos.x, pos.y, pos.z, player.getYRot(), player.getXRot());
        return reply(c, "Teleported " + player.getScoreboardName() + " to " + pos.x + ", " + pos.y + ", " + pos.z);
    }

    private static int tick(Host host, CommandContext<CommandSourceStack> c) {
        host.tick(IntegerArgumentType.getInteger(c, "ticks"));
        List<String> entities = new ArrayList<>();
        host.level.getEntities().getAll().forEach(e -> entities.add("#" + e.getId() + " " + EntityType.getKey(e.getType())));
        return reply(c, "Game time " + host.level.getGameTime() + "; entities " + entities);
    }

    private static int use(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        ItemStack stack = player.getMainHandItem();
        InteractionResultHolder<ItemStack> result = stack.getItem().use(player.serverLevel(), player, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        return reply(c, "Used " + stack + ": " + result.getResult());
    }

    // Right-click on the block's top face: the event, then onItemUseFirst, then the item's useOn.
    private static int useOn(CommandContext<CommandSourceStack> c, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        ItemStack stack = player.getMainHandItem();
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5), Direction.UP, pos, false);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit));
        InteractionResult result = event.getCancellationResult();
        if (!event.isCanceled()) {
            UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
            result = stack.getItem().onItemUseFirst(stack, context);
            if (result == InteractionResult.PASS) {
                result = stack.getItem().useOn(context);
            }
        }
        return reply(c, "Used " + stack + " on " + pos.toShortString() + ": " + result);
    }

    private static int useEntity(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = player(c);
        Entity target = entity(c);
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
        InteractionResult result = event.isCanceled() ? event.getCancellationResult() : target.interact(player, InteractionHand.MAIN_HAND);
        return reply(c, "Interacted with #" + target.getId() + ": " + result);
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return c.getSource().getPlayerOrException();
    }

    private static Entity entity(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        int id = IntegerArgumentType.getInteger(c, "id");
        for (ServerLevel level : c.getSource().getServer().getAllLevels()) {
            if (level.getEntity(id) != null) {
                return level.getEntity(id);
            }
        }
        throw fail("No entity #" + id);
    }

    private static int reply(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSuccess(() -> Component.literal(text), true);
        return 1;
    }

    private static CommandSyntaxException fail(String message) {
        return new SimpleCommandExceptionType(message).create();
    }
}
