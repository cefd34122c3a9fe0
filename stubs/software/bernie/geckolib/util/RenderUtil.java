// Stand-in for GeckoLib's RenderUtil: applies a bone's position, pivot rotation and scale to a pose stack.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;

import com.mojang.math.Axis;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Pixel values become blocks by dividing by 16 (pivot 8 gives 0.5); rotations apply Z, Y, then X
 * about the pivot.
 */
public final class RenderUtil {
    private RenderUtil() {
    }

    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        if (bone == null) {
            return;
        }
        poseStack.translate(-bone.getPosX() / 16.0F, bone.getPosY() / 16.0F, bone.getPosZ() / 16.0F);
        poseStack.translate(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
        if (bone.getRotZ() != 0.0F) {
            poseStack.mulPose(Axis.ZP.rotation(bone.getRotZ()));
        }
        if (bone.getRotY() != 0.0F) {
            poseStack.mulPose(Axis.YP.rotation(bone.getRotY()));
        }
        if (bone.getRotX() != 0.0F) {
            poseStack.mulPose(Axis.XP.rotation(bone.getRotX()));
        }
        poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        poseStack.translate(-bone.getPivotX() / 16.0F, -bone.getPivotY() / 16.0F, -bone.getPivotZ() / 16.0F);
    }
}
