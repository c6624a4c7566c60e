// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The player's inventory screen. */
public class InventoryScreen extends EffectRenderingInventoryScreen<AbstractContainerMenu> {

    /** Host-side: the inventory screen of the player (the stand-in gives it no menu of slots). */
    public InventoryScreen(Player player) {
        super(null, player.m_150109_(), new TextComponent("Crafting"));
    }

    /** Draws an entity in a GUI; the stand-in draws nothing. */
    public static void m_98850_(int p0, int p1, int p2, float p3, float p4, LivingEntity p5) {
    }
}
