// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** What the server opens for a player: a title and the server's menu. */
public interface MenuProvider {

    Component m_5446_();

    AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player);
}
