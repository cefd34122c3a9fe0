/*
 * Draws the walker entity from the reloaded HexbotModel pieces, posed by the entity's rig at the
 * current partial tick. The torso is drawn once, rotated by the rig frame's yaw, pitch and roll
 * about the rig origin. Each leg segment reuses the matching model segment list, turned to point
 * from one rig node to the next and stretched to that segment's length. Nothing is drawn until a
 * model has been applied.
 */
package com.telrelin.doggiesnewvehicle.client.walker;

import com.telrelin.doggiesnewvehicle.artillery.walker.DnvHexbotEntity;
import com.telrelin.doggiesnewvehicle.artillery.walker.HexbotGeometry;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

public final class HexbotRenderer extends EntityRenderer<DnvHexbotEntity> {
    public HexbotRenderer(EntityRendererProvider.Context context) { super(context); shadowRadius = 0.8F; }
    /**
     * Pieces are drawn as block models, so the block atlas is reported.
     */
    @Override public ResourceLocation getTextureLocation(DnvHexbotEntity entity) { return TextureAtlas.LOCATION_BLOCKS; }
    @Override public void render(DnvHexbotEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource source, int light) {
        var model = HexbotModel.current(); if (model == null) return; var rig = entity.rig(partial); var frame = rig.frame(); var origin = frame.origin();
        double worldX = Mth.lerp(partial, entity.xo, entity.getX()), worldY = Mth.lerp(partial, entity.yo, entity.getY()), worldZ = Mth.lerp(partial, entity.zo, entity.getZ());
        // The pose starts at the interpolated entity position, so this shift moves it to the rig
        // origin; every later translation is relative to that origin.
        pose.pushPose(); pose.translate(origin.x()-worldX, origin.y()-worldY, origin.z()-worldZ);
        pose.pushPose(); pose.mulPose(new Quaternionf().rotationYXZ(-frame.yaw()*Mth.DEG_TO_RAD, frame.pitch()*Mth.DEG_TO_RAD, frame.roll()*Mth.DEG_TO_RAD)); draw(model.torso(), pose, source, light); pose.popPose();
        for (int leg=0; leg<6; leg++) { var lengths = HexbotGeometry.lengths(leg); for (int segment=0; segment<lengths.length; segment++) {
            var start = rig.node(leg, segment); var end = rig.node(leg,segment+1); var aim = end.subtract(start).normalized();
            pose.pushPose(); pose.translate(start.x()-origin.x(), start.y()-origin.y(), start.z()-origin.z());
            // rotationTo turns +Z onto the segment direction and the Z scale stretches it, so a
            // model point at z=1 is carried lengths[segment] blocks from start along the segment;
            // with a length of 1.5 it lies 1.5 blocks out.
            pose.mulPose(new Quaternionf().rotationTo(0,0,1,(float)aim.x(),(float)aim.y(),(float)aim.z())); pose.scale(1,1,(float)lengths[segment]); draw(model.legs().get(segment), pose, source, light); pose.popPose();
        }}
        pose.popPose(); super.render(entity, yaw, partial, pose, source, light);
    }
    private static void draw(List<HexbotModel.Piece> pieces, PoseStack pose, MultiBufferSource source, int light) {
        var blocks = Minecraft.getInstance().getBlockRenderer();
        // Emissive pieces ignore the light passed in and use a fixed packed light value; each
        // matrix sits inside its own push and pop, so it never leaks to the next piece.
        for (var piece : pieces) { pose.pushPose(); pose.mulPose(piece.matrix()); blocks.renderSingleBlock(piece.block(), pose, source, piece.emissive() ? 15728880 : light, OverlayTexture.NO_OVERLAY); pose.popPose(); }
    }
}
