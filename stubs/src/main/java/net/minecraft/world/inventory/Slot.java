// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    protected Slot() {
    }

    public Slot(Container p0, int p1, int p2, int p3) {
    }

    public void m_5852_(ItemStack p0) {
    }

    public void m_6654_() {
    }

    public boolean m_6657_() {
        return false;
    }

    public ItemStack m_7993_() {
        return null;
    }
}
