// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {

    default Component m_5446_() {
        return null;
    }

    default AbstractContainerMenu m_7208_(int p0, Inventory p1, Player p2) {
        return null;
    }
}
