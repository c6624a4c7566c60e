// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.item.ItemStack;

public class ItemRenderer {
    protected ItemRenderer() {
    }

    public void m_115123_(ItemStack p0, int p1, int p2) {
    }
}
