/*
 * Registers a command tree under "dnv hover_platform" when NeoForge fires its command-registration
 * event, and maps each subcommand to a handler. Most handlers first resolve the calling player and
 * a platform entity, found by UUID in the player's own level. The real work is delegated to
 * DnvHoverRoutePlatformServices, DnvHoverPlatformCrew and DnvHoverPlatformWeapons. Each handler
 * turns that result into a translatable chat message for the player and returns 1 on success or 0
 * on rejection. Only create performs its own placement checks: it spawns a new platform four
 * blocks above the player.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.entity.DnvHoverRoutePlatformEntity;
import com.telrelin.doggiesnewvehicle.mission.DnvTacticalRouteDrafts;
import com.telrelin.doggiesnewvehicle.platform.DnvPlatformContent;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Commands for creating, routing and crewing the hover route platform.
 */
@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvHoverRoutePlatformCommands {
    /**
     * Static-only holder, so instances are never created.
     */
    private DnvHoverRoutePlatformCommands() {
    }

    /**
     * Reached through the class-level event-bus subscription; it only forwards the event's
     * dispatcher to the overload that builds the tree.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The whole hover_platform branch requires the source to be a ServerPlayer, so sources without
     * a player entity never see it. Only create additionally demands permission level 2; the other
     * subcommands leave acceptance to the called services. Start and loop share one handler that
     * differs only by the boolean flag. Exit and gun release take no UUID because they act on the
     * player's current vehicle or session.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("dnv")
                .then(Commands.literal("hover_platform")
                        .requires(source -> source.getEntity() instanceof ServerPlayer)
                        .then(Commands.literal("create")
                                .requires(source -> source.hasPermission(2))
                                .executes(DnvHoverRoutePlatformCommands::create))
                        .then(Commands.literal("bind")
                                .then(Commands.argument("platform", UuidArgument.uuid())
                                        .executes(DnvHoverRoutePlatformCommands::bind)))
                        .then(Commands.literal("board")
                                .then(Commands.argument("platform", UuidArgument.uuid())
                                        .executes(DnvHoverRoutePlatformCommands::board)))
                        .then(Commands.literal("exit")
                                .executes(DnvHoverRoutePlatformCommands::exit))
                        .then(Commands.literal("start")
                                .then(Commands.argument("platform", UuidArgument.uuid())
                                        .executes(context -> start(context, false))))
                        .then(Commands.literal("loop")
                                .then(Commands.argument("platform", UuidArgument.uuid())
                                        .executes(context -> start(context, true))))
                        .then(Commands.literal("stop")
                                .then(Commands.argument("platform", UuidArgument.uuid())
                                        .executes(DnvHoverRoutePlatformCommands::stop)))
                        .then(Commands.literal("land")
                                .then(Commands.argument("platform", UuidArgument.uuid())
                                        .executes(DnvHoverRoutePlatformCommands::land)))
                        .then(Commands.literal("gun")
                                .then(Commands.literal("claim")
                                        .then(Commands.argument("platform", UuidArgument.uuid())
                                                .executes(DnvHoverRoutePlatformCommands::claimGun)))
                                .then(Commands.literal("release")
                                        .executes(DnvHoverRoutePlatformCommands::releaseGun))
                                .then(Commands.literal("fire")
                                        .then(Commands.argument("platform", UuidArgument.uuid())
                                                .then(Commands.argument("target", Vec3Argument.vec3())
                                                        .executes(DnvHoverRoutePlatformCommands::fireGun)))))));
    }

    private static int create(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerLevel level = player.serverLevel();
        // The factory can return null, and that case is reported as no_space just like a blocked
        // placement.
        DnvHoverRoutePlatformEntity platform = DnvPlatformContent.HOVER_ROUTE_PLATFORM.get()
                .create(level);
        if (platform == null) {
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.no_space"));
            return 0;
        }
        // The position is set before reading the bounding box, because the box follows the
        // entity's position.
        platform.setPos(player.getX(), player.getY() + 4.0D, player.getZ());
        AABB bounds = platform.getBoundingBox();
        // The checks short-circuit in order: the bounds must be in loaded chunks, inside the build
        // height, inside the world border and free of collisions. addFreshEntity runs last, so the
        // entity joins the world only after every placement check has passed. If it is refused,
        // the same no_space message is sent.
        if (!loaded(level, bounds) || bounds.minY < level.getMinBuildHeight()
                || bounds.maxY > level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(bounds)
                || !level.noCollision(platform, bounds)
                || !level.addFreshEntity(platform)) {
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.no_space"));
            return 0;
        }
        // The owner is bound only after the entity is in the world, so a failed spawn leaves
        // nothing behind.
        platform.bindOwner(player.getUUID());
        // The created message carries the new UUID, which the other subcommands expect as their
        // platform argument.
        player.sendSystemMessage(Component.translatable(
                "message.doggiesnewvehicle.hover_route_platform.created", platform.getUUID()));
        return 1;
    }

    private static int bind(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        DnvHoverRoutePlatformEntity platform = platform(context, player);
        if (platform == null) {
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.unavailable"));
            return 0;
        }
        // An empty Optional and a result with accepted() false both produce the same bind_rejected
        // message.
        Optional<DnvTacticalRouteDrafts.BindResult> result =
                DnvHoverRoutePlatformServices.bind(player, platform);
        if (result.isEmpty() || !result.orElseThrow().accepted()) {
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.bind_rejected"));
            return 0;
        }
        player.sendSystemMessage(Component.translatable(
                "message.doggiesnewvehicle.hover_route_platform.bound"));
        return 1;
    }

    private static int start(CommandContext<CommandSourceStack> context, boolean loop)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        DnvHoverRoutePlatformEntity platform = platform(context, player);
        if (platform == null) {
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.unavailable"));
            return 0;
        }
        // The loop flag is true only for the loop subcommand, and the success message shows LOOP
        // or HOLD accordingly.
        DnvHoverRoutePlatformServices.StartResult result =
                DnvHoverRoutePlatformServices.start(player, platform, loop);
        // On rejection, the issue enum constant's name becomes the suffix of a translation key.
        // Renaming a constant therefore needs a matching language entry, or the player sees the
        // raw key.
        player.sendSystemMessage(result.accepted()
                ? Component.translatable("message.doggiesnewvehicle.hover_route_platform.started",
                loop ? "LOOP" : "HOLD")
                : Component.translatable(
                "message.doggiesnewvehicle.hover_route_platform.start_rejected",
                Component.translatable("message.doggiesnewvehicle." +
                        "hover_route_platform.start_issue." + result.issue().name())));
        return result.accepted() ? 1 : 0;
    }

    private static int board(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        DnvHoverRoutePlatformEntity platform = platform(context, player);
        if (platform == null) {
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.unavailable"));
            return 0;
        }
        // NONE means boarding succeeded, and any other constant is shown through the board_issue
        // key built from its name.
        DnvHoverPlatformCrew.BoardIssue issue = DnvHoverPlatformCrew.board(player, platform);
        player.sendSystemMessage(issue == DnvHoverPlatformCrew.BoardIssue.NONE
                ? Component.translatable("message.doggiesnewvehicle."
                + "hover_route_platform.boarded")
                : Component.translatable("message.doggiesnewvehicle."
                + "hover_route_platform.board_rejected", Component.translatable(
                "message.doggiesnewvehicle.hover_route_platform.board_issue." + issue.name())));
        return issue == DnvHoverPlatformCrew.BoardIssue.NONE ? 1 : 0;
    }

    private static int exit(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // Exit works from the player's current vehicle instead of a UUID, so it only applies while
        // the player is riding a hover route platform.
        if (!(player.getVehicle() instanceof DnvHoverRoutePlatformEntity)) {
            player.sendSystemMessage(Component.translatable("message.doggiesnewvehicle."
                    + "hover_route_platform.not_riding"));
            return 0;
        }
        // The crew helper can still refuse the dismount; that case is reported as exit_unsafe.
        boolean accepted = DnvHoverPlatformCrew.exit(player);
        player.sendSystemMessage(Component.translatable(accepted
                ? "message.doggiesnewvehicle.hover_route_platform.exited"
                : "message.doggiesnewvehicle.hover_route_platform.exit_unsafe"));
        return accepted ? 1 : 0;
    }

    private static int claimGun(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        DnvHoverRoutePlatformEntity platform = platform(context, player);
        if (platform == null) {
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.unavailable"));
            return 0;
        }
        DnvHoverPlatformWeapons.SessionIssue issue =
                DnvHoverPlatformWeapons.claim(player, platform);
        // The translation key is built from the issue name for success and failure alike, so NONE
        // also needs its own gun.claim entry.
        player.sendSystemMessage(Component.translatable(
                "message.doggiesnewvehicle.hover_route_platform.gun.claim." + issue.name()));
        return issue == DnvHoverPlatformWeapons.SessionIssue.NONE ? 1 : 0;
    }

    private static int releaseGun(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // Release needs no platform lookup because it acts on whatever gun session the player
        // currently holds.
        DnvHoverPlatformWeapons.SessionIssue issue = DnvHoverPlatformWeapons.release(player);
        player.sendSystemMessage(Component.translatable(
                "message.doggiesnewvehicle.hover_route_platform.gun.release." + issue.name()));
        return issue == DnvHoverPlatformWeapons.SessionIssue.NONE ? 1 : 0;
    }

    private static int fireGun(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        DnvHoverRoutePlatformEntity platform = platform(context, player);
        if (platform == null) {
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.unavailable"));
            return 0;
        }
        // The target is resolved against the command source, so relative coordinates such as ~ ~ ~
        // are measured from the player's position.
        Vec3 target = Vec3Argument.getVec3(context, "target");
        DnvHoverPlatformWeapons.ShotIssue issue =
                DnvHoverPlatformWeapons.fire(player, platform, target);
        player.sendSystemMessage(Component.translatable(
                "message.doggiesnewvehicle.hover_route_platform.gun.fire." + issue.name()));
        // Only a FIRED outcome counts as success; every other shot issue returns 0, though its
        // message is still sent.
        return issue == DnvHoverPlatformWeapons.ShotIssue.FIRED ? 1 : 0;
    }

    private static int stop(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        DnvHoverRoutePlatformEntity platform = platform(context, player);
        if (platform == null) {
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.unavailable"));
            return 0;
        }
        // The services decide whether the stop is allowed, and the boolean only selects between
        // the stopped and stop_rejected messages.
        boolean accepted = DnvHoverRoutePlatformServices.stop(player, platform);
        player.sendSystemMessage(Component.translatable(accepted
                ? "message.doggiesnewvehicle.hover_route_platform.stopped"
                : "message.doggiesnewvehicle.hover_route_platform.stop_rejected"));
        return accepted ? 1 : 0;
    }

    private static int land(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        DnvHoverRoutePlatformEntity platform = platform(context, player);
        if (platform == null) {
            player.sendSystemMessage(Component.translatable(
                    "message.doggiesnewvehicle.hover_route_platform.unavailable"));
            return 0;
        }
        // A true result shows the landing message, which announces the landing rather than
        // confirming it has finished.
        boolean accepted = DnvHoverRoutePlatformServices.land(player, platform);
        player.sendSystemMessage(Component.translatable(accepted
                ? "message.doggiesnewvehicle.hover_route_platform.landing"
                : "message.doggiesnewvehicle.hover_route_platform.land_rejected"));
        return accepted ? 1 : 0;
    }

    /**
     * Looks up the UUID only in the player's current level. An unknown UUID, an entity in another
     * dimension or one not loaded, or an entity of a different type all give null, which every
     * caller reports as unavailable.
     */
    private static DnvHoverRoutePlatformEntity platform(
            CommandContext<CommandSourceStack> context, ServerPlayer player) {
        java.util.UUID id = UuidArgument.getUuid(context, "platform");
        Entity entity = player.serverLevel().getEntity(id);
        return entity instanceof DnvHoverRoutePlatformEntity platform ? platform : null;
    }

    /**
     * Converts the box's block coordinates to chunk coordinates and requires every chunk the box
     * overlaps to be loaded. Shifting right by 4 divides by 16 and rounds toward negative
     * infinity, so for example -1 >> 4 is -1, the chunk west of zero.
     */
    private static boolean loaded(ServerLevel level, AABB bounds) {
        int minX = (int) Math.floor(bounds.minX) >> 4;
        // The tiny offset keeps a box ending exactly on a chunk edge from claiming the next chunk.
        // For example, maxX 32.0 gives floor(31.999999) = 31, and 31 >> 4 = 1, not 2.
        int maxX = (int) Math.floor(bounds.maxX - 1.0E-6D) >> 4;
        int minZ = (int) Math.floor(bounds.minZ) >> 4;
        int maxZ = (int) Math.floor(bounds.maxZ - 1.0E-6D) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // hasChunk reports only chunks that are currently loaded, so one missing chunk
                // fails the whole check and create refuses to spawn.
                if (!level.hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }
}
