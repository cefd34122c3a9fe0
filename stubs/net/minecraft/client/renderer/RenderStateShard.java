// Stand-in for Minecraft's RenderStateShard: named render state pieces with the shared shard constants the mods use.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER =
            new ShaderStateShard("rendertype_entity_cutout_no_cull");
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER =
            new ShaderStateShard("rendertype_entity_translucent_emissive");
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY =
            new TransparencyStateShard("lightning_transparency");
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final OutputStateShard PARTICLES_TARGET = new OutputStateShard("particles_target");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    /**
     * No method in this stub ever runs these Runnables, while Minecraft runs them from
     * setupRenderState and clearRenderState.
     */
    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Every shard subclass here passes this no-op for both setup and clear, while Minecraft's
     * shards change render state such as shader, blending, depth test or culling.
     */
    private static final Runnable NOTHING = () -> {
    };

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String shader) {
            super("shader[" + shader + "]", NOTHING, NOTHING);
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;

        /**
         * blur and mipmap are ignored here, while Minecraft uses them to set the texture filter
         * when it binds the texture.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture[" + texture + "]", NOTHING, NOTHING);
            this.texture = texture;
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name, NOTHING, NOTHING);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function) {
            super("depth_test[" + function + "]", NOTHING, NOTHING);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull[" + cull + "]", NOTHING, NOTHING);
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap[" + lightmap + "]", NOTHING, NOTHING);
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay[" + overlay + "]", NOTHING, NOTHING);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask[color=" + color + ",depth=" + depth + "]", NOTHING, NOTHING);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name) {
            super(name, NOTHING, NOTHING);
        }
    }
}
