// Stand-in for Superb Warfare's MinecraftUtil: packet sending helpers.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MinecraftUtil {
    private MinecraftUtil() {
    }

    public static void sendPacketToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /** Client-bound broadcast; there are no remote clients in this host, so nothing is sent. */
    public static void sendPacketToAll(CustomPacketPayload payload) {
    }
}
