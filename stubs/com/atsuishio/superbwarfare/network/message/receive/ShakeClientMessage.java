// Stand-in for Superb Warfare's ShakeClientMessage: camera shake sent to nearby players (no client camera here).
package com.atsuishio.superbwarfare.network.message.receive;

import net.minecraft.world.level.Level;

public class ShakeClientMessage {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public void sendToNearbyPlayers(Level level, double x, double y, double z, double radius, double duration,
                                        double intensity) {
        }
    }
}
