// Stand-in for Superb Warfare's ammo-switch message: a client asks that its seat's gun in the ridden vehicle load another ammo type.
package com.atsuishio.superbwarfare.network.message.send;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VehicleAmmoSwitchMessage(int ammoType) implements CustomPacketPayload {
    public static final Type<VehicleAmmoSwitchMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("superbwarfare", "vehicle_ammo_switch"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VehicleAmmoSwitchMessage> STREAM_CODEC =
            StreamCodec.of((buffer, message) -> buffer.writeVarInt(message.ammoType), buffer -> new VehicleAmmoSwitchMessage(buffer.readVarInt()));

    @Override
    public Type<VehicleAmmoSwitchMessage> type() {
        return TYPE;
    }

    public void handler(IPayloadContext context) {
        Player player = context.player();
        if (player == null || !(player.getVehicle() instanceof VehicleEntity vehicle)) return;
        GunData gun = vehicle.getGunData(vehicle.getSeatIndex(player));
        if (gun != null) gun.changeAmmoConsumer(ammoType, vehicle.getAmmoSupplier());
    }
}
