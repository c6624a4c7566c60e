// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer;

import net.minecraft.world.item.ItemStack;

public class GameRenderer {
    protected GameRenderer() {
    }

    public void m_109113_(ItemStack p0) {
    }

    public static ShaderInstance m_172808_() {
        return null;
    }

    public static ShaderInstance m_172817_() {
        return null;
    }
}
