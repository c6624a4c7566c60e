/*
 * Applies a server packet that names the active familiar to the local client player, then
 * refreshes the unequip button on the familiars menu if that menu is open.
 */
package net.eltario.familiarsreimaginedapi.familiars.handler;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.network.server.sync.ActiveFamiliarSyncPacket;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
public class ClientFamiliarSyncHandler {
    public static void onActiveFamiliarSync(ActiveFamiliarSyncPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player, for example before joining a world, the packet is ignored.
        if (mc.f_91074_ != null) {
            FamiliarEventHandler.setActiveFamiliar(mc.f_91074_, packet.familiarId);
            
            if (mc.f_91080_ instanceof FamiliarsMenu) {
                ((FamiliarsMenu) mc.f_91080_).updateUnequipButtonState();
            }
        }
    }
}
