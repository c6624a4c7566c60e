// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.texture;


public class OverlayTexture {
    protected OverlayTexture() {
    }

    public static int f_118083_;

    public static int m_118090_(float p0, boolean p1) {
        return 0;
    }
}
