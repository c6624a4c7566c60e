// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {

    VertexConsumer m_6299_(RenderType p0);

    public static class BufferSource implements MultiBufferSource {
        protected BufferSource() {
        }

        public VertexConsumer m_6299_(RenderType type) {
            return null;
        }

        public void m_109911_() {
        }
    }
}
