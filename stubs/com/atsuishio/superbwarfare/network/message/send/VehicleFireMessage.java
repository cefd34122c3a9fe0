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
    /** Each of target, position and weapon is written after a present flag. */
    public static final StreamCodec<RegistryFriendlyByteBuf, VehicleFireMessage> STREAM_CODEC = StreamCodec.of((buf, m) -> {
        buf.writeBoolean(m.targetUUID != null);
        if (m.targetUUID != null) buf.writeUUID(m.targetUUID);
        buf.writeBoolean(m.targetPos != null);
        if (m.targetPos != null) buf.writeDouble(m.targetPos.x).writeDouble(m.targetPos.y).writeDouble(m.targetPos.z);
        buf.writeBoolean(m.weaponName != null);
        if (m.weaponName != null) buf.writeUtf(m.weaponName);
        buf.writeVarInt(m.vehicleId);
    }, buf -> new VehicleFireMessage(buf.readBoolean() ? buf.readUUID() : null,
            buf.readBoolean() ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()) : null,
            buf.readBoolean() ? buf.readUtf() : null, buf.readVarInt()));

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
