/*
 * Lets a GeckoLib renderer draw its entity through a plain callback. When the layer runs, render
 * passes only the entity, partial tick, pose stack, buffer source and packed light to the stored
 * MeshRenderer. The baked model, render type, current buffer and overlay it is given are not
 * forwarded, so the callback picks its own buffers from the buffer source.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class VehicleMeshRenderLayer<T extends VehicleEntity & GeoAnimatable> extends GeoRenderLayer<T> {
    /**
     * Set once in the constructor and called on every render of this layer.
     */
    private final MeshRenderer<T> meshRenderer;

    public VehicleMeshRenderLayer(GeoRenderer<T> entityRenderer, MeshRenderer<T> meshRenderer) {
        super(entityRenderer);
        this.meshRenderer = meshRenderer;
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        this.meshRenderer.render(animatable, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * The single method allows a method reference such as a static render function to serve as the
     * layer's drawing code.
     */
    @FunctionalInterface
    public interface MeshRenderer<T> {
        void render(T entity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource,
                int packedLight);
    }
}
