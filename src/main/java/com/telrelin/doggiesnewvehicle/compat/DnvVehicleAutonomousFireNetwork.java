/*
 * Registers a single play-to-client message and sends a FireVisual (vehicle entity id, weapon
 * name, fire index) to every client tracking a vehicle. Each client then replays that weapon's
 * fire animation and muzzle flash. initialize() must run before send(), or sends are silently
 * dropped; it is synchronized and registers only once. encode and decode must keep the same field
 * order. The FireVisual constructor validates data both when a message is built for sending and
 * when one is decoded, so malformed values throw instead of reaching the client handler.
 */
package com.telrelin.doggiesnewvehicle.compat;

import com.atsuishio.superbwarfare.client.animation.entity.VehicleAnimationInstance;
import com.atsuishio.superbwarfare.client.lighting.MuzzleFlashHelper;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.FormatTool;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoChannel;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoDist;
import com.telrelin.doggiesnewvehicle.neoforge.DnvNeoTargets;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Server-side broadcast of autonomous vehicle fire visuals to all clients tracking the vehicle. */
public final class DnvVehicleAutonomousFireNetwork {
    /**
     * Both accept predicates require the peer's protocol string to equal this one exactly.
     */
    private static final String PROTOCOL = "1";
    /**
     * Shared by record validation and the writeUtf/readUtf limits, so a name that passes
     * validation also fits the wire format.
     */
    private static final int MAX_WEAPON_NAME = 96;
    private static final DnvNeoChannel CHANNEL = DnvNeoChannel.create(
            ResourceLocation.fromNamespaceAndPath("doggiesnewvehicle", "vehicle_autonomous_fire"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    private static boolean initialized;

    private DnvVehicleAutonomousFireNetwork() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Message id 0 is the channel's only registration.
        CHANNEL.registerMessage(0, FireVisual.class, DnvVehicleAutonomousFireNetwork::encode,
                DnvVehicleAutonomousFireNetwork::decode, DnvVehicleAutonomousFireNetwork::handle,
                Optional.of(DnvNeoChannel.Direction.PLAY_TO_CLIENT));
        initialized = true;
    }

    /** Ignored before initialization and on the client. */
    public static void send(VehicleEntity vehicle, String weaponName, int fireIndex) {
        if (!initialized || vehicle.level().isClientSide()) {
            return;
        }
        // The vehicle itself is the tracking target, so only clients tracking it receive the
        // message.
        CHANNEL.send(DnvNeoTargets.TRACKING_ENTITY.with(() -> vehicle),
                new FireVisual(vehicle.getId(), weaponName, fireIndex));
    }

    private static void encode(FireVisual message, FriendlyByteBuf buffer) {
        buffer.writeVarInt(message.vehicleEntityId());
        buffer.writeUtf(message.weaponName(), MAX_WEAPON_NAME);
        buffer.writeVarInt(message.fireIndex());
    }

    private static FireVisual decode(FriendlyByteBuf buffer) {
        // Reads varint, string, varint, in the same order encode writes them. The record
        // constructor re-checks the decoded values.
        return new FireVisual(buffer.readVarInt(), buffer.readUtf(MAX_WEAPON_NAME), buffer.readVarInt());
    }

    private static void handle(FireVisual message, Supplier<DnvNeoChannel.Context> contextSupplier) {
        DnvNeoChannel.Context context = contextSupplier.get();
        // enqueueWork defers the handler to the main thread, and unsafeRunWhenOn runs it only on
        // the client distribution, where ClientHandler and Minecraft are available.
        context.enqueueWork(() -> DnvNeoDist.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandler.handle(message)));
    }

    record FireVisual(int vehicleEntityId, String weaponName, int fireIndex) {
        FireVisual {
            // Trims before checking, so " Cannon " is stored as "Cannon", while a name of only
            // whitespace becomes empty and is rejected.
            weaponName = Objects.requireNonNull(weaponName, "weaponName").trim();
            if (vehicleEntityId < 0 || weaponName.isEmpty() || weaponName.length() > MAX_WEAPON_NAME
                    || fireIndex < 0) {
                throw new IllegalArgumentException("invalid autonomous fire visual");
            }
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static final class ClientHandler {
        private static void handle(FireVisual message) {
            // Without a loaded client level there is nothing to animate.
            if (Minecraft.getInstance().level == null) {
                return;
            }
            Entity entity = Minecraft.getInstance().level.getEntity(message.vehicleEntityId());
            // The vehicle may not be loaded on this client yet, or it may be a wreck; either way
            // the visual is dropped.
            if (!(entity instanceof VehicleEntity vehicle) || vehicle.isWreck()) {
                return;
            }
            // An unknown weapon name skips both the animation and the flash.
            GunData gunData = vehicle.getGunData(message.weaponName());
            if (gunData == null) {
                return;
            }
            VehicleAnimationInstance<VehicleEntity> animation = vehicle.getAnimationInstance();
            if (animation != null) {
                // The animation key is the weapon name converted from camelCase to snake_case,
                // along with the fire index from the server.
                animation.fire(FormatTool.INSTANCE.camelToSnake(message.weaponName()), message.fireIndex());
            }
            Vec3 direction = vehicle.getShootVec(message.weaponName(), 1.0f);
            // A near-zero shoot vector, with length under 0.001, gives no usable cone direction,
            // so the flash is skipped while the animation still plays.
            if (direction.lengthSqr() > 1.0e-6) {
                MuzzleFlashHelper.spawnFlashCone(vehicle.getShootPos(message.weaponName(), 1.0f),
                        direction, MuzzleFlashHelper.calculateFromGunData(gunData));
            }
        }
    }
}
