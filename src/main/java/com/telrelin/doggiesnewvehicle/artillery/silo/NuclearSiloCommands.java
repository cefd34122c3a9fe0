/*
 * Registers /dnv nuclear ready for creative players who are not spectators. The command looks up
 * the level's recorded facility and asks that silo to complete creative preparation. It returns 1
 * on success; otherwise it sends a translated failure message and returns 0.
 */
package com.telrelin.doggiesnewvehicle.artillery.silo;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class NuclearSiloCommands {
    private NuclearSiloCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Delegates to the overload so the tree can also be registered on any dispatcher directly.
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("dnv")
                .then(Commands.literal("nuclear")
                        .requires(NuclearSiloCommands::creativeSource)
                        .then(Commands.literal("ready").executes(NuclearSiloCommands::ready))));
    }

    private static boolean creativeSource(CommandSourceStack source) {
        // Console and command-block sources fail, because their entity is not a ServerPlayer.
        return source.getEntity() instanceof ServerPlayer player
                && player.isCreative() && !player.isSpectator();
    }

    private static int ready(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerLevel world = player.serverLevel();
        UUID id = NuclearSiloStore.get(world).facility();
        // Fails when no facility id is stored, the entity is not loaded in this level, it is not a
        // NuclearSiloEntity, or the silo refuses preparation.
        if (id != null && world.getEntity(id) instanceof NuclearSiloEntity silo
                && silo.completeCreativePreparation(player)) return 1;
        context.getSource().sendFailure(Component.translatable(
                "message.doggiesnewvehicle.nuclear.creative_rejected"));
        return 0;
    }
}
