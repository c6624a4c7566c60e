/*
 * Applies an active-familiar sync packet on the client. When a local player exists, the packet's
 * familiarId is recorded as that player's active familiar through FamiliarEventHandler, and an
 * open FamiliarsMenu is told to refresh its unequip button. Without a local player the packet is
 * ignored.
 */
package net.eltario.familiarsreimaginedapi.familiars.handler.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.network.server.sync.ActiveFamiliarSyncPacket;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
public class ClientFamiliarSyncHandler {
    
    public static void onActiveFamiliarSync(ActiveFamiliarSyncPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // Update the active familiar on the client
            FamiliarEventHandler.setActiveFamiliar(mc.f_91074_, packet.familiarId);
            
            // Update the menu button state if the menu is open
            if (mc.f_91080_ instanceof FamiliarsMenu) {
                // The refresh comes after the update, so the button reads the new active familiar.
                FamiliarsMenu menu = (FamiliarsMenu) mc.f_91080_;
                menu.updateUnequipButtonState();
            }
        }
    }
}
