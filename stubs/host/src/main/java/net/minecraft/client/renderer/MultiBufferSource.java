// Stand-in for Minecraft's MultiBufferSource (the game isn't available here): buffers take vertices
// and draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * The buffer is ignored and every vertex is discarded, where Minecraft's immediate source
     * stores and draws them.
     */
    static BufferSource immediate(ByteBufferBuilder buffer) { return new BufferSource(); }

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer SINK = new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        };

        protected BufferSource() {}

        @Override public VertexConsumer getBuffer(RenderType type) { return SINK; }
        public void endBatch() {}
        public void endBatch(RenderType type) {}
    }
}
