/*
 * Moves the stack to the link's pivot, applies the rotation for the given elevation, then moves
 * back by the link's original position, so a part modelled in place turns about the pivot.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.telrelin.doggiesnewvehicle.entity.DnvDragonTurretProfile;
import com.mojang.blaze3d.vertex.PoseStack;

public final class DnvM1Hydraulics {
    private DnvM1Hydraulics() {
    }

    public static void apply(PoseStack stack, DnvDragonTurretProfile profile,
            DnvDragonTurretProfile.Link link, float elevation) {
        var pose = profile.linkPose(link, elevation);
        stack.translate(pose.pivot().x, pose.pivot().y, pose.pivot().z);
        stack.mulPose(pose.rotation());
        stack.translate(-pose.original().x, -pose.original().y, -pose.original().z);
    }
}
