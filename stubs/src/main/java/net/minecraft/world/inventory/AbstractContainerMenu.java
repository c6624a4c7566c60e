// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    protected AbstractContainerMenu() {
    }

    public AbstractContainerMenu(MenuType p0, int p1) {
    }

    public NonNullList<Slot> f_38839_;

    public void m_38869_(Container p0, int p1) {
    }

    public void m_38897_(Slot p0) {
    }

    public boolean m_38903_(ItemStack p0, int p1, int p2, boolean p3) {
        return false;
    }

    public boolean m_6875_(Player p0) {
        return false;
    }

    public void m_6877_(Player p0) {
    }

    public ItemStack m_7648_(Player p0, int p1) {
        return null;
    }
}
