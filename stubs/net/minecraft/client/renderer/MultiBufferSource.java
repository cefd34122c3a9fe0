// Stand-in for Minecraft's MultiBufferSource: hands out vertex consumers per render type; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer SINK = new VertexConsumer() {
        };

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return SINK;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType renderType) {
        }
    }
}
