// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Numbered item slots. The defaults describe a container with no slots. */
public interface Container {

    /** Whether the player may still use the container. */
    default boolean m_6542_(Player player) {
        // Abstract in Minecraft; here every player may use the container.
        return true;
    }

    /** Marks the contents as changed. */
    default void m_6596_() {
    }

    /** The number of slots. */
    default int m_6643_() {
        return 0;
    }

    default void m_6836_(int slot, ItemStack stack) {
    }

    default ItemStack m_8020_(int slot) {
        return ItemStack.f_41583_;
    }
}
