/*
 * Hooks a static listener into the Forge event bus for player-on-entity interaction events.
 */
package net.eltario.familiarsreimaginedapi.familiars.forged;

import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ForgedFamiliarInteractionHandler {

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {

    }
}
