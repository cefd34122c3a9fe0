/*
 * Registers the player-only `/dnv rws` command tree and hands each branch to
 * DnvRemoteWeaponServices, turning the returned reasons and results into translatable chat
 * messages. Link changes take two steps: `prepare` builds a draft and offers a click-to-suggest
 * `confirm <operation>` command, and `confirm` applies that draft by its operation id. The class
 * also subscribes to server and player events. After each server tick, pending drafts are expired
 * and sessions are ticked. Server stop clears both stores, and a player's logout, dimension change
 * or death clears that player's entries.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.telrelin.doggiesnewvehicle.core.DnvRemoteWeaponLinks;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvRemoteWeaponCommands {
    private DnvRemoteWeaponCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Builds `/dnv rws` (help text), `/dnv rws <position> create|status`, `/dnv rws <position>
     * prepare <action> [target]` and `/dnv rws confirm <operation>`; the player requirement sits
     * on the rws node, so it covers every child.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var position = Commands.argument("position", BlockPosArgument.blockPos())
            .then(Commands.literal("create").executes(DnvRemoteWeaponCommands::create))
            .then(Commands.literal("status").executes(DnvRemoteWeaponCommands::status));
        var prepare = Commands.literal("prepare");
        // One literal per Action constant, named by its lowercase name, so adding a constant adds
        // a subcommand; only LINK and REPLACE take a target UUID, and prepare must use the same
        // test, or reading "target" on the other branches would throw.
        for (DnvRemoteWeaponLinks.Action action : DnvRemoteWeaponLinks.Action.values()) {
            var branch = Commands.literal(action.name().toLowerCase(Locale.ROOT));
            if (action == DnvRemoteWeaponLinks.Action.LINK || action == DnvRemoteWeaponLinks.Action.REPLACE) {
                branch.then(Commands.argument("target", UuidArgument.uuid())
                    .executes(context -> prepare(context, action)));
            } else {
                branch.executes(context -> prepare(context, action));
            }
            prepare.then(branch);
        }
        position.then(prepare);
        dispatcher.register(Commands.literal("dnv")
            .then(Commands.literal("rws")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .executes(context -> {
                    context.getSource().sendSuccess(
                        () -> Component.translatable("message.doggiesnewvehicle.rws.help"),
                        false
                    );
                    return 1;
                })
                .then(position)
                .then(Commands.literal("confirm")
                    .then(Commands.argument("operation", UuidArgument.uuid())
                        .executes(DnvRemoteWeaponCommands::confirm)))));
    }

    /**
     * Prints the create reason and then the station status, even when creation failed, so the
     * player sees either the station or the unavailable message; only Reason.NONE counts as
     * success (1).
     */
    private static int create(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        DnvRemoteWeaponLinks.Reason reason = DnvRemoteWeaponServices.create(player, position(context));
        player.sendSystemMessage(Component.translatable(
            "message.doggiesnewvehicle.rws.created",
            reason(reason)
        ));
        status(context);
        return reason == DnvRemoteWeaponLinks.Reason.NONE ? 1 : 0;
    }

    private static int status(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        return status(player, position(context));
    }

    /**
     * Shows the station id, stored revision, a status reason evaluated against the player's
     * current level, and the target as "type / id" or the shared none text; returns 0 when no
     * station of this player is found at pos.
     */
    private static int status(ServerPlayer player, BlockPos pos) {
        Optional<DnvRemoteWeaponLinks.Station> station =
            DnvRemoteWeaponServices.station(player, pos);
        if (station.isEmpty()) {
            player.sendSystemMessage(Component.translatable(
                "message.doggiesnewvehicle.rws.unavailable"
            ));
            return 0;
        }
        DnvRemoteWeaponLinks.Station value = station.get();
        player.sendSystemMessage(Component.translatable(
            "message.doggiesnewvehicle.rws.status",
            value.id().toString(),
            value.revision(),
            reason(DnvRemoteWeaponServices.status(player.serverLevel(), value)),
            value.target()
                .map(target -> Component.literal(target.type() + " / " + target.id()))
                .orElseGet(DnvRemoteWeaponCommands::none)
        ));
        return 1;
    }

    /**
     * Fallback entry when the management screen cannot open at pos: reports the station's status,
     * or that no station of this player is available there.
     */
    static void stationEntry(ServerPlayer player, BlockPos pos) {
        status(player, pos);
    }

    private static int prepare(CommandContext<CommandSourceStack> context,
                               DnvRemoteWeaponLinks.Action action)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // Actions other than LINK and REPLACE have no target argument, so null is passed to the
        // services.
        UUID target = action == DnvRemoteWeaponLinks.Action.LINK
            || action == DnvRemoteWeaponLinks.Action.REPLACE
            ? UuidArgument.getUuid(context, "target") : null;
        DnvRemoteWeaponServices.Preparation result =
            DnvRemoteWeaponServices.prepare(player, position(context), action, target);
        // An empty draft means preparation was refused; nothing is offered for confirmation and
        // the result's reason is shown instead.
        if (result.draft().isEmpty()) {
            player.sendSystemMessage(Component.translatable(
                "message.doggiesnewvehicle.rws.prepare_failed",
                reason(result.reason())
            ));
            return 0;
        }
        DnvRemoteWeaponServices.Draft draft = result.draft().get();
        preview(player, draft);
        // SUGGEST_COMMAND only fills the chat box with the confirm command, so the player must
        // still send it for anything to change.
        player.sendSystemMessage(Component.translatable(
            "message.doggiesnewvehicle.rws.confirm_button"
        ).withStyle(style -> style.withClickEvent(new ClickEvent(
            ClickEvent.Action.SUGGEST_COMMAND,
            "/dnv rws confirm " + draft.request().operation()
        ))));
        return 1;
    }

    /**
     * The action label key uses the uppercase enum name (for example action.LINK), unlike the
     * lowercase command literal; the position is decoded from the station's packed long, and the
     * current and requested target ids are shown side by side, each falling back to the none text.
     */
    static void preview(ServerPlayer player, DnvRemoteWeaponServices.Draft draft) {
        player.sendSystemMessage(Component.translatable(
            "message.doggiesnewvehicle.rws.preview",
            Component.translatable("message.doggiesnewvehicle.rws.action."
                + draft.request().action().name()),
            BlockPos.of(draft.station().position()).toShortString(),
            draft.station().target()
                .map(value -> Component.literal(value.id().toString()))
                .orElseGet(DnvRemoteWeaponCommands::none),
            draft.request().target()
                .map(value -> Component.literal(value.id().toString()))
                .orElseGet(DnvRemoteWeaponCommands::none)
        ));
    }

    private static int confirm(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        DnvRemoteWeaponLinks.Result result =
            DnvRemoteWeaponServices.confirm(player, UuidArgument.getUuid(context, "operation"));
        return confirmReply(player, result);
    }

    /**
     * Reports acceptance, reason, operation id and resulting revision, adding a marker when the
     * result was a replay of an earlier operation; the return is 1 whenever the result is
     * accepted, replayed or not.
     */
    static int confirmReply(ServerPlayer player, DnvRemoteWeaponLinks.Result result) {
        player.sendSystemMessage(Component.translatable(
            "message.doggiesnewvehicle.rws.result",
            Component.translatable("message.doggiesnewvehicle.rws."
                + (result.accepted() ? "accepted" : "rejected")),
            reason(result.reason()),
            result.operation().toString(),
            result.revision(),
            result.replayed()
                ? Component.translatable("message.doggiesnewvehicle.rws.replayed")
                : Component.empty()
        ));
        return result.accepted() ? 1 : 0;
    }

    /**
     * Reason keys live under remote_station rather than rws, one per enum name, e.g. Reason.NONE
     * maps to "message.doggiesnewvehicle.remote_station.reason.NONE".
     */
    private static Component reason(DnvRemoteWeaponLinks.Reason value) {
        return Component.translatable(
            "message.doggiesnewvehicle.remote_station.reason." + value.name()
        );
    }

    private static Component none() {
        return Component.translatable("message.doggiesnewvehicle.rws.none");
    }

    private static BlockPos position(CommandContext<CommandSourceStack> context) {
        return BlockPosArgument.getBlockPos(context, "position");
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        DnvRemoteWeaponServices.clear(event.getServer());
        DnvRemoteWeaponSessions.clear(event.getServer());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        DnvRemoteWeaponServices.expire(event.getServer());
        DnvRemoteWeaponSessions.tick(event.getServer());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayer(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayer(player);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // LivingDeathEvent fires for every living entity; the check limits clearing to players.
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayer(player);
        }
    }

    /**
     * Drops the player's pending drafts, then clears the player's sessions, passing
     * ACTOR_UNAVAILABLE as the reason.
     */
    private static void clearPlayer(ServerPlayer player) {
        DnvRemoteWeaponServices.clearPlayer(player.server, player.getUUID());
        DnvRemoteWeaponSessions.clearPlayer(player.server, player.getUUID(), "ACTOR_UNAVAILABLE");
    }
}
