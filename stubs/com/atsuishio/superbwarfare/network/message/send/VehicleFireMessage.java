// Stand-in for Superb Warfare's VehicleFireMessage: a client's fire request for the vehicle it rides.
package com.atsuishio.superbwarfare.network.message.send;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import java.util.UUID;

public record VehicleFireMessage(UUID targetUUID, Vec3 targetPos, String weaponName, int vehicleId)
        implements CustomPacketPayload {
    public static final Type<VehicleFireMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("superbwarfare", "vehicle_fire"));

    @Override
    public Type<VehicleFireMessage> type() {
        return TYPE;
    }

    public void handler(IPayloadContext context) {
        Player player = context.player();
        if (player == null || !(player.getVehicle() instanceof VehicleEntity vehicle) || vehicle.getId() != vehicleId) return;
        if (weaponName != null) vehicle.vehicleShoot(player, weaponName, targetUUID, targetPos);
        else vehicle.vehicleShoot(player, targetUUID, targetPos);
    }
}
