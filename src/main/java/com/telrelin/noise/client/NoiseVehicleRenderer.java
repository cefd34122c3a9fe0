/*
 * Entity renderer that draws the drop rig layer first, then the mesh layer, and finally the base
 * EntityRenderer pass. Both layers get the same pose stack, buffers, light and partial tick.
 */
package com.telrelin.noise.client;

import com.telrelin.noise.entity.NoiseVehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class NoiseVehicleRenderer extends EntityRenderer<NoiseVehicleEntity> {

    private static final ResourceLocation FALLBACK_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "noise", "textures/entity/noise_body.png"
    );

    public NoiseVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Ground shadow radius, in blocks, used when the entity's shadow is drawn.
        this.shadowRadius = 3.5F;
    }

    @Override
    public void render(
            NoiseVehicleEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        NoiseDropRigLayer.render(poseStack, bufferSource, packedLight, entity, partialTick);
        // NoiseMeshLayer restores the stack it was given, so the base render call after it sees
        // the caller's pose.
        NoiseMeshLayer.renderVehicle(poseStack, bufferSource, packedLight, entity, partialTick);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Required by EntityRenderer; the layers pick their own textures, so this only returns the
     * body texture as a fallback.
     */
    @Override
    public ResourceLocation getTextureLocation(NoiseVehicleEntity entity) {
        return FALLBACK_TEXTURE;
    }
}
