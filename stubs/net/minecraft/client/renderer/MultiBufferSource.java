// Stand-in for Minecraft's MultiBufferSource: hands out vertex consumers per render type; nothing is drawn, a BufferSource counts the vertices.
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
        private int vertices;
        private final VertexConsumer counter = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                vertices++;
                return this;
            }
        };

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return counter;
        }

        /** The vertices given to this source's buffers so far. */
        public int vertices() {
            return vertices;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType renderType) {
        }
    }
}
