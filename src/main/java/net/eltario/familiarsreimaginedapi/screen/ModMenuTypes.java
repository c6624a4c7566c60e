package net.eltario.familiarsreimaginedapi.screen;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.eltario.familiarsreimaginedapi.screen.forgedfamiliarinventorymenu.ForgedFamiliarInventoryMenu;

public class ModMenuTypes {
    /**
     * Entries are registered under this namespace, so it must equal the mod id used by the menu's
     * registry name.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.CONTAINERS, "familiarsreimaginedapi");

    /**
     * The client builds its copy of the menu from the extra data the server writes when it opens
     * the inventory; the familiar id comes first.
     */
    public static final RegistryObject<MenuType<ForgedFamiliarInventoryMenu>> FORGED_FAMILIAR_INVENTORY_MENU =
            MENUS.register("forged_familiar_inventory", () -> IForgeMenuType.create(ForgedFamiliarInventoryMenu::new));

    /**
     * Must be called once with the mod event bus, before registry events fire, or the
     * RegistryObject above never resolves.
     */
    public static void register(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}
