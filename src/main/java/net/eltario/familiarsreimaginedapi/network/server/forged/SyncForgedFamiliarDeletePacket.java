/*
 * Tells clients that a forged familiar was removed on the server. On the client, with a player
 * present, the handler removes the id from ForgedFamiliarRegistry and FamiliarRegistryAPI and
 * drops the familiar's forged unlocks, abilities and ability slots. If a
 * ForgedFamiliarCreationScreen is showing, it also asks that screen to refresh its list.
 */
package net.eltario.familiarsreimaginedapi.network.server.forged;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation.ForgedFamiliarCreationScreen;

public class SyncForgedFamiliarDeletePacket {
    
    private final ResourceLocation familiarId;
    
    public SyncForgedFamiliarDeletePacket(ResourceLocation familiarId) {
        this.familiarId = familiarId;
    }
    
    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(familiarId);
    }
    
    public static SyncForgedFamiliarDeletePacket decode(FriendlyByteBuf buf) {
        ResourceLocation familiarId = buf.m_130281_();
        return new SyncForgedFamiliarDeletePacket(familiarId);
    }
    
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // DistExecutor runs this body only on the physical client, so the code touching
            // Minecraft and the screen class is not run on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                Minecraft mc = Minecraft.m_91087_();
                // Returns before touching any registry when there is no local player, so nothing
                // is removed in that case.
                if (mc.f_91074_ == null) return;
                
                ForgedFamiliarRegistry.removeForgedFamiliar(familiarId);
                FamiliarRegistryAPI.unregisterFamiliar(familiarId);
                FamiliarUnlockManager.getInstance().removeForgedUnlocks(familiarId);
                AbilityActionManager.getInstance().clearAbilitiesForFamiliar(familiarId);
                AbilitySlotUnlockManager.getInstance().clearSlotsForFamiliar(familiarId);
                
                if (mc.f_91080_ instanceof ForgedFamiliarCreationScreen) {
                    ForgedFamiliarCreationScreen screen = (ForgedFamiliarCreationScreen) mc.f_91080_;
                    // The refresh is handed to m_6937_ with the screen captured in a local, so it
                    // acts on that screen even if another one is opened first.
                    mc.m_6937_(() -> screen.refreshForgedFamiliarListExternal());
                }
                
                FamiliarsModLogger.logInfo("[SyncForgedFamiliarDelete] Removed forged familiar on client: " + familiarId);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
