// Stand-in for Superb Warfare's ArtilleryIndicatorFireMessage: a client's request to fire the artillery bound to its indicator.
package com.atsuishio.superbwarfare.network.message.send;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ArtilleryIndicatorFireMessage implements CustomPacketPayload {
    public static final Type<ArtilleryIndicatorFireMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("superbwarfare", "artillery_indicator_fire"));

    @Override
    public Type<ArtilleryIndicatorFireMessage> type() {
        return TYPE;
    }

    public void handler(IPayloadContext context) {
    }
}
