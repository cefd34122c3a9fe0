package com.telrelin.doggiesnewvehicle.client.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Glow for jets, plumes, halos and rings: entity-format quads, additive, full-bright, no culling,
 * colour written but not depth. Extends RenderType only to reach its protected shards and factory.
 */
public final class DnvJetRenderType extends RenderType {
    private static final ResourceLocation WHITE = ResourceLocation
            .fromNamespaceAndPath("doggiesnewvehicle", "textures/entity/nuclear/white.png");
    /** Untextured glow: a plain white texture, so only the vertex colour shows. */
    public static final RenderType TYPE = textured(WHITE);

    /** The same glow drawn over the given texture. */
    public static RenderType textured(ResourceLocation texture) {
        return create("dnv_jet_glow", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                256, false, true, CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                        .setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .setWriteMaskState(COLOR_WRITE).setCullState(NO_CULL)
                        .setOverlayState(OVERLAY).createCompositeState(false));
    }

    private DnvJetRenderType() {
        super("dnv_jet_glow", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true,
                () -> {
                }, () -> {
        });
    }
}
