// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.texture;


/** The overlay coordinates packed into an int: white flash in the low 16 bits, red hurt tint row in the high 16 bits. */
public class OverlayTexture {
    /** No flash, no hurt tint. */
    public static final int f_118083_ = pack(0, 10);

    protected OverlayTexture() {
    }

    /** The overlay for a white flash amount (0-1) and whether the entity shows hurt. */
    public static int m_118090_(float whiteOverlay, boolean hurt) {
        return pack((int) (whiteOverlay * 15.0F), hurt ? 3 : 10);
    }

    private static int pack(int u, int v) {
        return u | v << 16;
    }
}
