// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class InventoryScreen extends EffectRenderingInventoryScreen<AbstractContainerMenu> {
    protected InventoryScreen() {
    }

    public static void m_98850_(int p0, int p1, int p2, float p3, float p4, LivingEntity p5) {
    }
}
