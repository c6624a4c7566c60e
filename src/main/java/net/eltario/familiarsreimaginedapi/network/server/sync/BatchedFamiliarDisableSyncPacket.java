package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.config.TomlConfigHandler;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;

/**
 * Carries several familiar enable/disable flags in one packet. The client sends it as a request,
 * and the server broadcasts the applied result.
 */
public class BatchedFamiliarDisableSyncPacket {
    // Map of familiar IDs to their disabled state
    private final Map<ResourceLocation, Boolean> disabledFamiliars;
    
    public BatchedFamiliarDisableSyncPacket(Map<ResourceLocation, Boolean> disabledFamiliars) {
        this.disabledFamiliars = disabledFamiliars;
    }
    
    /**
     * Layout: an int count, then id/boolean pairs. Decode reads the same sequence, and a count of
     * zero gives an empty map.
     */
    public static void encode(BatchedFamiliarDisableSyncPacket packet, FriendlyByteBuf buffer) {
        // Write the number of entries first
        buffer.writeInt(packet.disabledFamiliars.size());
        
        // Write each familiar ID and its disabled state
        for (Map.Entry<ResourceLocation, Boolean> entry : packet.disabledFamiliars.entrySet()) {
            buffer.m_130085_(entry.getKey());
            buffer.writeBoolean(entry.getValue());
        }
    }
    
    public static BatchedFamiliarDisableSyncPacket decode(FriendlyByteBuf buffer) {
        // Read the number of entries
        int size = buffer.readInt();
        Map<ResourceLocation, Boolean> disabledFamiliars = new HashMap<>();
        
        // Read each familiar ID and its disabled state
        for (int i = 0; i < size; i++) {
            ResourceLocation familiarId = buffer.m_130281_();
            boolean isDisabled = buffer.readBoolean();
            disabledFamiliars.put(familiarId, isDisabled);
        }
        
        return new BatchedFamiliarDisableSyncPacket(disabledFamiliars);
    }
    
    /**
     * The server applies the batch only for a sender with settings rights, and silently ignores it
     * for anyone else. The client applies whatever it receives without checks.
     */
    public static void handle(BatchedFamiliarDisableSyncPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Check the logical side to determine if this is server or client
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                // Server-side handling
                ServerPlayer serverPlayer = ctx.get().getSender();
                if (serverPlayer != null && ModNetworking.mayChangeServerSettings(serverPlayer)) {
                    // Update the server's registry for all familiars in the batch
                    for (Map.Entry<ResourceLocation, Boolean> entry : packet.disabledFamiliars.entrySet()) {
                        // Each entry is applied and marked dirty one by one, so an exception
                        // midway leaves the earlier entries already changed.
                        FamiliarRegistryAPI.setDisabledFamiliar(entry.getKey(), entry.getValue());
                        
                        // Mark the familiar's config as dirty
                        TomlConfigHandler.markDirty(entry.getKey());
                    }
                    
                    // Send the batch back to all connected players 
                    // that's to make sure everyone knows the server state
                    for (ServerPlayer player : serverPlayer.m_20194_().m_6846_().m_11314_()) {
                        ModNetworking.INSTANCE.sendTo(
                            new BatchedFamiliarDisableSyncPacket(packet.disabledFamiliars),
                            player.f_8906_.m_6198_(),
                            NetworkDirection.PLAY_TO_CLIENT
                        );
                    }
                }
            } else {
                // Client-side handling
                // Update the client registry
                for (Map.Entry<ResourceLocation, Boolean> entry : packet.disabledFamiliars.entrySet()) {
                    FamiliarRegistryAPI.setDisabledFamiliar(entry.getKey(), entry.getValue());
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
