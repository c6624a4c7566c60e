// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    protected MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> p0, MenuScreens.ScreenConstructor<M, U> p1) {
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {

        U create(T p0, Inventory p1, Component p2);
    }
}
