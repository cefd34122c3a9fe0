// Stand-in for Minecraft's RenderType: named render types, one shared instance per factory and texture; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> SHARED = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    /**
     * affectsCrumbling and sortOnUpload are dropped here, while Minecraft keeps them on the type.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * Gives every named type the NEW_ENTITY format, quad mode, a 256 buffer and an empty state,
     * while Minecraft builds each with its own format, buffer size and shards; there is one
     * instance per key, so entitySolid(t) called twice returns the same object.
     */
    private static RenderType shared(String name, ResourceLocation texture) {
        String key = texture == null ? name : name + "[" + texture + "]";
        return SHARED.computeIfAbsent(key, k -> create(k, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                256, false, false, CompositeState.builder().createCompositeState(false)));
    }

    public static RenderType gui() {
        return shared("gui", null);
    }

    public static RenderType guiTextured(ResourceLocation texture) {
        return shared("gui_textured", texture);
    }

    public static RenderType solid() {
        return shared("solid", null);
    }

    public static RenderType cutout() {
        return shared("cutout", null);
    }

    public static RenderType lightning() {
        return shared("lightning", null);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return shared("entity_solid", texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return shared("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return shared("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return shared("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return shared("entity_translucent_emissive", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return shared("eyes", texture);
    }

    private static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        private CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {
            }, () -> {
            });
            this.state = state;
        }
    }

    public static final class CompositeState {
        private final boolean outline;

        private CompositeState(boolean outline) {
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            private CompositeStateBuilder() {
            }

            /**
             * Each setter here drops its shard, while Minecraft's builder keeps it for the built
             * state.
             */
            public CompositeStateBuilder setTextureState(RenderStateShard.TextureStateShard state) {
                return this;
            }

            public CompositeStateBuilder setShaderState(RenderStateShard.ShaderStateShard state) {
                return this;
            }

            public CompositeStateBuilder setTransparencyState(RenderStateShard.TransparencyStateShard state) {
                return this;
            }

            public CompositeStateBuilder setDepthTestState(RenderStateShard.DepthTestStateShard state) {
                return this;
            }

            public CompositeStateBuilder setCullState(RenderStateShard.CullStateShard state) {
                return this;
            }

            public CompositeStateBuilder setLightmapState(RenderStateShard.LightmapStateShard state) {
                return this;
            }

            public CompositeStateBuilder setOverlayState(RenderStateShard.OverlayStateShard state) {
                return this;
            }

            public CompositeStateBuilder setOutputState(RenderStateShard.OutputStateShard state) {
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard.WriteMaskStateShard state) {
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(outline);
            }
        }
    }
}
