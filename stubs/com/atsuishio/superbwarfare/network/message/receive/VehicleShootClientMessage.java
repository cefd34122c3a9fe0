// Stand-in for Superb Warfare's VehicleShootClientMessage: tells clients a vehicle weapon fired.
package com.atsuishio.superbwarfare.network.message.receive;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import java.util.UUID;

public record VehicleShootClientMessage(UUID shooterUUID, UUID vehicleUUID, int fireIndex, String weaponName)
        implements CustomPacketPayload {
    public static final Type<VehicleShootClientMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("superbwarfare", "vehicle_shoot_client"));

    @Override
    public Type<VehicleShootClientMessage> type() {
        return TYPE;
    }
}
