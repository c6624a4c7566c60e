// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    protected RenderType() {
    }

    public static RenderType m_110458_(ResourceLocation p0) {
        return null;
    }

    public static RenderType m_110488_(ResourceLocation p0) {
        return null;
    }
}
