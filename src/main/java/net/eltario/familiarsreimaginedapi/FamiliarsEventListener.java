/*
 * Copies each RegisterFamiliarEvent posted on the mod event bus into FamiliarRegistryAPI, passing
 * every field of the event through unchanged. An id that is already registered is skipped, so the
 * first registration for an id wins.
 */
package net.eltario.familiarsreimaginedapi;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.api.RegisterFamiliarEvent;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class FamiliarsEventListener {
    private static final int id = 0;
    
    @SubscribeEvent
    public static void onFamiliarRegister(RegisterFamiliarEvent event) {
        // Any exception from the registry check or the registration is caught here and handed to
        // the logger, so it does not leave the event handler.
        try {
            // Skip familiars that are already registered
            if (!FamiliarRegistryAPI.isFamiliarRegistered(event.getFamiliarId())) {
                // The argument order must match registerFamiliar's parameter order, since several
                // of these values may share a type.
                FamiliarRegistryAPI.registerFamiliar(
                    event.getFamiliarId(),
                    event.getEntityType(),
                    event.getDisplayName(),
                    event.getRarity(),
                    event.getScale(),
                    event.getYOffset(),
                    event.getPackName(),
                    event.getSkins(),
                    event.getDescription()
                );
            }
            
        } catch (Exception e) {
            // Every failure, whatever the familiar id, is reported under this same fixed key
            // string.
            FamiliarsModLogger.logErrorOnce("FamiliarsEventListener.onFamiliarRegister", "Error during familiar registration", e);
        }
    }
    
}
