/*
 * Sends the server's whole set of forged familiar metadata to a client. encode writes a count and
 * then one compound tag per entry, and decode reads them back in the same order. Outside
 * singleplayer, the client clears the registry, refills it from the list and also registers each
 * entry with FamiliarRegistryAPI. In singleplayer, entries are only registered in
 * ForgedFamiliarRegistry, without clearing.
 */
package net.eltario.familiarsreimaginedapi.network.server.forged;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;

public class SyncAllForgedFamiliarsPacket {
    
    private final List<ForgedFamiliarMetadata> metadataList;
    
    public SyncAllForgedFamiliarsPacket(Collection<ForgedFamiliarMetadata> metadata) {
        // The collection is copied into a new list when the packet is built, so adding or removing
        // entries in the source afterwards does not change what is sent.
        this.metadataList = new ArrayList<>(metadata);
    }
    
    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(metadataList.size());
        for (ForgedFamiliarMetadata meta : metadataList) {
            CompoundTag tag = meta.toNBT();
            buf.m_130079_(tag);
        }
    }
    
    public static SyncAllForgedFamiliarsPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        List<ForgedFamiliarMetadata> list = new ArrayList<>(size);
        
        for (int i = 0; i < size; i++) {
            CompoundTag tag = buf.m_130260_();
            // A null tag is skipped, so the decoded list can be shorter than size; the count
            // written first keeps the read loop aligned with encode.
            if (tag != null) {
                ForgedFamiliarMetadata meta = ForgedFamiliarMetadata.fromNBT(tag);
                list.add(meta);
            }
        }
        
        return new SyncAllForgedFamiliarsPacket(list);
    }
    
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            boolean isSingleplayer = Minecraft.m_91087_().m_91091_();
            
            if (!isSingleplayer) {
                
                ForgedFamiliarRegistry.clearAll();
                for (ForgedFamiliarMetadata meta : metadataList) {
                    ForgedFamiliarRegistry.registerForgedFamiliar(meta, null);
                    
                    FamiliarRegistryAPI.registerForgedFamiliar(meta);
                }
            } else {
                
                for (ForgedFamiliarMetadata meta : metadataList) {
                    ForgedFamiliarRegistry.registerForgedFamiliar(meta, null);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
