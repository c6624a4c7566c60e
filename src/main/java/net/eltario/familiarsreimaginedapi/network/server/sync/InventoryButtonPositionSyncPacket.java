/*
 * Sets where the familiar button sits on inventory screens for all players. A client with
 * server-settings rights sends a position; the server stores it in InventoryButtonConfig and
 * relays it to every player on the server's list, the sender included. Each client then writes it
 * to the client-side InventoryButtonConfig value and to ClientMenuSettings, saves those settings,
 * and reopens an open survival or creative inventory so its button is placed again.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.config.InventoryButtonConfig;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;

/**
 * Packet for syncing inventory button position between client and server
 */
public class InventoryButtonPositionSyncPacket {
    /**
     * Button position as a plain int; this class does no range check and passes it through
     * unchanged.
     */
    private final int position;
    
    public InventoryButtonPositionSyncPacket(int position) {
        this.position = position;
    }
    
    public static void encode(InventoryButtonPositionSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.position);
    }
    
    public static InventoryButtonPositionSyncPacket decode(FriendlyByteBuf buf) {
        int position = buf.readInt();
        return new InventoryButtonPositionSyncPacket(position);
    }
    
    public static void handle(InventoryButtonPositionSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The reception side picks the branch: server when a client sent it, client when the
            // server sent it.
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                // Server received position update from client
                ServerPlayer serverPlayer = ctx.get().getSender();
                // Senders without rights, or a missing sender, are ignored with no reply, so
                // nothing changes anywhere.
                if (serverPlayer != null && ModNetworking.mayChangeServerSettings(serverPlayer)) {
                    // Set the position in the in-memory config
                    InventoryButtonConfig.setButtonPosition(msg.position);
                    
                    // Now broadcast to all clients
                    for (ServerPlayer player : serverPlayer.m_20194_().m_6846_().m_11314_()) {
                        ModNetworking.INSTANCE.sendTo(
                            new InventoryButtonPositionSyncPacket(msg.position),
                            player.f_8906_.m_6198_(), 
                            NetworkDirection.PLAY_TO_CLIENT
                        );
                    }
                }
            } else {
                // Client received update from server - update client cache
                handleClient(msg);
            }
        });
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * Marked client-only because it touches Minecraft and client screen classes, and is only
     * reached in the client branch of handle.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(InventoryButtonPositionSyncPacket msg) {
        // Update client cache
        Minecraft.m_91087_().execute(() -> {
            // Update both caches to keep them in sync
            InventoryButtonConfig.setClientButtonPosition(msg.position);
            
            // Save to ClientMenuSettings
            ClientMenuSettings settings = ClientMenuSettings.getInstance();
            // Stored in ClientMenuSettings and saved, in addition to the in-memory client value
            // set above.
            settings.setHudButtonPosition(msg.position);
            settings.save();
            
            // Refresh the current UI if open
            if (Minecraft.m_91087_().f_91080_ instanceof InventoryScreen ||
                Minecraft.m_91087_().f_91080_ instanceof CreativeModeInventoryScreen) {
                // Re-initialize the screen to update button position
                Screen currentScreen = Minecraft.m_91087_().f_91080_;
                // The current screen is kept first, then null is passed and the same instance is
                // passed back, so that screen is set up again and its button moves to the new
                // position.
                Minecraft.m_91087_().m_91152_(null);
                Minecraft.m_91087_().m_91152_(currentScreen);
            }
        });
    }
}
