/*
 * Registers one shared inventory handler instance in four places: login hooks, logout hooks, the
 * familiar entity handler registry and the player data handler registry, the last under the id
 * familiarsreimaginedapi:forged_inventory.
 */
package net.eltario.familiarsreimaginedapi.familiars.forged;

public class ForgedFamiliarHandlerRegistry {
    /**
     * Created once, so getInventoryHandler returns the same object every registry received.
     */
    private static final ForgedFamiliarInventoryHandler INVENTORY_HANDLER = new ForgedFamiliarInventoryHandler();

    public static void registerHandlers() {
        net.eltario.familiarsreimaginedapi.familiars.handler.PlayerEventHandler.registerFamiliarLoginHooks(INVENTORY_HANDLER);
        net.eltario.familiarsreimaginedapi.familiars.handler.PlayerEventHandler.registerFamiliarLogoutHooks(INVENTORY_HANDLER);

        net.eltario.familiarsreimaginedapi.familiars.api.FamiliarEntityHandlerRegistry.registerHandler(INVENTORY_HANDLER);

        net.eltario.familiarsreimaginedapi.familiars.api.FamiliarDataHandlerRegistry.registerHandler(
            new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "forged_inventory"),
            INVENTORY_HANDLER
        );

    }

    public static ForgedFamiliarInventoryHandler getInventoryHandler() {
        return INVENTORY_HANDLER;
    }
}
