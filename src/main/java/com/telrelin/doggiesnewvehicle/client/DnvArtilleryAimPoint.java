/*
 * Predicts where the current seat's weapon will land by simulating the projectile tick by tick and
 * ray-testing blocks along each step. Only vehicles in the two allowed namespaces are handled; the
 * Blizzard defers to its own aim point for the ColdBeam gun, and other vehicles must fire one of
 * three listed projectiles. The simulation is limited by projectile life, 64 ticks, 512 blocks and
 * the distance to the incoming point, and returns null whenever inputs or terrain data make the
 * prediction unreliable.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.atsuishio.superbwarfare.client.overlay.RenderContext;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.telrelin.doggiesnewvehicle.armored.DnvBlizzardEntity;

import java.util.Set;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Predicts the impact point of the current vehicle weapon; returns null for unsupported vehicles or weapons.
 */
public final class DnvArtilleryAimPoint {
    private DnvArtilleryAimPoint() {
    }

    public static Vec3 point(RenderContext context, Vec3 original) {
        LocalPlayer player = context.getPlayer();

        if (!(player.getVehicle() instanceof VehicleEntity vehicle)) {
            return null;
        }
        String vehicleNamespace = EntityType.getKey(vehicle.getType()).getNamespace();
        if (!vehicleNamespace.equals("doggievehicle") && !vehicleNamespace.equals("doggiesnewvehicle")) {
            return null;
        }

        // The gun is looked up by the player's seat, so each seat gets its own weapon's
        // prediction.
        GunData gun = vehicle.getGunData(vehicle.getSeatIndex(player));
        if (gun == null) {
            return null;
        }
        if (vehicle instanceof DnvBlizzardEntity tank) {
            return "ColdBeam".equals(vehicle.getGunName(vehicle.getSeatIndex(player)))
                    ? tank.primaryAimPoint(context.getPartialTick()) : null;
        }
        String projectile = gun.get(GunProp.PROJECTILE).getItemId();
        if (!Set.of(
                "superbwarfare:cannon_shell",
                "superbwarfare:small_cannon_shell",
                "doggievehicle:storm_bullet"
        ).contains(projectile)) {
            return null;
        }

        Vec3 position = vehicle.getShootPos(player, context.getPartialTick());
        Vec3 direction = vehicle.getShootVec(player, context.getPartialTick());
        double velocity = gun.get(GunProp.VELOCITY).doubleValue();
        double gravity = gun.get(GunProp.GRAVITY).doubleValue();
        int life = gun.get(GunProp.PROJECTILE_LIFE).intValue();
        // Bounds reject non-finite or extreme values: speed must be in (0, 128], gravity in [0,
        // 4], and life at least one tick.
        if (!Double.isFinite(velocity) || velocity <= 0 || velocity > 128 || !Double.isFinite(gravity)
                || gravity < 0 || gravity > 4 || life < 1) {
            return null;
        }

        int maximumTicks = Math.min(64, life);
        // Reach is the smallest of 512, the distance to the incoming point and what the shot
        // covers in its ticks; at velocity 20, life 100 and a point 100 blocks away, the 64-tick
        // limit gives 1280, so reach is 100 and distance becomes 5 ticks.
        double reach = Math.min(512.0, Math.min(position.distanceTo(original), velocity * maximumTicks));
        if (reach < 0.1 || direction.lengthSqr() < 1.0e-10) {
            return null;
        }
        double distance = reach / velocity;
        Vec3 velocityVector = direction.normalize().scale(velocity);

        for (int index = 0; index < maximumTicks && distance > 1.0e-8; index++) {
            // Steps are whole ticks except the last, so 5.5 ticks simulates five full steps and
            // then a half step.
            double step = Math.min(1.0, distance);
            Vec3 next = position.add(velocityVector.scale(step));
            // Stops with null if either end of the step lies in an unloaded chunk, since clipping
            // there would miss blocks.
            if (!vehicle.level().hasChunksAt(BlockPos.containing(position), BlockPos.containing(next))) {
                return null;
            }
            BlockHitResult result = vehicle.level().clip(new ClipContext(
                    position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle));
            if (result.getType() != HitResult.Type.MISS) {
                // The first block collider hit is the predicted impact; fluids are ignored.
                return result.getLocation();
            }
            position = next;
            distance -= step;
            // Gravity is subtracted from vertical speed once per step, including a final partial
            // step.
            velocityVector = velocityVector.add(0, -gravity, 0);
        }
        // With no hit, the end of the simulated path is returned, at reach time or after the tick
        // limit.
        return position;
    }
}
