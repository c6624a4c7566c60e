/*
 * Carries an empty signal that, when received on the client, asks the server for fresh familiar XP
 * and data and then redraws whichever familiar menu is open. encode writes nothing and decode
 * builds a new instance, so the wire body is empty. handle queues the client work and marks the
 * packet handled.
 */
package net.eltario.familiarsreimaginedapi.network.server.general;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.sync.RequestFamiliarDataSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.RequestFamiliarXpSyncPacket;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings.FamiliarsServerSettingsMenu;

/**
 * Network packet to signal client to refresh data.
 */
public class RefreshClientDataPacket {

    /**
     * The body stays empty, so decode must read nothing in order to stay in step with it.
     */
    public static void encode(RefreshClientDataPacket msg, FriendlyByteBuf buf) {
        // No data to encode - this packet is just a signal
    }

    public static RefreshClientDataPacket decode(FriendlyByteBuf buf) {
        return new RefreshClientDataPacket();
    }

    public static void handle(RefreshClientDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A copy received on the server side does nothing, though it is still marked handled
            // below.
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                // Client-side handling
                handleClient();
            }
        });
        
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * Sends the two sync requests first, then refreshes the open screen. The replies come back as
     * separate packets, so this refresh works from what the client holds at this moment.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient() {
        // Request updated data from server
        requestUpdatedData();

        // Refresh the UI if one of the familiar menus is open
        Minecraft.m_91087_().execute(() -> {
            Screen current = Minecraft.m_91087_().f_91080_;
            if (current instanceof FamiliarsMenu) {
                FamiliarsMenu menu = (FamiliarsMenu) current;
                menu.updateFamiliarListForSelectedPack();
                menu.updateScrollPanel();
                menu.updateLayout();
            } else if (current instanceof FamiliarsServerSettingsMenu) {
                FamiliarsServerSettingsMenu menu = (FamiliarsServerSettingsMenu) current;
                menu.applyFilters();
                menu.updateScrollPanel();
                menu.updateLayout();
                menu.updateXpButtons();
            }
        });
    }
    
    @OnlyIn(Dist.CLIENT)
    private static void requestUpdatedData() {
        // Send packets to request updated data from server
        ModNetworking.INSTANCE.sendToServer(new RequestFamiliarXpSyncPacket());
        ModNetworking.INSTANCE.sendToServer(new RequestFamiliarDataSyncPacket());
    }
}
