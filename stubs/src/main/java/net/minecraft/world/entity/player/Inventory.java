// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import java.util.function.Predicate;

public class Inventory implements Container {
    protected Inventory() {
    }

    public NonNullList<ItemStack> f_35974_;

    public void m_36006_(Inventory p0) {
    }

    public int m_36022_(Predicate<ItemStack> p0, int p1, Container p2) {
        return 0;
    }

    public boolean m_36054_(ItemStack p0) {
        return false;
    }
}
