// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {

    default boolean m_6542_(Player p0) {
        return false;
    }

    default void m_6596_() {
    }

    default int m_6643_() {
        return 0;
    }

    default void m_6836_(int p0, ItemStack p1) {
    }

    default ItemStack m_8020_(int p0) {
        return null;
    }
}
