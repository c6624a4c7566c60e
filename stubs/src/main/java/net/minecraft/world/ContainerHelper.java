// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class ContainerHelper {
    protected ContainerHelper() {
    }

    public static void m_18980_(CompoundTag p0, NonNullList<ItemStack> p1) {
    }
}
