/*
 * Draws the Silent Heaven vehicle entity by passing its drawing to
 * SilentHeavenMeshLayer.renderVehicle with the current pose, buffers, light and partial tick. The
 * base EntityRenderer render then runs after it. Every entity gets the same fixed body texture,
 * whatever its state.
 */
package com.telrelin.silentheaven.client;

import com.telrelin.silentheaven.entity.SilentHeavenVehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class SilentHeavenVehicleRenderer extends EntityRenderer<SilentHeavenVehicleEntity> {
    private static final ResourceLocation FALLBACK_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "silent_heaven",
            "textures/entity/silent_heaven_body.png");

    public SilentHeavenVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Sets the radius of the ground shadow the base renderer draws under the entity.
        this.shadowRadius = 3.5F;
    }

    @Override
    public void render(SilentHeavenVehicleEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        SilentHeavenMeshLayer.renderVehicle(poseStack, bufferSource, packedLight, entity, partialTick);
        // Runs after the mesh, so whatever the base renderer adds is drawn on top of the vehicle
        // geometry that is already emitted.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SilentHeavenVehicleEntity entity) {
        // One texture for every instance; the mesh layer is handed the entity and can choose its
        // own look.
        return FALLBACK_TEXTURE;
    }
}
