// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource {

    VertexConsumer m_6299_(RenderType type);

    /** Buffers for every render type; the stand-in's buffers take vertices and draw nothing, but keep the types asked for. */
    public static class BufferSource implements MultiBufferSource {
        private final VertexConsumer buffer = new VertexConsumer() {
        };
        private final List<RenderType> types = new ArrayList<>();

        /** Host-side: the buffers of RenderBuffers.m_110104_(). */
        public BufferSource() {
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            types.add(type);
            return buffer;
        }

        /** Host-side: the render types asked for in the current frame. */
        public List<RenderType> drawnThisFrame() {
            return types;
        }

        /** Host-side: a new frame begins. */
        public void clearFrame() {
            types.clear();
        }

        /** Ends the batch: draws what was buffered (nothing in the stand-in). */
        public void m_109911_() {
        }
    }
}
