// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import java.util.HashMap;
import java.util.Map;

/** The screen constructor registered for each menu type. */
public class MenuScreens {
    private static final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> CONSTRUCTORS = new HashMap<>();

    protected MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> p0, MenuScreens.ScreenConstructor<M, U> p1) {
        // A second registration for a type replaces the first here; Minecraft throws
        // IllegalStateException.
        CONSTRUCTORS.put(p0, p1);
    }

    /** Host-side: the screen for a menu of the given type, made by the constructor registered for it, or null if none is. */
    @SuppressWarnings("unchecked")
    public static Screen create(MenuType<?> type, AbstractContainerMenu menu, Inventory inventory, Component title) {
        MenuScreens.ScreenConstructor<AbstractContainerMenu, ?> constructor =
                (MenuScreens.ScreenConstructor<AbstractContainerMenu, ?>) CONSTRUCTORS.get(type);
        return constructor == null ? null : constructor.create(menu, inventory, title);
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {

        U create(T p0, Inventory p1, Component p2);
    }
}
