// Stand-in for Superb Warfare's ArtilleryIndicatorFireMessage: a client's request to fire the artillery bound to its indicator.
package com.atsuishio.superbwarfare.network.message.send;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ArtilleryIndicatorFireMessage implements CustomPacketPayload {
    public static final Type<ArtilleryIndicatorFireMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("superbwarfare", "artillery_indicator_fire"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ArtilleryIndicatorFireMessage> STREAM_CODEC =
            StreamCodec.of((buffer, message) -> { }, buffer -> new ArtilleryIndicatorFireMessage());

    @Override
    public Type<ArtilleryIndicatorFireMessage> type() {
        return TYPE;
    }

    /**
     * The handler does nothing in this stub, unlike Superb Warfare, where it fires the sender's
     * bound artillery.
     */
    public void handler(IPayloadContext context) {
    }
}
