/*
 * Turns a supplier of a player or entity into a payload consumer for DnvNeoChannel.send. The
 * supplier is read each time a payload is delivered, not when the consumer is built.
 */
package com.telrelin.doggiesnewvehicle.neoforge;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/** 网络分发目标工厂。*/
public final class DnvNeoTargets {
    private DnvNeoTargets() {}
    public static final Target<ServerPlayer> PLAYER = target -> payload -> PacketDistributor.sendToPlayer(target.get(), payload);
    /**
     * Delivers to the players tracking the supplied entity.
     */
    public static final Target<Entity> TRACKING_ENTITY =
            target -> payload -> PacketDistributor.sendToPlayersTrackingEntity(target.get(), payload);
    @FunctionalInterface public interface Target<T> { Consumer<CustomPacketPayload> with(Supplier<T> supplier); }
}
