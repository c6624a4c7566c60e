/*
 * Carries one familiar ID from server to client and passes the whole packet, with its public
 * familiarId, to ClientFamiliarSyncHandler.onActiveFamiliarSync.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.handler.client.ClientFamiliarSyncHandler;

/**
 * Network packet for one-way server-to-client synchronization of the active familiar selection.
 */
public class ActiveFamiliarSyncPacket {
    
    /**
     * The packet's only field, and its whole wire body.
     */
    public final ResourceLocation familiarId;
    
    public ActiveFamiliarSyncPacket(ResourceLocation familiarId) {
        this.familiarId = familiarId;
    }
    
    public static void encode(ActiveFamiliarSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.familiarId);
    }
    
    public static ActiveFamiliarSyncPacket decode(FriendlyByteBuf buffer) {
        return new ActiveFamiliarSyncPacket(buffer.m_130281_());
    }
    
    public static void handle(ActiveFamiliarSyncPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // Client-side handling
            if (context.get().getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
                ClientFamiliarSyncHandler.onActiveFamiliarSync(packet);
            }
        });
        context.get().setPacketHandled(true);
    }
}
