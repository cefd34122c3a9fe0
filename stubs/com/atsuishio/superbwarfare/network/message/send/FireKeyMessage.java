// Stand-in for Superb Warfare's FireKeyMessage: fire key press (0) or release (1) from a client.
package com.atsuishio.superbwarfare.network.message.send;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class FireKeyMessage implements CustomPacketPayload {
    public static final Type<FireKeyMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("superbwarfare", "fire_key"));

    private final int type;

    public FireKeyMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public Type<FireKeyMessage> type() {
        return TYPE;
    }

    public void handler(IPayloadContext context) {
        Player player = context.player();
        if (player != null && player.getVehicle() instanceof VehicleEntity vehicle && vehicle.getSeatIndex(player) == 0) {
            vehicle.setFireInputDown(type == 0);
        }
    }
}
