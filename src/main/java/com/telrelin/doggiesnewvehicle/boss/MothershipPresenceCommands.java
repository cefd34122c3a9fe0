/*
 * Registers operator commands (permission level 2) to inspect and recover the mothership lease of
 * the command source's level. "presence" reconciles the lease and then reports the owner and
 * chunk. "forget <owner> confirm_missing" calls forgetConfirmedAbsent and reports either cleared
 * or refused.
 */
package com.telrelin.doggiesnewvehicle.boss;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Operator inspection and recovery for the single mothership-presence lease. */
@EventBusSubscriber(modid = "doggiesnewvehicle")
public final class MothershipPresenceCommands {
    private MothershipPresenceCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The command tree is dnv → mothership (permission check) → presence, or → forget → owner
        // UUID → confirm_missing.
        event.getDispatcher().register(Commands.literal("dnv")
                .then(Commands.literal("mothership").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("presence").executes(context -> {
                            CommandSourceStack source = context.getSource();
                            MothershipPresence presence = MothershipPresence.get(source.getLevel());
                            // Reconciling first may start or finish the missing-owner countdown,
                            // so any release that is due shows in the report.
                            presence.reconcile(source.getLevel());
                            UUID owner = presence.owner();
                            Long chunk = presence.ownerChunk();
                            // A missing owner prints a dash, and an unknown chunk prints the
                            // translated unknown text. The values are read before the lambda so it
                            // captures fixed locals.
                            source.sendSuccess(() -> Component.translatable(
                                    "message.doggiesnewvehicle.mothership_presence.status",
                                    owner == null ? "—" : owner.toString(),
                                    chunk == null ? Component.translatable(
                                            "message.doggiesnewvehicle.mothership_presence.unknown")
                                            : new ChunkPos(chunk).toString()), false);
                            // Reports one success to the dispatcher.
                            return 1;
                        }))
                        .then(Commands.literal("forget").then(Commands.argument("owner", UuidArgument.uuid())
                                .then(Commands.literal("confirm_missing").executes(context -> {
                                    CommandSourceStack source = context.getSource();
                                    UUID owner = UuidArgument.getUuid(context, "owner");
                                    boolean released = MothershipPresence.get(source.getLevel())
                                            .forgetConfirmedAbsent(source.getLevel(), owner);
                                    if (released) {
                                        // true also broadcasts the clearing to other operators.
                                        source.sendSuccess(() -> Component.translatable(
                                                "message.doggiesnewvehicle.mothership_presence.cleared"), true);
                                    } else {
                                        source.sendFailure(Component.translatable(
                                                "message.doggiesnewvehicle.mothership_presence.refused"));
                                    }
                                    // 0 signals the refused case to the dispatcher.
                                    return released ? 1 : 0;
                                }))))));
    }
}
