/*
 * Defines render types for the Blizzard shot that draw translucent emissive entity-format quads
 * with a white texture and lightning-style blending. The two beam types differ only in write mask
 * and both draw into the particles target. CORE matches BEAM_CORE except that it keeps the default
 * output target. The class extends RenderType to reach its protected shard constants and its
 * create factory.
 */
package com.telrelin.doggiesnewvehicle.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

final class BlizzardShotRenderType extends RenderType {
    /**
     * The glow writes colour but not depth, so overlapping glow quads do not hide each other;
     * LEQUAL testing still lets nearer solid geometry hide them.
     */
    static final RenderType BEAM_GLOW = beam("dnv_blizzard_beam_glow", COLOR_WRITE);
    static final RenderType BEAM_CORE = beam("dnv_blizzard_beam_core", COLOR_DEPTH_WRITE);

    /**
     * The arguments set a 256-byte buffer and no crumbling or upload sorting. NO_CULL shows quads
     * from both sides, and createCompositeState(false) means no outline.
     */
    private static RenderType beam(String name, RenderStateShard.WriteMaskStateShard writeMask) {
        return create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                256, false, false, CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(ResourceLocation
                                .fromNamespaceAndPath("superbwarfare",
                                        "textures/entity/white.png"), false, false))
                        .setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(writeMask).setOutputState(PARTICLES_TARGET)
                        .setCullState(NO_CULL).setOverlayState(OVERLAY)
                        .createCompositeState(false));
    }

    /**
     * Unlike BEAM_CORE, no output state is set here, so it draws into the default target instead
     * of the particles target.
     */
    static final RenderType CORE = create("dnv_blizzard_shot_core",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, false,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(ResourceLocation.fromNamespaceAndPath(
                            "superbwarfare", "textures/entity/white.png"), false, false))
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setWriteMaskState(COLOR_DEPTH_WRITE).setCullState(NO_CULL)
                    .setOverlayState(OVERLAY).createCompositeState(false)
    );

    /**
     * Only satisfies the superclass constructor with empty setup and clear actions; the class is
     * used only through its static fields.
     */
    private BlizzardShotRenderType() {
        super("dnv_blizzard_shot_core", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 256, false, false, () -> {
                }, () -> {
        });
    }
}
