/*
 * Casts generic entities to DnvM1YunlongEntity for client rendering and camera code. visual,
 * cameraPose and thirdPerson copy interpolated getters into small records for one frame, and throw
 * IllegalArgumentException for any other entity. profile and recoil cast directly, so a wrong
 * entity type throws ClassCastException instead. supports and isRemoteCrew are the checks that
 * never throw.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.entity.DnvDragonTurretProfile;
import com.telrelin.doggiesnewvehicle.entity.DnvM1YunlongEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class DnvM1ClientBridge {
    private DnvM1ClientBridge() {
    }

    static float modelScale() {
        return 1.0f;
    }

    static DnvDragonTurretProfile profile(Entity entity) {
        return ((DnvM1YunlongEntity) entity).profile();
    }

    static float recoil(Entity entity, int barrel, float partialTick) {
        return ((DnvM1YunlongEntity) entity).barrelRecoil(barrel, partialTick);
    }

    static boolean supports(Entity entity) {
        return entity instanceof DnvM1YunlongEntity;
    }

    static boolean isRemoteCrew(Entity player) {
        // False for a null player, a player not riding an M1, or a rider the vehicle does not
        // report as a remote operator.
        return player != null && player.getVehicle() instanceof DnvM1YunlongEntity m1
                && m1.isRemoteOperator(player);
    }

    static VisualState visual(Entity entity, float partialTick) {
        if (entity instanceof DnvM1YunlongEntity m1) {
            return new VisualState(
                    m1.getVisualBaseYaw(partialTick), m1.getVisualAimYaw(partialTick),
                    m1.getVisualAimElevation(partialTick), m1.getRecoilProgress(partialTick),
                    m1.hasOperationalPower(), m1.isDamaged(), m1.isDestroyed());
        }
        throw new IllegalArgumentException("Not an M1 entity");
    }

    static CameraPose cameraPose(Entity entity, float partialTick) {
        if (entity instanceof DnvM1YunlongEntity m1) {
            return new CameraPose(m1.getAdsCameraPosition(partialTick),
                    m1.getViewYRot(partialTick), m1.getViewXRot(partialTick));
        }
        throw new IllegalArgumentException("Not an M1 entity");
    }

    /**
     * The renderer passes baseYaw, yaw and elevation straight to rotationDegrees, so they are in
     * degrees.
     */
    record VisualState(float baseYaw, float yaw, float elevation, float recoil,
            boolean powered, boolean damaged, boolean destroyed) {
    }

    record CameraPose(Vec3 position, float yaw, float pitch) {
    }

    static ThirdPerson thirdPerson(Entity entity, float partialTick) {
        if (entity instanceof DnvM1YunlongEntity m1) {
            var offset = m1.getThirdPersonCameraPosition();
            // Anchor sits at the pitch pivot height plus the camera offset; distance is at least 4 blocks.
            return new ThirdPerson(m1.getPosition(partialTick)
                    .add(0.0, m1.profile().pitch.y + offset.y, 0.0), Math.max(4.0, offset.x));
        }
        throw new IllegalArgumentException("Not an M1 entity");
    }

    /**
     * position is the orbit anchor and distance the boom length, which is at least 4.
     */
    record ThirdPerson(Vec3 position, double distance) {
    }
}
