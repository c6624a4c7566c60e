/*
 * Lets a player with permission replace the metadata of an existing forged familiar. On the server
 * thread the handler drops the packet if the sender is missing or fails
 * ModNetworking.mayChangeServerSettings. It then rejects unknown familiar ids and metadata failing
 * isValid, logging a warning for each. Accepted metadata is registered in ForgedFamiliarRegistry
 * and FamiliarRegistryAPI, saved, and broadcast to every client as a SyncForgedFamiliarPacket. It
 * is then applied to matching entities in the sender's level. The wire format is the same single
 * NBT compound the sync packet uses.
 */
package net.eltario.familiarsreimaginedapi.network.server.forged;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.data.FamiliarSaveLoadHandler;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;

public class UpdateForgedFamiliarPacket {
    private final ForgedFamiliarMetadata metadata;
    
    public UpdateForgedFamiliarPacket(ForgedFamiliarMetadata metadata) {
        this.metadata = metadata;
    }
    
    public void encode(FriendlyByteBuf buf) {
        CompoundTag tag = metadata.toNBT();
        buf.m_130079_(tag);
    }
    
    public static UpdateForgedFamiliarPacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        ForgedFamiliarMetadata metadata = ForgedFamiliarMetadata.fromNBT(tag);
        return new UpdateForgedFamiliarPacket(metadata);
    }
    
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A missing sender or one without settings permission is dropped silently, before any
            // registry lookup or log entry.
            if (player == null || !ModNetworking.mayChangeServerSettings(player)) return;
            
            // Verify the familiar exists
            ForgedFamiliarMetadata oldMetadata = ForgedFamiliarRegistry.getMetadata(metadata.getFamiliarId());
            // Only familiars already in ForgedFamiliarRegistry can be updated; an unknown id is
            // logged and ignored, so this packet never adds a new familiar.
            if (oldMetadata == null) {
                FamiliarsModLogger.logWarning("[UpdateForgedFamiliar] Cannot update non-existent familiar: " + metadata.getFamiliarId());
                return;
            }
            
            // Validate the metadata before accepting
            if (!metadata.isValid()) {
                FamiliarsModLogger.logWarning("[UpdateForgedFamiliar] Invalid metadata for: " + metadata.getFamiliarId());
                return;
            }
            
            // Update the registry with new metadata
            ForgedFamiliarRegistry.registerForgedFamiliar(metadata, null);
            FamiliarRegistryAPI.registerForgedFamiliar(metadata);
            
            // Force save customizations on server
            ServerLevel level = (ServerLevel) player.f_19853_;
            FamiliarSaveLoadHandler.saveServerFamiliarCustomizations(level, true);
            
            // Broadcast the updated familiar data to all clients
            ModNetworking.sendToAllClients(new SyncForgedFamiliarPacket(metadata));
            
            // Refresh all loaded instances of this familiar in the player's level
            int refreshCount = 0;
            // Only entities in the sender's level are refreshed here; familiars with this id in
            // other levels are left as they are.
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof LivingEntity) {
                    DynamicForgedFamiliarRegistry.SummonData data = DynamicForgedFamiliarRegistry.getSummonData((LivingEntity) entity);
                    if (data != null && data.getFamiliarId().equals(metadata.getFamiliarId())) {
                        // Refresh dimensions for immediate visual update
                        ((LivingEntity) entity).m_6210_();
                        entity.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                        refreshCount++;
                    }
                }
            }
            
        });
        ctx.get().setPacketHandled(true);
    }
}
