/*
 * Draws the hover route platform entirely from scaled vanilla block models: a copper deck plus two
 * gun turrets standing on top of it. The deck is centred on the entity origin. Each turret is a
 * base block turned by its station's yaw, topped with a thin barrel that is also tilted by the
 * station's pitch. The entity supplies its bounding-box height and the per-station gunYaw and
 * gunPitch angles. Every piece is drawn inside its own push/pop pair, so no transform carries over
 * into the next piece or the base renderer.
 */
package com.telrelin.doggiesnewvehicle.platform.client;

import com.telrelin.doggiesnewvehicle.entity.DnvHoverRoutePlatformEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;

public final class DnvHoverRoutePlatformRenderer extends EntityRenderer<DnvHoverRoutePlatformEntity> {
    private final BlockRenderDispatcher blocks;

    public DnvHoverRoutePlatformRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blocks = context.getBlockRenderDispatcher();
        // The platform casts no round entity shadow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(
            DnvHoverRoutePlatformEntity entity,
            float entityYaw,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        poseStack.pushPose();
        // renderSingleBlock draws a unit cube from 0 to 1. The shift is applied before the scale,
        // so it is in unscaled units: after scaling by 4 the cube spans x and z from -2 to 2,
        // centred on the entity.
        poseStack.translate(-2.0D, 0.0D, -2.0D);
        poseStack.scale(4.0F, 1.5F, 4.0F);
        this.blocks.renderSingleBlock(
                Blocks.COPPER_BLOCK.defaultBlockState(),
                poseStack,
                buffer,
                packedLight,
                OverlayTexture.NO_OVERLAY
        );
        poseStack.popPose();

        // The AI station sits at x -1.2 and is drawn in gold; the player station sits at x +1.2
        // and is drawn in iron.
        this.renderGun(entity, "AI", -1.2D, poseStack, buffer, packedLight);
        this.renderGun(entity, "PLAYER", 1.2D, poseStack, buffer, packedLight);
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    private void renderGun(
            DnvHoverRoutePlatformEntity entity,
            String station,
            double sideOffset,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        poseStack.pushPose();
        // The pivot is placed on top of the bounding box, so the yaw rotation turns the turret
        // about its own centre rather than the entity origin.
        poseStack.translate(sideOffset, entity.getBbHeight(), 0.0D);
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.gunYaw(station)));
        // -0.35 is half of the 0.70 scale, which re-centres the base block on the pivot after
        // rotation.
        poseStack.translate(-0.35D, 0.0D, -0.35D);
        poseStack.scale(0.70F, 0.45F, 0.70F);
        this.blocks.renderSingleBlock(
                ("AI".equals(station)
                        ? Blocks.GOLD_BLOCK
                        : Blocks.IRON_BLOCK).defaultBlockState(),
                poseStack,
                buffer,
                packedLight,
                OverlayTexture.NO_OVERLAY
        );
        poseStack.popPose();

        poseStack.pushPose();
        // The barrel pivots 0.30 above the deck, inside the 0.45-tall base, and is rotated by yaw
        // first and then pitch.
        poseStack.translate(sideOffset, entity.getBbHeight() + 0.30D, 0.0D);
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.gunYaw(station)));
        poseStack.mulPose(Axis.XP.rotationDegrees(entity.gunPitch(station)));
        // -0.12 centres the 0.24-wide cross-section on the pivot. The +0.25 offset starts the
        // barrel ahead of the pivot, so after scaling it reaches from z 0.25 to 1.35 along the
        // aimed direction.
        poseStack.translate(-0.12D, -0.12D, 0.25D);
        poseStack.scale(0.24F, 0.24F, 1.10F);
        this.blocks.renderSingleBlock(
                Blocks.IRON_BLOCK.defaultBlockState(),
                poseStack,
                buffer,
                packedLight,
                OverlayTexture.NO_OVERLAY
        );
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(DnvHoverRoutePlatformEntity entity) {
        // Every piece comes from block models, so the block atlas is the only texture in use.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
