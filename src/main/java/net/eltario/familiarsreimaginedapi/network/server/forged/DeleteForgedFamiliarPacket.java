/*
 * Asks the server to delete a forged familiar by its ResourceLocation id. Once the sender passes
 * the permission check, TomlConfigHandler.deleteForgedFamiliar runs on a CompletableFuture worker.
 * Only after that finishes does the server's own executor broadcast a
 * SyncForgedFamiliarDeletePacket and log the deletion, so clients are notified from the main
 * thread after the delete completes.
 */
package net.eltario.familiarsreimaginedapi.network.server.forged;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.config.TomlConfigHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;

public class DeleteForgedFamiliarPacket {
    
    private final ResourceLocation familiarId;
    
    public DeleteForgedFamiliarPacket(ResourceLocation familiarId) {
        this.familiarId = familiarId;
    }
    
    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(familiarId);
    }
    
    public static DeleteForgedFamiliarPacket decode(FriendlyByteBuf buf) {
        ResourceLocation familiarId = buf.m_130281_();
        return new DeleteForgedFamiliarPacket(familiarId);
    }
    
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A missing server handle would also break the later hop back to the main thread, so
            // the request is dropped early.
            if (player == null || player.m_20194_() == null) return;
            if (!ModNetworking.mayChangeServerSettings(player)) {
                FamiliarsModLogger.logInfo("[DeleteForgedFamiliar] Rejected delete of " + familiarId
                    + " by player without permission: " + player.m_7755_().getString());
                return;
            }
            
            // The level is captured here, on the server thread, because the async task reads it
            // from another thread.
            ServerLevel level = (ServerLevel) player.f_19853_;
            
            // Delete off the server thread, then notify clients back on it
            CompletableFuture.runAsync(() -> TomlConfigHandler.deleteForgedFamiliar(level, familiarId))
                .thenRun(() -> player.m_20194_().execute(() -> {
                    // If deleteForgedFamiliar throws, the future completes exceptionally, thenRun
                    // is skipped, and no client is notified.
                    ModNetworking.sendToAllClients(new SyncForgedFamiliarDeletePacket(familiarId));
                    FamiliarsModLogger.logInfo("[DeleteForgedFamiliar] Deleted forged familiar: " 
                        + familiarId + " by player " + player.m_7755_().getString());
                }));
        });
        ctx.get().setPacketHandled(true);
    }
    
    public ResourceLocation getFamiliarId() {
        return familiarId;
    }
}
