// Stand-in for Superb Warfare's FireKeyMessage: fire key press (0) or release (1) from a client, for the vehicle or the held gun.
package com.atsuishio.superbwarfare.network.message.send;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.item.gun.GunItem;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class FireKeyMessage implements CustomPacketPayload {
    public static final Type<FireKeyMessage> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("superbwarfare", "fire_key"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FireKeyMessage> STREAM_CODEC =
            StreamCodec.of((buffer, message) -> buffer.writeVarInt(message.type), buffer -> new FireKeyMessage(buffer.readVarInt()));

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
        } else if (player != null && player.getVehicle() == null && type == 0 && player.level() instanceof ServerLevel level
                && player.getMainHandItem().getItem() instanceof GunItem gun) {
            // On foot a press fires the held gun from the eyes along the view.
            gun.shootBullet(new ShootParameters(player, player, level, player.getEyePosition(), player.getLookAngle(),
                    GunData.from(player.getMainHandItem()), 0, false, null, null));
        }
    }
}
