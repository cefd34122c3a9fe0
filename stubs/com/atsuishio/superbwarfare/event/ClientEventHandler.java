// Stand-in for Superb Warfare's ClientEventHandler: client gun/vehicle view state and client-side fire helpers.
package com.atsuishio.superbwarfare.event;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.AnimationProcessor;

public class ClientEventHandler {
    public static boolean zoomVehicle;
    public static boolean zoom;
    public static double zoomPos;
    public static double drawTime;
    public static boolean isEditing;
    public static Entity lockingEntityVehicle;
    public static boolean lockOnVehicle;

    public void vehicleWeaponSeeking(Player player) {
    }

    public void seekFailure(Player player) {
        lockingEntityVehicle = null;
        lockOnVehicle = false;
    }

    public void clientShootVehicle(Player player, VehicleEntity vehicle, GunData data) {
        playVehicleClientSounds(player, vehicle);
    }

    public void playVehicleClientSounds(Player player, VehicleEntity vehicle) {
    }

    public static void gunRootMove(AnimationProcessor<?> processor, float x, float y, float z, boolean hasBipod) {
    }

    public static void handleShootAnimation(GeoBone bone, float a, float b, float c, float d, float e, float f, float g,
                                            float h) {
    }

    public static void handleReloadShake(double x, double y, double z) {
    }
}
