// Stand-in for Superb Warfare's ClientEventHandler: client gun/vehicle view state and client-side fire helpers.
package com.atsuishio.superbwarfare.event;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.SeekTool;
import java.util.Comparator;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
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

    /** Locks the seat gun's target: the non-friendly one nearest the view (within 10 degrees) in its seek range; none drops the lock. */
    public void vehicleWeaponSeeking(Player player) {
        if (!(player.getVehicle() instanceof VehicleEntity vehicle)) return;
        GunData gun = vehicle.getGunData(vehicle.getSeatIndex(player));
        double range = gun == null ? 0 : gun.get(GunProp.SEEK_WEAPON_INFO).getSeekRange();
        Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
        SeekTool.Builder query = new SeekTool.Builder(player).baseFilter().heightRange(range, range).notFriendly().withinAngle(eye, look, 10);
        Entity target = player.level().getEntities(vehicle, vehicle.getBoundingBox().inflate(range), e -> e.getRootVehicle() != vehicle
                        && !(e instanceof Projectile) && e.distanceTo(vehicle) <= range && query.test(e))
                .stream().min(Comparator.comparingDouble(e -> SeekTool.calculateAngle(eye, look, e))).orElse(null);
        if (target == null) {
            seekFailure(player);
        } else {
            lockingEntityVehicle = target;
            lockOnVehicle = true;
        }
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
