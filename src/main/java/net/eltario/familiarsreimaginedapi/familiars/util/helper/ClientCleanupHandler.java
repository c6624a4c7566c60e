/*
 * Resets client-side familiar state in one call: the menu's static defaults, the client cooldown
 * map and client quest progress, with the class marked client-only.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.helper;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.client.ClientQuestProgressHandler;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;

@OnlyIn(Dist.CLIENT)
public class ClientCleanupHandler {
    
    public static void cleanup() {
        FamiliarsMenu.resetStaticDefaults();
        
        // Clears the whole shared collection, not entries for a single player.
        AbilityActionManager.clientCooldowns.clear();
        
        // Clear client-side quest progress
        ClientQuestProgressHandler.clearAllProgress();
    }
}
