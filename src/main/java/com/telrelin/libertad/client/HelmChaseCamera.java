/*
 * Pulls the helm's third-person chase camera in so it stops at a water surface instead of sinking
 * below it. Only water counts, because the clip context reports an empty shape for every block.
 * The public entry point applies only to the local player in seat 0 using the rear third-person
 * view while looking upward, and in any other case it returns the offset untouched.
 */
package com.telrelin.libertad.client;

import com.telrelin.libertad.ship.LibertadEntity;

import java.util.function.BiFunction;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class HelmChaseCamera {
    private HelmChaseCamera() {}

    public static Vec3 limit(LibertadEntity ship, Vec3 offset) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        // Looking upward pushes the camera down behind the focus point, which is the only
        // direction that can reach water; a non-positive backward distance has nothing to shorten.
        if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK || mc.player == null
                || camera.getEntity() != mc.player || mc.player.getVehicle() != ship
                || ship.getSeatIndex(mc.player) != 0 || offset.x <= 0.0
                || camera.getLookVector().y() <= 0.0F) return offset;
        return clip(camera, offset, (focus, desired) -> {
            // Overriding getBlockShape to empty makes solid blocks transparent to the ray, leaving
            // only the water fluid as a possible hit.
            BlockHitResult hit = ship.level().clip(new ClipContext(
                    focus, desired, ClipContext.Block.VISUAL, ClipContext.Fluid.WATER, ship) {
                @Override public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
                    return Shapes.empty();
                }
            });
            // Returning the exact desired point on a miss lets clip detect "no hit" by equality.
            return hit.getType() == HitResult.Type.MISS ? desired : hit.getLocation();
        });
    }

    /**
     * The focus is the camera position moved by offset.y along up, offset.z along left and down
     * 0.35; the requested point lies offset.x behind it along the look vector. If water is hit,
     * only x shrinks to the hit distance, for example x 10 with water 4 blocks away gives x 4, and
     * y and z are kept.
     */
    static Vec3 clip(Camera camera, Vec3 offset, BiFunction<Vec3, Vec3, Vec3> waterHit) {
        Vec3 look = new Vec3(camera.getLookVector());
        Vec3 focus = camera.getPosition()
                .add(new Vec3(camera.getUpVector()).scale(offset.y))
                .add(new Vec3(camera.getLeftVector()).scale(offset.z))
                .add(0.0, -0.35, 0.0);
        Vec3 requested = focus.subtract(look.scale(offset.x));
        Vec3 water = waterHit.apply(focus, requested);
        return water.equals(requested) ? offset
                : new Vec3(Math.min(offset.x, focus.distanceTo(water)), offset.y, offset.z);
    }
}
