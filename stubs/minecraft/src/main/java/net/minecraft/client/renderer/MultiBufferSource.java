// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Function<RenderType, VertexConsumer> buffers;

        /** The host says where each render type's vertices go. */
        public BufferSource(Function<RenderType, VertexConsumer> buffers) { this.buffers = buffers; }

        @Override public VertexConsumer getBuffer(RenderType type) { return buffers.apply(type); }

        /** Nothing is batched without a GPU: vertices are taken as they come. */
        public void endLastBatch() {}
    }
}
