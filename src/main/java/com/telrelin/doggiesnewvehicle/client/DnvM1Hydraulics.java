/*
 * Moves the stack to the link's pivot, applies the rotation for the given elevation, then moves
 * back by the link's original position, so a part modelled in place turns about the pivot.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.entity.DnvDragonTurretProfile;
import com.mojang.blaze3d.vertex.PoseStack;

public final class DnvM1Hydraulics {
    /** M1 model points (y, z): the gun trunnion, the cylinder's base pivot and its gun-end mount at rest. */
    private static final float PITCH_Y = 1.9761392f;
    private static final float PITCH_Z = -0.5223889f;
    private static final float BASE_Y = 0.8244752f;
    private static final float BASE_Z = 0.1174245f;
    private static final float GUN_Y = 1.9441487f;
    private static final float GUN_Z = -1.2261837f;

    private DnvM1Hydraulics() {
    }

    /**
     * The gun-end mount turned with the gun about the trunnion by -elevation degrees about X, and
     * the change, in radians about X, of the cylinder's line from its base pivot to that mount.
     */
    public static Pose pose(float elevation) {
        double angle = Math.toRadians(-elevation);
        double y = GUN_Y - PITCH_Y;
        double z = GUN_Z - PITCH_Z;
        float gunY = (float) (PITCH_Y + y * Math.cos(angle) - z * Math.sin(angle));
        float gunZ = (float) (PITCH_Z + y * Math.sin(angle) + z * Math.cos(angle));
        double rest = Math.atan2(GUN_Z - BASE_Z, GUN_Y - BASE_Y);
        return new Pose(gunY, gunZ, (float) (Math.atan2(gunZ - BASE_Z, gunY - BASE_Y) - rest));
    }

    public record Pose(float gunY, float gunZ, float rotation) {
    }

    public static void apply(PoseStack stack, DnvDragonTurretProfile profile,
            DnvDragonTurretProfile.Link link, float elevation) {
        var pose = profile.linkPose(link, elevation);
        stack.translate(pose.pivot().x, pose.pivot().y, pose.pivot().z);
        stack.mulPose(pose.rotation());
        stack.translate(-pose.original().x, -pose.original().y, -pose.original().z);
    }
}
