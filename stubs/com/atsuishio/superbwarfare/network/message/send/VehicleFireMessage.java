// Stand-in for Superb Warfare's VehicleFireMessage: a client's fire request for the vehicle it rides.
package com.atsuishio.superbwarfare.network.message.send;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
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
    // Target, point and weapon may be absent: each is preceded by a presence flag (an empty name for the weapon).
    public static final StreamCodec<RegistryFriendlyByteBuf, VehicleFireMessage> STREAM_CODEC = StreamCodec.of((buffer, message) -> {
        buffer.writeBoolean(message.targetUUID != null);
        if (message.targetUUID != null) buffer.writeUUID(message.targetUUID);
        buffer.writeBoolean(message.targetPos != null);
        if (message.targetPos != null) buffer.writeDouble(message.targetPos.x).writeDouble(message.targetPos.y).writeDouble(message.targetPos.z);
        buffer.writeUtf(message.weaponName == null ? "" : message.weaponName);
        buffer.writeVarInt(message.vehicleId);
    }, buffer -> new VehicleFireMessage(buffer.readBoolean() ? buffer.readUUID() : null,
            buffer.readBoolean() ? new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()) : null,
            buffer.readUtf(), buffer.readVarInt()));

    public VehicleFireMessage {
        weaponName = weaponName == null || weaponName.isEmpty() ? null : weaponName;
    }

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
