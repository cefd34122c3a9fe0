/*
 * Drives the client camera for crew of M1 and Apocalypse vehicles. A client tick handler forces
 * first person while the player is a remote M1 operator, and restores the saved camera type when
 * they leave or the level changes. afterSetup first tries a first-person eye point on the mounted
 * vehicle's sight. Otherwise, for remote crew in a third-person view, it orbits the camera around
 * the turret. Both paths pull the camera back from blocks with a ray clip and write the result
 * through the BlizzardCameraAccess accessor.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.telrelin.doggiesnewvehicle.armored.ApocalypseRig;
import com.telrelin.doggiesnewvehicle.armored.DnvApocalypseEntity;
import com.telrelin.doggiesnewvehicle.client.mixin.BlizzardCameraAccess;
import com.telrelin.doggiesnewvehicle.entity.DnvM1YunlongEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "doggiesnewvehicle", value = Dist.CLIENT)
public final class DnvM1RemoteCrewView {
    /**
     * Camera type to restore; it is non-null exactly while the first-person override is active,
     * together with the level it was saved in.
     */
    private static CameraType previous;
    private static ClientLevel level;

    private DnvM1RemoteCrewView() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var client = Minecraft.getInstance();
        boolean occupied = DnvM1ClientBridge.isRemoteCrew(client.player);
        // Restoring first means a level change while still crewing restores the type, then the
        // next block saves it again and forces first person.
        if (previous != null && (!occupied || level != client.level)) {
            client.options.setCameraType(previous);
            previous = null;
            level = null;
        }
        // Saving only while previous is null keeps later ticks from overwriting the user's choice
        // with the forced FIRST_PERSON.
        if (occupied && previous == null) {
            previous = client.options.getCameraType();
            level = client.level;
            client.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }

    public static void afterSetup(Camera camera, float partialTick) {
        var client = Minecraft.getInstance();
        // When the mounted first-person eye point applies, the remote orbit camera is skipped.
        if (mountedFirstPerson(client, camera, partialTick)) {
            return;
        }
        // Past this check the player is remote crew who has switched to a third-person view.
        if (!DnvM1ClientBridge.isRemoteCrew(client.player) || camera.getEntity() != client.player
                || client.level == null || client.options.getCameraType().isFirstPerson()) {
            return;
        }

        // For the front view, yaw gains 180 and pitch is negated, so the camera looks back at the
        // turret from in front.
        boolean front = client.options.getCameraType() == CameraType.THIRD_PERSON_FRONT;
        float yaw = client.player.getViewYRot(partialTick) + (front ? 180 : 0);
        float pitch = client.player.getViewXRot(partialTick) * (front ? -1 : 1);
        var rig = DnvM1ClientBridge.thirdPerson(client.player.getVehicle(), partialTick);
        Vec3 anchor = rig.position();
        Vec3 desired = thirdPersonPosition(anchor, yaw, pitch, rig.distance());
        // Clips from the anchor toward the camera spot against block colliders, ignoring fluids.
        var hit = client.level.clip(new ClipContext(anchor, desired,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
        if (hit.getType() != HitResult.Type.MISS) {
            // Back away from the solid block along the view direction.
            Vec3 delta = desired.subtract(anchor).normalize();
            desired = hit.getLocation().subtract(delta.scale(0.15));
        }
        var access = (BlizzardCameraAccess) camera;
        access.dnv$blizzardPosition(desired.x, desired.y, desired.z);
        access.dnv$blizzardRotation(yaw, pitch);
    }

    private static boolean mountedFirstPerson(Minecraft client, Camera camera, float partial) {
        var player = client.player;
        if (player == null || client.level == null || camera.getEntity() != player
                || !client.options.getCameraType().isFirstPerson()) {
            return false;
        }
        Vec3 desired;
        var vehicle = player.getVehicle();
        if (vehicle instanceof DnvM1YunlongEntity gun && gun.profile().seats > 0) {
            var profile = gun.profile();
            int seat = gun.getSeatIndex(player);
            // An out-of-range seat falls back to the unmodified camera.
            if (seat < 0 || seat >= profile.seats) {
                return false;
            }
            desired = gun.getPosition(partial).add(profile.posed(profile.clearAdsPosition(),
                    gun.getVisualAimYaw(partial), gun.getVisualAimElevation(partial)));
            // Seat 0 of a bofors_ model, while zoomed, looks along the shot vector. Yaw is
            // atan2(-x, z) and pitch is -asin(y) in degrees: direction (-1, 0, 0) gives yaw 90 and
            // pitch 0. The clamp keeps asin defined when rounding pushes y past ±1.
            if (seat == 0 && profile.model.startsWith("bofors_")
                    && ClientEventHandler.zoomVehicle) {
                var direction = gun.getShootVec(player, partial).normalize();
                ((BlizzardCameraAccess) camera).dnv$blizzardRotation(
                        (float) Math.toDegrees(Math.atan2(-direction.x, direction.z)),
                        (float) -Math.toDegrees(Math.asin(Mth.clamp(direction.y, -1, 1))));
            }
        } else if (vehicle instanceof DnvApocalypseEntity tank && tank.getSeatIndex(player) == 0) {
            // The driver of the Apocalypse sits at the forward camera anchor carried through the
            // turret group's transform.
            desired = ApocalypseRig.transformPoint(tank.groupTransform("Turret", partial),
                    ApocalypseRig.INSTANCE.forwardCameraAnchor());
        } else {
            return false;
        }
        Vec3 origin = player.getEyePosition(partial);
        var eye = origin;
        // Clips only when both chunks are loaded; otherwise the eye stays at the player's own eye
        // position.
        if (client.level.hasChunksAt(BlockPos.containing(origin), BlockPos.containing(desired))) {
            var hit = client.level.clip(new ClipContext(origin, desired,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            eye = hit.getType() == HitResult.Type.MISS ? desired
                    : stopBeforeWall(origin, desired, hit.getLocation());
        }
        ((BlizzardCameraAccess) camera).dnv$blizzardPosition(eye.x, eye.y, eye.z);
        return true;
    }

    /**
     * Projects the hit onto the ray and stops 0.15 short of it, never behind the origin. With
     * origin at z 0, desired at z 2 and a hit at z 1, the eye lands at z 0.85; a hit at z 0.1
     * gives z 0.
     */
    static Vec3 stopBeforeWall(Vec3 origin, Vec3 desired, Vec3 hit) {
        var direction = desired.subtract(origin).normalize();
        return origin.add(direction.scale(Math.max(0, hit.subtract(origin).dot(direction) - 0.15)));
    }

    static Vec3 thirdPersonPosition(Vec3 anchor, float yaw, float pitch, double distance) {
        // Subtracts the look direction, so the camera sits distance blocks behind the anchor,
        // opposite where it faces.
        return anchor.subtract(Vec3.directionFromRotation(pitch, yaw).normalize().scale(distance));
    }
}
