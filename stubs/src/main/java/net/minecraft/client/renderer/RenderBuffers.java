// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer;


public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    /** Host-side: the client's render buffers (Minecraft.m_91269_()). */
    public RenderBuffers() {
    }

    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }
}
