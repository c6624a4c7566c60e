// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {

    VertexConsumer m_6299_(RenderType type);

    /** Buffers for every render type; the stand-in's buffers take vertices and draw nothing. */
    public static class BufferSource implements MultiBufferSource {
        private final VertexConsumer buffer = new VertexConsumer() {
        };

        /** Host-side: the buffers of RenderBuffers.m_110104_(). */
        public BufferSource() {
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return buffer;
        }

        /** Ends the batch: draws what was buffered (nothing in the stand-in). */
        public void m_109911_() {
        }
    }
}
