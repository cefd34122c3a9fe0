/*
 * Registers the /dnv combat command tree for player sources and routes its subcommands to the crew
 * designation services. With no argument it lists nearby vehicles the player may operate. With a
 * vehicle UUID it resolves the entity, refreshes its crew attachment and checks permission, then
 * shows status, lists targets, or submits a designate or cancel request. Replies are translatable
 * messages, many carrying click-to-suggest follow-up commands prefixed with the vehicle UUID.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.core.DnvEntityDesignationSession;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class DnvCombatCommands {
    private DnvCombatCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The requires check hides and blocks the subtree for console and non-player sources; vehicle
     * UUID suggestions come from the same filtered list the bare command prints.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("dnv")
                .then(Commands.literal("combat")
                        .requires(source -> source.getEntity() instanceof ServerPlayer)
                        .executes(DnvCombatCommands::list)
                        .then(Commands.argument("vehicle", UuidArgument.uuid())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        available(context.getSource().getPlayerOrException()).stream()
                                                .map(vehicle -> vehicle.getUUID().toString()), builder))
                                .then(Commands.literal("status")
                                        .executes(context -> act(context, "status")))
                                .then(Commands.literal("targets")
                                        .executes(context -> act(context, "targets")))
                                .then(Commands.literal("cancel")
                                        .executes(context -> act(context, "cancel")))
                                .then(Commands.literal("designate")
                                        .then(Commands.argument("target", UuidArgument.uuid())
                                                .executes(context -> act(context, "designate")))))));
    }

    /**
     * A tracked vehicle qualifies only if its crew attachment has a managed state whose owner the
     * player may operate; results are sorted nearest first and capped at 64.
     */
    private static List<VehicleEntity> available(ServerPlayer player) {
        return DnvVehicleCrewServices.trackedVehicles(player.server).stream()
                .filter(vehicle -> DnvVehicleCrewCapability.find(vehicle)
                        .map(attachment -> attachment.managedState()
                                .filter(state -> DnvEntityDesignationServices.mayOperate(
                                        player, vehicle, state.ownerId())).isPresent())
                        .orElse(false))
                .sorted(Comparator.comparingDouble(player::distanceToSqr))
                .limit(64).toList();
    }

    private static int list(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // Tracked crew state is synchronized first, because available reads each attachment's
        // managed state.
        DnvVehicleCrewServices.synchronizeTracked(player.server);
        player.sendSystemMessage(message("help"));
        List<VehicleEntity> vehicles = available(player);
        for (VehicleEntity vehicle : vehicles) {
            player.sendSystemMessage(suggestion(message("vehicle", vehicle.getDisplayName(),
                    vehicle.getUUID()), prefix(vehicle) + "status"));
        }
        if (vehicles.isEmpty()) {
            player.sendSystemMessage(message("unavailable"));
        }
        // Returns the number of vehicles listed, so zero means nothing was available.
        return vehicles.size();
    }

    private static int act(CommandContext<CommandSourceStack> context, String action)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // The lookup searches only the player's current level. This and every later failure,
        // including an unloaded chunk, a missing attachment or lacking permission, send the same
        // unavailable message.
        Entity resolved = player.serverLevel().getEntity(UuidArgument.getUuid(context, "vehicle"));
        if (!(resolved instanceof VehicleEntity vehicle)
                || !player.serverLevel().hasChunkAt(vehicle.blockPosition())) {
            player.sendSystemMessage(message("unavailable"));
            return 0;
        }
        DnvVehicleCrewAttachment attachment = DnvVehicleCrewCapability.find(vehicle).orElse(null);
        if (attachment == null) {
            player.sendSystemMessage(message("unavailable"));
            return 0;
        }
        // Synchronizing against sbwCatalog before reading managed state means the permission check
        // sees the refreshed owner.
        attachment.synchronize(DnvVehicleCrewServices.sbwCatalog());
        Optional<DnvVehicleCrewAttachment.ManagedState> state = attachment.managedState();
        if (state.isEmpty() || !DnvEntityDesignationServices.mayOperate(player, vehicle, state.orElseThrow().ownerId())) {
            player.sendSystemMessage(message("unavailable"));
            return 0;
        }
        if ("targets".equals(action)) {
            return targets(player, vehicle, state.orElseThrow().ownerId());
        }
        if ("status".equals(action)) {
            showStatus(player, vehicle, DnvEntityDesignationServices.observe(vehicle, attachment));
            return 1;
        }
        // Designate and cancel both go through submit: designate passes the target argument, and
        // cancel passes an empty Optional. Acceptance selects a key such as "designate_accepted";
        // otherwise "rejected" is shown with the reason code.
        DnvEntityDesignationSession.Result result = DnvEntityDesignationServices.submit(
                player, vehicle, attachment,
                "designate".equals(action) ? Optional.of(UuidArgument.getUuid(context, "target"))
                        : Optional.empty());
        player.sendSystemMessage(message(result.accepted()
                ? action + "_accepted" : "rejected", code(result.reason())));
        player.sendSystemMessage(message("receipt", vehicle.getUUID(), result.operationId(),
                result.view().orders().revision()));
        showStatus(player, vehicle, result.view());
        return result.accepted() ? 1 : 0;
    }

    private static int targets(ServerPlayer player, VehicleEntity vehicle, UUID owner) {
        // Candidates are entities inside the vehicle's box inflated by 128 blocks that the combat
        // policy allows for this owner. boundedTopK receives an always-true filter, distance to
        // the vehicle, UUID and a limit of 32.
        List<Entity> targets = DnvTargetCandidateCache.boundedTopK(
                player.serverLevel().getEntities(vehicle, vehicle.getBoundingBox().inflate(128.0),
                        target -> DnvCombatPolicyRuntime.crewDesignationAllowed(vehicle, target, owner)),
                target -> true,
                vehicle::distanceToSqr, Entity::getUUID, 32);
        player.sendSystemMessage(message("targets", targets.size()));
        for (Entity target : targets) {
            player.sendSystemMessage(suggestion(message("target", target.getDisplayName(),
                    Math.round(Math.sqrt(vehicle.distanceToSqr(target)))),
                    prefix(vehicle) + "designate " + target.getUUID()));
        }
        return targets.size();
    }

    private static void showStatus(ServerPlayer player,
                                                   VehicleEntity vehicle,
                                                   DnvEntityDesignationSession.View view) {
        // A missing target shows as an em dash, and the identity line appears only when the view
        // has a binding.
        player.sendSystemMessage(message("status", vehicle.getDisplayName(), code(view.state().name()),
                view.targetId().map(UUID::toString).orElse("—")));
        player.sendSystemMessage(message("mission_required"));
        view.binding().ifPresent(binding -> player.sendSystemMessage(message("identity",
                binding.coreId(), binding.coreRevision(), view.orders().revision())));
        player.sendSystemMessage(suggestion(message("choose_target"), prefix(vehicle) + "targets"));
        player.sendSystemMessage(suggestion(message("cancel"), prefix(vehicle) + "cancel"));
    }

    /**
     * Styles a copy, so the shared label is untouched; clicking puts the command in the chat box
     * for the player to edit or send instead of running it.
     */
    static Component suggestion(Component label, String command) {
        return label.copy().withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, message("suggest"))));
    }

    private static String prefix(VehicleEntity vehicle) {
        return "/dnv combat " + vehicle.getUUID() + " ";
    }

    /**
     * Lower-casing with Locale.ROOT builds the key: "ABC_DEF" looks up ...combat.code.abc_def, and
     * the raw code is the fallback text when no translation exists.
     */
    private static Component code(String code) {
        return Component.translatableWithFallback("message.doggiesnewvehicle.combat.code."
                + code.toLowerCase(Locale.ROOT), code);
    }

    private static Component message(String suffix, Object... arguments) {
        return Component.translatable("message.doggiesnewvehicle.combat." + suffix, arguments);
    }
}
