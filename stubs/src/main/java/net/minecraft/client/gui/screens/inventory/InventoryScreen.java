// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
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

    /** Draws an entity in a GUI at (p0, p1), p2 GUI pixels per block, through its renderer as in the world. */
    public static void m_98850_(int p0, int p1, int p2, float p3, float p4, LivingEntity p5) {
        PoseStack pose = new PoseStack();
        // The mouse offsets p3 and p4 are ignored in this stub, while the game turns the entity to
        // face them.
        pose.m_85837_(p0, p1, 0);
        pose.m_85841_(p2, p2, p2);
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        Minecraft.m_91087_().m_91290_().m_114384_(p5, 0, 0, 0, 0, 1, pose, buffers, 0xF000F0);
        buffers.m_109911_();
    }
}
