// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer;

import net.minecraft.world.item.ItemStack;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR_SHADER = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_SHADER = new ShaderInstance("position_tex");

    private ItemStack itemActivation;

    /** Host-side: the client's game renderer (Minecraft.f_91063_). */
    public GameRenderer() {
    }

    /** Shows the item's activation animation (the totem one); the stand-in keeps the item. */
    public void m_109113_(ItemStack stack) {
        this.itemActivation = stack;
    }

    /** Host-side: the item last shown by m_109113_, or null. */
    public ItemStack getItemActivation() {
        return itemActivation;
    }

    public static ShaderInstance m_172808_() {
        return POSITION_COLOR_SHADER;
    }

    public static ShaderInstance m_172817_() {
        return POSITION_TEX_SHADER;
    }
}
