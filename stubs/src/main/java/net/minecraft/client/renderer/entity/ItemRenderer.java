// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.item.ItemStack;

public class ItemRenderer {
    /** Host-side: the client's item renderer (Minecraft.m_91291_()). */
    public ItemRenderer() {
    }

    /** Draws the item as a GUI icon at x, y (nothing is drawn in the stand-in). */
    public void m_115123_(ItemStack stack, int x, int y) {
    }
}
